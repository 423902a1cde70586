/*
 * Drives the document screen under Robolectric. It saves one project, plants more project and
 * recording files with set modification times, and checks that each tab lists its files newest
 * first by name without extension. It also checks that a project opens in the main activity with
 * its note, and that a recording plays, follows and seeks in the player dialog or toasts when it
 * cannot be opened. Finally, a long-press delete must remove a recording, and the new-project
 * button must go back to the loading activity.
 */
package com.solderia.bandone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solderia.bandone.engine.SoundEngine;
import com.solderia.bandone.widget.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialog.PlayerDialog;
import storage.ProjectStorage;
import storage.StoragePaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DocumentActivity (job 24): projects and recordings newest first, open, play and seek, delete, new project. */
@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest
{
    /**
     * Reads each row's label through the adapter's own views, so the result is the text the list
     * shows, in its order.
     */
    private static List<String> names(ListView list)
    {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); ++i)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.itemLabel)).getText().toString());
        return names;
    }

    /**
     * Creates an empty file with the given modification time, which the lists sort by; the assert
     * stops the test if the time cannot be set.
     */
    private static File file(String dir, String name, long modified) throws Exception
    {
        File file = new File(dir, name);
        new FileOutputStream(file).close();
        assertTrue(file.setLastModified(modified));
        return file;
    }

    @Test
    public void listsNewestFirstOpensPlaysAndDeletes() throws Exception
    {
        TestApp.startMain();
        // One note on track 4 lets the reopened project be checked by its content, not only by its
        // name.
        SoundEngine.instance().tracks.get(4).clip.insertNote(0, 480, 64, 1f);
        assertTrue(ProjectStorage.save("新工程"));
        // The saved project is the newest, the second existing project at 2000000 ms comes next,
        // and the planted one at 1000000 ms is last.
        new File(StoragePaths.projectDir, "示例工程-1.bop").setLastModified(2000000);
        file(StoragePaths.projectDir, "旧工程.bop", 1000000);
        file(StoragePaths.mp3Dir, "早.mp3", 1000000);
        File late = file(StoragePaths.mp3Dir, "晚.mp3", 2000000);
        // The text file is the newest file of all, yet the recordings tab leaves it out.
        file(StoragePaths.mp3Dir, "说明.txt", 3000000);

        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.documentList);
        assertEquals(Arrays.asList("新工程", "示例工程-1", "旧工程"), names(list));

        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The intent carries the file name with its extension, while the list shows it without.
        assertEquals("新工程.bop", open.getStringExtra("projectName"));
        TestApp.startMain(open);
        assertEquals(1, SoundEngine.instance().tracks.get(4).clip.notes.size());

        TabLayout tabs = activity.findViewById(R.id.documentTab);
        tabs.getTabAt(1).select();
        assertEquals(Arrays.asList("晚", "早"), names(list));

        // The shadow player treats the file as 1000 ms long, so 500 ms of playback puts the slider
        // at 0.5 and a seek to 20% lands at 200 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(late.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        list.performItemClick(null, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // the player's button turns on once the recording is prepared and playing
        assertTrue(((com.solderia.bandone.widget.Button) ShadowDialog.getLatestDialog().findViewById(R.id.playButton)).isChecked());
        // the slider follows playback, and a drag released on it seeks there
        Slider slider = ShadowDialog.getLatestDialog().findViewById(R.id.playSlider);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0.5f, slider.getValue(), 0.01f);
        // The thumb travels over the width minus the height, so end * 0.2 is the 20% point; the
        // drag starts at 0.
        float end = slider.getWidth() - slider.getHeight();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 0 : end * 0.2f, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The player's MediaPlayer is read by reflection to check the seek position, within 20 ms.
        PlayerDialog player = ReflectionHelpers.getField(activity, "playerDialog");
        assertEquals(200, ((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).getCurrentPosition(), 20);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // a recording that cannot be opened toasts, and the player stays closed
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(StoragePaths.mp3Dir, "早.mp3").getAbsolutePath()), new IOException("unreadable"));
        list.performItemClick(null, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Row 1 is the earlier recording; the delete item is matched by its title and then
        // confirmed in the alert.
        activity.onItemLongClick(list, null, 1, 1);
        activity.onContextItemSelected(new RoboMenuItem().setTitle(activity.getString(R.string.delete)));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(new File(StoragePaths.mp3Dir, "早.mp3").exists());
        assertEquals(Arrays.asList("晚"), names(list));

        // a new project goes back through the splash with nothing to open
        View newProject = activity.findViewById(R.id.newProjectButton);
        newProject.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        newProject.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent fresh = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), fresh.getComponent().getClassName());
        assertTrue(fresh.getBooleanExtra("newProject", false));
    }
}
