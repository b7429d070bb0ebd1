/*
 * Exercises the "android" script interface through step messages: post sends a form and answers
 * the page with script, social stores an Open Social ID, and submit loads a form answer into the
 * page. Post messages hold six parts split by '|': URL, form, variable name, script on success,
 * script on failure and a closing script. The tests check the script that comes back, the request
 * that the server received, and the cookies and headers kept afterwards.
 */
package info.zenberex.fwe.buradomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class ScriptInterfaceTest extends WithApp {

	static final String API = "http://app.game.example/game/api/";

	@Test
	public void postRunsAnswerInPageWithCsrfTokenFilled() throws Exception {
		app.launch();
		app.step("android.post " + API + "echo/json|name=hero&fuel_csrf_token=|answer|onOk();|onNg();|done();");
		// The answer is assigned to the named variable, then the success script and the closing
		// script follow, one per line. The empty fuel_csrf_token field was filled with the cookie
		// value csrf1.
		assertEquals("js: var answer = {\"name\":\"hero\",\"fuel_csrf_token\":\"csrf1\"};\nonOk();\ndone();", app.find("js:"));
		RecordedRequest post = app.server.last("game/api/echo/json");
		assertEquals("gl", post.getHeader("X-NOVEL-APPLICATION"));
		assertTrue(post.getHeader("Cookie").contains("game_session=session1;"));
		// The post carries the app header, the session cookie and a browser-style User-Agent, as
		// the page's own requests would.
		assertTrue(post.getHeader("User-Agent").startsWith("Mozilla/5.0"));

		// A path without scheme goes to the base URL.
		app.printed.clear();
		app.step("android.post game/api/echo/json|name=hero|answer|onOk();|onNg();|done();");
		// The form is sent as given, so the answer has no token field here.
		assertEquals("js: var answer = {\"name\":\"hero\"};\nonOk();\ndone();", app.find("js:"));
	}

	@Test
	public void postAnswersInTextAndXmlBecomeScriptValues() throws Exception {
		app.launch();
		app.step("android.post " + API + "echo/text|name=hero&dir=C:\\|answer|ok();|ng();|done();");
		// A text answer becomes a double-quoted script string. The form's single backslash in
		// "C:\" appears doubled, so the script reads it back as one backslash.
		assertEquals("js: var answer = \"name is 'hero'. dir is 'C:\\\\'. \";\nok();\ndone();", app.find("js:"));
		app.printed.clear();
		app.step("android.post " + API + "echo/xml|name=hero&level=12&note=it's|answer|ok();|ng();|done();");
		// An XML answer becomes an object literal with single-quoted keys. The number 12 stays
		// unquoted, the apostrophe is escaped, and the trailing comma is kept.
		assertEquals("js: var answer = {'name' : 'hero', 'level' : 12, 'note' : 'it\\'s', };\nok();\ndone();", app.find("js:"));
	}

	@Test
	public void postRunsFailedThenCompleteOnBadUrlRefusalOrLostConnection() throws Exception {
		app.launch();
		app.step("android.post foo://game/api/echo/json|name=hero|answer|ok();|ng();|done();");
		// An unknown scheme sends nothing, and only the failure script and the closing script run.
		assertEquals("js: ng();\ndone();", app.find("js:"));
		app.printed.clear();
		app.step("android.post http://app.game.example/missing/json|name=hero|answer|ok();|ng();|done();");
		// This path does reach the server, yet its error answer still takes the failure branch.
		assertTrue(app.server.last("missing/json") != null);
		assertEquals("js: ng();\ndone();", app.find("js:"));
		app.printed.clear();
		app.server.stopServer();
		app.step("android.post " + API + "echo/json|name=hero|answer|ok();|ng();|done();");
		// With the server stopped, the lost connection takes the same failure branch.
		assertEquals("js: ng();\ndone();", app.find("js:"));
	}

	@Test
	public void socialSavesTheFirstIdOnly() throws Exception {
		app.launch();
		// As if the server had handed out no Open Social ID yet.
		app.activity.webClient.extraHeaders.remove("X-Open-Social-Id");
		// The first ID is written to all four places: the preference, the extra headers, the
		// activity and the client.
		app.step("android.social page42");
		assertEquals("page42", app.activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("X-Open-Social-Id", null));
		assertEquals("page42", app.activity.webClient.extraHeaders.get("X-Open-Social-Id"));
		assertEquals("page42", app.activity.openSocialId);
		assertEquals("page42", app.activity.webClient.socialId);

		app.step("android.social other");
		// Once the header holds an ID, a later social message changes neither the header nor the
		// preference.
		assertEquals("page42", app.activity.webClient.extraHeaders.get("X-Open-Social-Id"));
		assertEquals("page42", app.activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("X-Open-Social-Id", null));
	}

	@Test
	public void submitLoadsAnswerPageAndKeepsItsCookies() throws Exception {
		app.launch();
		app.step("android.submit " + API + "form/html|name=hero");
		// The answer HTML is loaded as data with the post URL as its base.
		assertEquals("loadData: " + API + "form/html <html><body><p>name: hero</p></body></html>", app.find("loadData:"));
		RecordedRequest post = app.server.last("game/api/form/html");
		assertEquals("name=hero", post.getBody().readUtf8());
		assertEquals("social1", post.getHeader("X-Open-Social-Id"));
		assertTrue(post.getHeader("Cookie").contains("game_session=session1;"));
		// A cookie set by the form answer is kept both in the client's own map and in
		// CookieManager, so later page loads send it too.
		assertEquals("html", app.activity.webClient.cookies.get("last_post"));
		assertTrue(CookieManager.getInstance().getCookie("http://app.game.example/").contains("last_post=html"));

		app.printed.clear();
		app.step("android.submit game/api/form/html|name=hero");
		// A path without a scheme is posted under the base URL, which also becomes the base of the
		// loaded page.
		assertEquals("loadData: http://app.game.example/game/api/form/html <html><body><p>name: hero</p></body></html>", app.find("loadData:"));
	}
}
