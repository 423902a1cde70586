/*
 * Saves the sound engine's project to one JSON file and loads it back. save gathers the tempo,
 * time signature, every track and the keyboard instrument, each through writeTrack. load resets
 * every track, restores the timing and then feeds each saved track to readTrack. Tracks are
 * matched to engine.tracks by position, so the saved order is the engine's order. Both methods
 * print the stack trace of a failure and return false.
 */
package storage;

import app.util.JsonFiles;

import com.solderia.bandone.engine.Drum;
import com.solderia.bandone.engine.DrumChannel;
import com.solderia.bandone.engine.Instrument;
import com.solderia.bandone.engine.Note;
import com.solderia.bandone.engine.SoundEngine;
import com.solderia.bandone.engine.Track;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A project is one JSON file, projectDir + name + ".bop":
 * {"version":1, "tempo", "timeSignature", "tracks":[track...], "keyboard":track}, where a track is
 * {"label" (absent when unset), "volume", "pan", "fx":[5 on/off], "fxParams":[17],
 * "notes":[[startTick, length, pitch, velocity]...]} plus, for an instrument, "soundFont" (a name
 * under instrumentDir, absent when none), "presetIndex", "presetName", "gain", "attack", "decay",
 * "sustain", "release", and for a drum "channels":[{"sample" (under drumDir), "volume", "pan"}]
 * with each note's pitch its channel index. A sound that fails to load does not fail the project;
 * the track keeps its error status.
 */
public class ProjectStorage {
	private static final int FX_NUM = 5;
	private static final int FX_PARAM_NUM = 17;

