/*
 * Covers sound files: the first voice or bgm play fetches the file list, downloads what is missing
 * or out of date and saves the list as a JSON backup, and later plays use the stored files. The
 * tests check download failures and refusals, keeping or deleting stored files by name and
 * version, progress counting, and the voice player's life cycle through pause, resume, stop and
 * destroy.
 */
package info.zenberex.fwe.buradomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.zip.CRC32;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class SoundTest extends WithApp {

	private long countRequests(String path) {
		// Counts every recorded request whose request line contains path.
		return app.server.requests.stream().filter(r -> r.getRequestLine().contains(path)).count();
	}

	private String backup() {
		// Reads the JSON list of stored files that the downloads save.
		return app.activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("SOUNDFILE_BACKUP", null);
	}

	@Test
	public void voiceDownloadsThenPlaysPausesResumesAndStops() throws Exception {
		app.launch();
		app.step("app-api://voice,play,voice_001.wav");
		assertEquals("gl", app.server.last("game/manageapi/filelist").getHeader("X-NOVEL-APPLICATION"));
		assertEquals("dialog:  | Now Loading... | ", app.find("dialog:"));
		assertTrue(app.printed.contains("file: bgm_001.wav 3044"));
		// Both listed files are downloaded, at 3044 and 2544 bytes, even though only a voice was
		// asked for.
		assertTrue(app.printed.contains("file: voice_001.wav 2544"));
		assertTrue(backup().contains("\"fileName\":\"voice_001.wav\""));
		assertTrue(app.activity.voicePlayer.isPlaying());

		app.step("app-api://voice,play,voice_001.wav");
		// The second play uses the stored file, so the list is still fetched only once.
		assertEquals(1, countRequests("game/manageapi/filelist"));
		app.step("pause");
		assertFalse(app.activity.voicePlayer.isPlaying());
		app.step("resume");
		assertTrue(app.activity.voicePlayer.isPlaying());
		app.step("app-api://voice,stop");
		assertNull(app.activity.voicePlayer);

		app.step("app-api://bgm,play,bgm_001.wav");
		assertEquals(1, countRequests("game/manageapi/filelist"));
		// bgm plays through the same voice player and name fields.
		assertEquals("bgm_001.wav", app.activity.voiceFileName);
		// It plays to its end; the next voice releases its player.
		MediaPlayer finished = app.activity.voicePlayer;
		// Eleven minutes of main looper time let the playing file run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		app.step("app-api://voice,play,voice_001.wav");
		// The next voice releases the player that had finished, leaving it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
		app.step("pause");
		app.controller.stop().destroy();
		// Stopping and destroying the activity releases the player.
		assertNull(app.activity.voicePlayer);
	}

	@Test
	public void storedFileIsKeptOnlyWhenNameAndVersionMatchAndStaleOnesAreDeleted() throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		CRC32 crc = new CRC32();
		// The bgm version saved below is the hex CRC32 of the file the server sends, so it matches
		// the list and the 4-byte "kept" file stays. Trace: voice version "0" does not match and
		// is downloaded again at 2544 bytes, and gone.wav, which is not in the list, is deleted.
		crc.update(Files.readAllBytes(new File("stubs/sounds/bgm_001.wav").toPath()));
		for (String name : new String[] {"bgm_001.wav", "gone.wav"}) {
			try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
				out.write("kept".getBytes());
			}
		}
		context.getSharedPreferences("user_pref", Context.MODE_PRIVATE).edit().putString("SOUNDFILE_BACKUP", "["
				+ "{\"fileName\":\"bgm_001.wav\",\"version\":\"" + Long.toHexString(crc.getValue()) + "\",\"size\":\"4\"},"
				+ "{\"fileName\":\"voice_001.wav\",\"version\":\"0\",\"size\":\"4\"},"
				+ "{\"fileName\":\"gone.wav\",\"version\":\"1\",\"size\":\"4\"}]").commit();
		app.launch();
		app.step("app-api://voice,play,voice_001.wav");
		assertEquals(4, new File(context.getFilesDir(), "bgm_001.wav").length());
		assertNull(app.server.last("game/sound/bgm_001.wav"));
		assertFalse(new File(context.getFilesDir(), "gone.wav").exists());
		assertEquals(2544, new File(context.getFilesDir(), "voice_001.wav").length());
		assertTrue(app.activity.voicePlayer.isPlaying());
	}

	@Test
	public void failedOrRefusedDownloadIsLeftOutOfTheBackupAndFetchedAgain() throws Exception {
		app.server.brokenFiles.add("voice_001.wav");
		app.launch();
		app.step("app-api://voice,play,voice_001.wav");
		// A broken download is left out of the backup and nothing plays.
		assertTrue(backup(), backup().contains("bgm_001.wav") && !backup().contains("voice_001.wav"));
		assertNull(app.activity.voicePlayer);

		app.server.brokenFiles.clear();
		app.server.refusedFiles.add("voice_001.wav");
		app.step("app-api://voice,play,voice_001.wav");
		// A refused download is also left out.
		assertFalse(backup(), backup().contains("voice_001.wav"));

		app.server.refusedFiles.clear();
		app.step("app-api://voice,play,voice_001.wav");
		// Once served normally, the file is fetched again and plays.
		assertTrue(app.activity.voicePlayer.isPlaying());
	}

	@Test
	public void progressBarAdvancesByTheBytesRead() throws Exception {
		app.launch();
		int[] progress = {0};
		SoundFileDownloader download = new SoundFileDownloader(app.activity);
		download.progressDialog = new ProgressDialog(app.activity) {
			@Override
			public void incrementProgressBy(int diff) {
				super.incrementProgressBy(diff);
				progress[0] += diff;
			}
		};
		download.configure(new SoundFileDownloader.DownloadCallback(), new HashMap<>());
		download.execute("http://app.game.example/");
		app.settle();
		// The bar's maximum is the sum of the listed sizes, 3044 + 2544 = 5588, and the increments
		// add up to the same 5588 bytes as they are read.
		assertEquals(3044 + 2544, download.progressDialog.getMax());
		assertEquals(3044 + 2544, progress[0]);
	}
}
