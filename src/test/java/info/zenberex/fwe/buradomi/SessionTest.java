/*
 * Follows the session from launch: the headers and cookies sent with the top page, the Open Social
 * ID saved and sent on the next start, and how navigation, loading views, load errors, mail and
 * external links and server selection are handled. Most tests launch and then feed URLs or events
 * through step, judging the app by the lines it prints, the requests recorded by the server and
 * the state of the web client.
 */
package info.zenberex.fwe.buradomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.AppRunner;

public class SessionTest extends WithApp {

	static final String BASE = "http://app.game.example/";
	/**
	 * These are the extra headers expected after a first start, once the server has handed out
	 * social1.
	 */
	static final String HEADERS = "{Access-Control-Allow-Origin=*, X-APPLICATION-VERSION=1, X-NOVEL-APPLICATION=gl, X-Open-Social-Id=social1}";

	@Test
	public void firstStartKeepsSessionAndSocialIdAndNextStartSendsThem() throws Exception {
		app.launch();
		RecordedRequest top = app.server.last("game/top/index");
		assertEquals("gl", top.getHeader("X-NOVEL-APPLICATION"));
		assertEquals("1", top.getHeader("X-APPLICATION-VERSION"));
		// Cookies from the top page's answer are kept in the client's map as well as in
		// CookieManager.
		assertEquals("session1", app.activity.webClient.cookies.get("game_session"));
		assertEquals("csrf1", app.activity.webClient.cookies.get("fuel_csrf_token"));
		assertTrue(CookieManager.getInstance().getCookie(BASE).contains("game_session=session1"));
		assertEquals("social1", app.activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("X-Open-Social-Id", null));
		assertEquals("social1", app.activity.webClient.extraHeaders.get("X-Open-Social-Id"));
		assertEquals("social1", app.activity.webClient.socialId);
		// Exactly one "Tapjoy SDK connected" line means the SDK connects once per start.
		assertEquals(1, ShadowLog.getLogsForTag("AppHelper").stream().filter(log -> log.msg.equals("Tapjoy SDK connected")).count());
		assertTrue(shadowOf(app.activity.webView).getJavascriptInterface("android") instanceof JavaScriptInterface);

		app.launch();
		// The second start sends the ID saved by the first one.
		assertEquals("social1", app.server.last("game/top/index").getHeader("X-Open-Social-Id"));
		// This start's top page set a session; the next game page request carries it and the headers.
		app.step(BASE + "game/mypage/index");
		RecordedRequest mypage = app.server.last("game/mypage/index");
		String cookie = mypage.getHeader("Cookie");
		// Each cookie in the header is followed by ';'. The cookie text is the failure message, to
		// show what was sent.
		assertTrue(cookie, cookie.contains("game_session=session2;") && cookie.contains("fuel_csrf_token=csrf2;"));
		assertEquals("social1", mypage.getHeader("X-Open-Social-Id"));
	}

	@Test
	public void navigationReloadsTheNextGamePageOnceWithHeaders() throws Exception {
		app.launch();
		app.printed.clear();
		app.step(BASE + "game/mypage/index");
		// Navigating to a game page must cause one loadUrl with the headers, not a second reload.
		assertEquals(1, app.printed.stream().filter(line -> line.startsWith("loadUrl:")).count());
		assertEquals("loadUrl: " + BASE + "game/mypage/index " + HEADERS, app.find("loadUrl:"));
	}

	@Test
	public void pagesFetchedBeforeTheSocialIdTakeClearedCookiesAndAnswersWithoutContentType() throws Exception {
		// The saved ID goes with each request, so the server hands out none and the app fetches game pages itself.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_pref", Context.MODE_PRIVATE)
				.edit().putString("X-Open-Social-Id", "saved7").commit();
		app.launch();
		app.step(BASE + "game/top/logout");
		// Logout leaves the session cookie as an empty string rather than removing it.
		assertEquals("", app.activity.webClient.cookies.get("game_session"));

		app.printed.clear();
		app.step(BASE + "game/top/empty");
		assertNull(app.find("crash:"));
		// The test name says this page answers without a Content-Type; the app must not crash, and
		// it still loads the page with headers.
		assertTrue(app.find("loadUrl:"), app.find("loadUrl:").startsWith("loadUrl: " + BASE + "game/top/empty {"));
	}

