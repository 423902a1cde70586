/*
 * Drives MainActivity under Robolectric through the TestApp helpers to check how projects are
 * installed, saved, reopened and refused. The tests share the SoundEngine singleton, its static
 * tempo fields and the preferences, so every check reads the state left by the most recent
 * TestApp.startMain. snapshot() flattens everything a project holds into one string. A project
 * edited in the engine is therefore proven to round trip when the string taken before saving
 * equals the one taken after a restart.
 */
package storage;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.EditText;

import com.solderia.bandone.MainActivity;
import com.solderia.bandone.R;
import com.solderia.bandone.TestApp;
import com.solderia.bandone.engine.Drum;
import com.solderia.bandone.engine.DrumChannel;
import com.solderia.bandone.engine.Instrument;
import com.solderia.bandone.engine.Note;
import com.solderia.bandone.engine.SoundEngine;
import com.solderia.bandone.engine.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Projects as MainActivity opens and saves them (jobs 3 and 16). */
@RunWith(RobolectricTestRunner.class)
public class ProjectStorageTest
{
    /**
     * This is the engine's live list, so a read after each start sees the tracks that start
     * loaded.
     */
    private static List<Track> tracks()
    {
        return SoundEngine.instance().tracks;
    }

    /** Everything a project file holds, read back from the engine. */
    static String snapshot()
    {
        // The string starts with "tempo/timeSignatureType", for example "132/2" after the save
        // test's edits. It then gets one line per track and a final line for the keyboard
        // instrument.
        StringBuilder s = new StringBuilder(SoundEngine.tempo + "/" + SoundEngine.timeSignatureType);
        for (Track track : tracks())
            describe(s, track);
        describe(s, SoundEngine.instance().keyboardInstrument);
        return s.toString();
    }

    /**
     * Each line holds label, volume and pan, then all 17 effect parameters, then the instrument or
     * drum fields, then every note as [startTick,endTick,pitch,velocity].
     */
    private static void describe(StringBuilder s, Track t)
    {
        s.append('\n').append(t.label).append(' ').append(t.getVolume()).append(' ').append(t.getPan());
        // Because && short-circuits, getFxState is only called for indices 0 to 4. Those five get
        // " on" in front of their parameter when enabled, and every other parameter just gets a
        // space.
        for (int i = 0; i < 17; ++i)
            s.append(i < 5 && t.getFxState(i) ? " on" : " ").append(t.getFxParam(i));
        // Any track that is not an Instrument is cast to Drum, so another Track subclass would
        // throw ClassCastException here.
        if (t instanceof Instrument)
        {
            Instrument i = (Instrument) t;
            s.append(' ').append(i.soundFontName).append(i.loadStatus).append(i.presetIndex).append(i.presetName)
                    .append(' ').append(i.getGain()).append(i.getAttack()).append(i.getDecay()).append(i.getSustain()).append(i.getRelease());
        }
        else
            for (DrumChannel c : ((Drum) t).channels)
                s.append(' ').append(c.sampleName).append(c.loadResult).append(c.getVolume()).append(c.getPan());
        for (Note n : t.clip.notes)
            s.append(" [").append(n.startTick).append(',').append(n.endTick).append(',').append(n.pitch).append(',').append(n.velocity).append(']');
    }

    @Test
    public void firstStartInstallsFreeSoundsAndOpensDemo()
    {
        MainActivity main = TestApp.startMain();

        assertTrue(new File(StoragePaths.instrumentDir, "Sine Lead.sf2").isFile());
        assertTrue(new File(StoragePaths.drumDir, "hat.pcm").isFile());
        // Organ.sf2 is absent here without the "ctft" flag. The last test shows it installed once
        // that flag is set.
        assertFalse(new File(StoragePaths.instrumentDir, "Organ.sf2").exists());
        assertEquals(main.getString(R.string.load_success), ShadowToast.getTextOfLatestToast());
        // The demo's name is recorded as the last project, and a plain start reopens that project.
        assertEquals("示例工程-1", TestApp.prefs().getString("lastProject", null));
        Instrument melody = (Instrument) tracks().get(0);
        assertEquals(0, melody.loadStatus);
        assertEquals("旋律", melody.label);
        assertEquals(16, melody.clip.notes.size());
        assertEquals("Soft Pad", ((Instrument) tracks().get(1)).presetName);
        // Index 6 is the demo's drum track; its third channel loaded with result 0.
        Drum drums = (Drum) tracks().get(6);
        assertEquals(3, drums.channels.size());
        assertEquals(0, drums.channels.get(2).loadResult);
        assertEquals(24, drums.clip.notes.size());
        assertEquals("Bright Synth", SoundEngine.instance().keyboardInstrument.presetName);
    }