	/**
	 * Returns false on any exception while building the JSON; otherwise it returns whatever
	 * JsonFiles reports for the write.
	 */
	public static boolean save(String name) {
		try {
			SoundEngine engine = SoundEngine.instance();
			JSONObject project = new JSONObject();
			project.put("version", 1);
			project.put("tempo", SoundEngine.tempo);
			project.put("timeSignature", SoundEngine.timeSignatureType);
			JSONArray tracks = new JSONArray();
			for (Track track : engine.tracks)
				tracks.put(writeTrack(track));
			project.put("tracks", tracks);
			project.put("keyboard", writeTrack(engine.keyboardInstrument));
			// The name is given without its extension; e.g. "demo" is written to projectDir +
			// "demo.bop".
			return JsonFiles.writeJsonObject(project, StoragePaths.projectDir + name + ".bop");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean load(String name) {
		JSONObject project = JsonFiles.readJsonObject(StoragePaths.projectDir + name + ".bop");
		// An unreadable or unparsable file returns false before the engine is touched. An
		// exception after the reset returns false with whatever was restored up to that point.
		if (project == null)
			return false;

		try {
			SoundEngine engine = SoundEngine.instance();
			// Everything is reset before reading because readTrack only adds drum channels and
			// notes; without the reset a load would stack them on the current ones.
			engine.selectingNotes.clear();
			for (Track track : engine.tracks)
				track.resetTrack();
			engine.keyboardInstrument.resetTrack();

			// Ticks first: inserted notes measure the loop against the bar length.
			SoundEngine.tempo = project.getInt("tempo");
			SoundEngine.timeSignatureType = project.getInt("timeSignature");
			SoundEngine.updateEngineTicks();

			JSONArray tracks = project.getJSONArray("tracks");
			// A file with more tracks than engine.tracks makes get throw, which returns false; any
			// extra engine tracks stay reset.
			for (int i = 0; i < tracks.length(); ++i)
				readTrack(engine.tracks.get(i), tracks.getJSONObject(i));
			readTrack(engine.keyboardInstrument, project.getJSONObject("keyboard"));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * putOpt drops null values, so an unset label, sound font, preset name or sample leaves its
	 * key absent. readTrack checks for these keys with has or optString.
	 */
	private static JSONObject writeTrack(Track track) throws Exception {
		JSONObject object = new JSONObject();
		object.putOpt("label", track.label);
		object.put("volume", track.getVolume());
		object.put("pan", track.getPan());
		JSONArray fx = new JSONArray();
		for (int i = 0; i < FX_NUM; ++i)
			fx.put(track.getFxState(i));
		object.put("fx", fx);
		JSONArray fxParams = new JSONArray();
		for (int i = 0; i < FX_PARAM_NUM; ++i)
			fxParams.put(track.getFxParam(i));
		object.put("fxParams", fxParams);

		if (track instanceof Instrument) {
			Instrument instrument = (Instrument) track;
			object.putOpt("soundFont", instrument.soundFontName);
			object.put("presetIndex", instrument.presetIndex);
			object.putOpt("presetName", instrument.presetName);
			object.put("gain", instrument.getGain());
			object.put("attack", instrument.getAttack());
			object.put("decay", instrument.getDecay());
			object.put("sustain", instrument.getSustain());
			object.put("release", instrument.getRelease());
		} else if (track instanceof Drum) {
			JSONArray channels = new JSONArray();
			for (DrumChannel channel : ((Drum) track).channels) {
				JSONObject item = new JSONObject();
				item.putOpt("sample", channel.sampleName);
				item.put("volume", channel.getVolume());
				item.put("pan", channel.getPan());
				channels.put(item);
			}
			object.put("channels", channels);
		}

		JSONArray notes = new JSONArray();
		for (Note note : track.clip.notes)
			notes.put(new JSONArray().put(note.startTick).put(note.getLength()).put(note.pitch).put(note.velocity));
		object.put("notes", notes);
		return object;
	}

	private static void readTrack(Track track, JSONObject object) throws Exception {
		if (track instanceof Instrument) {
			Instrument instrument = (Instrument) track;
			if (object.has("soundFont")) {
				instrument.loadSoundFont(object.getString("soundFont"));
				// The preset is chosen only after its sound font is loaded, and only when a font
				// was saved; a missing presetName is passed as null.
				instrument.selectPreset(object.getInt("presetIndex"), object.optString("presetName", null));
			}
			instrument.setGain((float) object.getDouble("gain"));
			instrument.setAttack((float) object.getDouble("attack"));
			instrument.setDecay((float) object.getDouble("decay"));
			instrument.setSustain((float) object.getDouble("sustain"));
			instrument.setRelease((float) object.getDouble("release"));
		} else if (track instanceof Drum) {
			JSONArray channels = object.getJSONArray("channels");
			for (int i = 0; i < channels.length(); ++i) {
				JSONObject item = channels.getJSONObject(i);
				// Channels are appended in saved order, so a note's pitch, which is its channel
				// index, points at the same channel again.
				DrumChannel channel = ((Drum) track).addChannel();
				if (item.has("sample"))
					channel.loadSample(item.getString("sample"));
				channel.setVolume((float) item.getDouble("volume"));
				channel.setPan((float) item.getDouble("pan"));
			}
		}

		track.label = object.optString("label", null);
		track.setVolume((float) object.getDouble("volume"));
		track.setPan((float) object.getDouble("pan"));
		JSONArray fx = object.getJSONArray("fx");
		// These loops run over the saved array lengths, not over FX_NUM and FX_PARAM_NUM.
		for (int i = 0; i < fx.length(); ++i)
			track.setFxState(i, fx.getBoolean(i));
		JSONArray fxParams = object.getJSONArray("fxParams");
		for (int i = 0; i < fxParams.length(); ++i)
			track.setFxParam(i, (float) fxParams.getDouble(i));

		JSONArray notes = object.getJSONArray("notes");
		for (int i = 0; i < notes.length(); ++i) {
			JSONArray note = notes.getJSONArray(i);
			track.clip.insertNote(note.getInt(0), note.getInt(1), note.getInt(2), (float) note.getDouble(3));
		}
	}
}