	@Test
	public void loadingViewShowsForGamePagesOnly() throws Exception {
		app.launch();
		app.printed.clear();
		app.step(BASE + "game/img/banner.png");
		app.step(BASE + "game/assets/sound/page");
		// Images and sound assets under game/ show no loading view.
		assertNull(app.find("loading:"));

		app.step(BASE + "game/mypage/index");
		// A game page shows the loading view and ends with it hidden.
		assertEquals("loading: gone", app.printed.get(app.printed.size() - 1));
		assertTrue(app.printed.contains("loading: visible"));

		app.printed.clear();
		app.step(BASE + "game/select_region/index");
		// The select_region page shows the loading view but never hides it.
		assertEquals(List.of("loading: visible"), app.printed.stream().filter(line -> line.startsWith("loading:")).distinct().toList());
	}

	@Test
	public void failedLoadShowsErrorDialogWhoseButtonsLoadTopOrRetry() throws Exception {
		app.launch();
		app.printed.clear();
		app.step("error app-api://voice,play,a.wav");
		app.step("error external-url://http://example.org/");
		app.step("error mailto:support@game.example");
		// Load errors on app-api, external-url and mailto URLs open no dialog.
		assertNull(app.find("dialog:"));

		app.step("error " + BASE + "game/mypage/index");
		assertEquals("dialog: Transmission error | The connection failed. Check your network and try again. | Title, Retry", app.find("dialog:"));
		// The negative button reloads the page that failed.
		app.step("click negative");
		assertEquals("loadUrl: " + BASE + "game/mypage/index " + HEADERS, app.find("loadUrl:"));

		app.printed.clear();
		app.step("error " + BASE + "game/mypage/index");
		app.step("click positive");
		// The positive button loads the top page instead.
		assertEquals("loadUrl: " + BASE + "game/top/index " + HEADERS, app.find("loadUrl:"));
	}

	@Test
	public void mailAndExternalLinksOpenOtherApps() throws Exception {
		app.launch();
		app.step("mailto:support@game.example");
		// A mail link is sent as SENDTO with no component set, shown as "-".
		assertEquals("intent: android.intent.action.SENDTO mailto:support@game.example -", app.find("intent:"));

		app.printed.clear();
		app.step("external-url://https://news.game.example/");
		// The external-url prefix is cut off, and with no browser installed the VIEW intent names
		// no component.
		assertEquals("intent: android.intent.action.VIEW https://news.game.example/ -", app.find("intent:"));

		AppRunner.installApp(shadowOf(RuntimeEnvironment.getApplication().getPackageManager()),
				new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main"), Intent.ACTION_VIEW, "https");
		app.printed.clear();
		app.step("external-url://https://news.game.example/");
		// Once an activity handles VIEW for https, the intent is aimed at it by name.
		assertEquals("intent: android.intent.action.VIEW https://news.game.example/ com.google.android.apps.chrome.Main", app.find("intent:"));

		// With no mail app the link does nothing.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.clearIntentFilterForActivity(new ComponentName("org.example.mail", "org.example.mail.Compose"));
		app.printed.clear();
		app.step("mailto:support@game.example");
		assertNull(app.find("intent:"));
	}

	@Test
	public void serverSelectAllowsOrCancelsNavigation() {
		app.launch();
		GameWebViewClient client = app.activity.webClient;
		assertFalse(client.shouldOverrideUrlLoading(app.activity.webView, AppRunner.request("app-api://server_select", new HashMap<>())));
		assertFalse(client.shouldOverrideUrlLoading(app.activity.webView, AppRunner.request("app-api://server_select,list", new HashMap<>())));
		// server_select alone or with "list" lets the WebView go on (false); with an index it
		// cancels the navigation (true).
		assertTrue(client.shouldOverrideUrlLoading(app.activity.webView, AppRunner.request("app-api://server_select,2", new HashMap<>())));
	}
}