    @Test
    public void savedProjectReopensAsLastProject()
    {
        // commit() writes the flag synchronously, so the start that follows already sees it.
        TestApp.prefs().edit().putBoolean("ctft", true).commit();
        MainActivity main = TestApp.startMain();
        // a pro user's first start installs the pro sounds too
        assertTrue(new File(StoragePaths.drumDir, "clap.pcm").isFile());

        SoundEngine.tempo = 132;
        SoundEngine.timeSignatureType = 2;
        SoundEngine.updateEngineTicks();
        Instrument organ = (Instrument) tracks().get(3);
        organ.label = "风琴";
        organ.loadSoundFont("Organ.sf2");
        organ.selectPreset(0, "Organ");
        organ.setRelease(0.7f);
        organ.setVolume(0.4f);
        organ.setPan(0.2f);
        organ.setFxState(3, true);
        organ.setFxParam(11, 0.25f);
        organ.clip.insertNote(120, 360, 70, 0.5f);
        // addChannel returns the new channel, and its owner is that drum, so the note is inserted
        // into the drum track's clip.
        DrumChannel clap = ((Drum) tracks().get(8)).addChannel();
        clap.loadSample("clap.pcm");
        clap.setPan(0.9f);
        clap.owner.clip.insertNote(0, 60, 0, 1f);
        SoundEngine.instance().keyboardInstrument.setGain(0.3f);
        // Taken after every edit, this is the state the reopened project must match exactly.
        String saved = snapshot();

        // Menu item 0 opens a dialog asking for a name. Typing one and pressing the positive
        // button saves, and settle() lets the save finish before its toast is checked.
        main.onItemSelected(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("我的工程");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        assertEquals(main.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

        // A start with no extras reopens the last project, which is now the one just saved.
        TestApp.startMain();
        assertEquals(main.getString(R.string.load_success), ShadowToast.getTextOfLatestToast());
        assertEquals(saved, snapshot());

        // a name with a dot, opened from the documents list, is opened again on the next plain start
        assertTrue(ProjectStorage.save("版本1.5"));
        // The extra carries the ".bop" extension, while the stored name keeps only "版本1.5", so
        // only that final extension is dropped.
        TestApp.startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("projectName", "版本1.5.bop"));
        TestApp.startMain();
        assertEquals(main.getString(R.string.load_success), ShadowToast.getTextOfLatestToast());
        assertEquals("版本1.5", TestApp.prefs().getString("lastProject", null));
    }

    @Test
    public void missingOrBrokenProjectFailsToLoad() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A name with no file behind it gives the load-failed toast.
        MainActivity main = TestApp.startMain(intent.putExtra("projectName", "不存在.bop"));
        assertEquals(main.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());

        // One text is truncated JSON and the other has timeSignature 0; load must return false for
        // each.
        for (String text : new String[] { "{\"tempo\":12", "{\"tempo\":120,\"timeSignature\":0}" })
        {
            // The file name is appended to projectDir without a separator, so projectDir must
            // already end with one.
            try (FileWriter out = new FileWriter(StoragePaths.projectDir + "坏.bop"))
            {
                out.write(text);
            }
            assertFalse(text, ProjectStorage.load("坏"));
        }
    }

    @Test
    public void newProjectOpensNoneAndProUpgradeRestoresTheTempProject()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A newProject start loads nothing, so no toast appears and the demo project is never
        // written.
        TestApp.startMain(intent.putExtra("newProject", true));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertFalse(new File(StoragePaths.projectDir, "示例工程-1.bop").exists());

        // the work saved as temp before buying comes back under its own name once pro
        assertTrue(ProjectStorage.save("temp"));
        // With the flag set, the next start installs the extra sounds and sets "verified". It also
        // moves temp.bop to 临时工程.bop and records that name as the last project.
        TestApp.prefs().edit().putBoolean("ctft", true).commit();
        TestApp.startMain();
        assertTrue(new File(StoragePaths.instrumentDir, "Organ.sf2").isFile());
        assertTrue(TestApp.prefs().getBoolean("verified", false));
        assertFalse(new File(StoragePaths.projectDir, "temp.bop").exists());
        assertTrue(new File(StoragePaths.projectDir, "临时工程.bop").isFile());
        assertEquals("临时工程", TestApp.prefs().getString("lastProject", null));
    }
}
