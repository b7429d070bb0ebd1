package info.zenberex.fwe.buradomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.media.AudioManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PageMessagesTest extends WithApp {

	@Test
	public void bgmVolumeIsReportedAndSet() throws Exception {
		app.launch();
		AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		app.step("app-api://bgm,getVolume");
		// The reported volume is the music stream index over its maximum: if the maximum is 15,
		// index 3 is reported as 0.2.
		assertEquals("js: bgmFnc.volume(" + (3f / max) + ")", app.find("js:"));

		app.printed.clear();
		// Setting the fraction 6/max must land the stream exactly on index 6, and the new fraction
		// is echoed back to the page.
		app.step("app-api://bgm,setVolume," + (6f / max));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("js: bgmFnc.volume(" + (6f / max) + ")", app.find("js:"));
	}

	@Test
	public void tapjoyCheckShowsOnlyCurrencyShopAndShowKeepsVoice() throws Exception {
		app.launch();
		app.step("app-api://tapjoy,check,CurrencyShop");
		assertEquals("js: tapjoy.CurrencyShopShow();", app.find("js:"));
		assertEquals("CurrencyShop", app.activity.lastMessage);

		app.printed.clear();
		app.step("app-api://tapjoy,check,Offerwall");
		// Only the CurrencyShop check answers with script; an Offerwall check prints no js line.
		assertNull(app.find("js:"));

		app.step("app-api://tapjoy,show,Offerwall,voice_001.wav");
		assertEquals("voice_001.wav", app.activity.voiceFile);
		app.step("app-api://tapjoy,show,Offerwall");
		// Without a file argument, the voice file the activity keeps becomes "0" rather than
		// keeping the previous one.
		assertEquals("0", app.activity.voiceFile);
	}

	@Test
	public void eventLogGoesToAnalyticsAndTutorialFinishAsksForReview() throws Exception {
		app.launch();
		app.step("app-api://eventLog,stage_clear,stage,3");
		app.step("app-api://eventLog,gacha");
		app.step("app-api://eventLog,tutorial_finish,step,10");
		// The gacha event carries no parameters and is expected to log no analytics line;
		// tutorial_finish is logged first and then starts the whole review flow in order.
		assertEquals(List.of("FirebaseAnalytics: logEvent: stage_clear {stage=3}", "FirebaseAnalytics: logEvent: tutorial_finish {step=10}",
				"ReviewManager: requestReviewFlow", "ReviewManager: launchReviewFlow", "ReviewManager: review flow completed"),
				ShadowLog.getLogs().stream().filter(log -> log.tag.equals("FirebaseAnalytics") || log.tag.equals("ReviewManager"))
						.map(log -> log.tag + ": " + log.msg).collect(Collectors.toList()));
	}
}
