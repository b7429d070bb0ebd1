/*
 * Checks that with a Social ID already saved under "X-Open-Social-Id" in user_pref, the first
 * top-page load carries the app's fixed headers plus that saved ID.
 */
package info.zenberex.fwe.buradomi;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends WithApp {

	@Test
	public void launchLoadsTopPageWithHeadersAndSavedSocialId() {
		RuntimeEnvironment.getApplication().getSharedPreferences("user_pref", Context.MODE_PRIVATE)
				.edit().putString("X-Open-Social-Id", "saved7").commit();
		app.launch();
		assertEquals("loadUrl: http://app.game.example/game/top/index {Access-Control-Allow-Origin=*, X-APPLICATION-VERSION=1, X-NOVEL-APPLICATION=gl, X-Open-Social-Id=saved7}",
				app.find("loadUrl:"));
	}
}
