// The start: a short runner that launches MainActivity under Robolectric with the stand-in game
// server and does only the WebView's and the device's part. Run it with
//   mvn -q test -Dtest=AppRunner -Dsteps=FILE
// Each line of FILE is a step (see README.md); after each step it prints what the app did.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;

import info.zenberex.fwe.buradomi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	public final List<String> printed = new ArrayList<>();
	public GameServer server;
	public ActivityController<MainActivity> controller;
	public MainActivity activity;

	private int dialogsSeen = 0;
	private String loading = "gone";
	private final Map<String, Long> files = new HashMap<>();
	private final Map<String, Object> prefs = new HashMap<>();

	@Test
	public void run() throws Exception {
		start();
		launch();
		String steps = System.getProperty("steps");
		if (steps != null) {
			for (String line : Files.readAllLines(Paths.get(steps))) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					step(line.trim());
				}
			}
		}
		stop();
	}

	/** Starts the stand-in server, fills the store's catalogue and sets up the device. */
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		RecordingWebView.events.clear();
		server = new GameServer();
		server.start();
		BillingClient.resetStore();
		server.products.forEach((id, product) -> BillingClient.addProduct(id, product.priceMicros, product.formattedPrice));
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowPackageManager packages = shadowOf(androidContext().getPackageManager());
		installApp(packages, new ComponentName("org.example.browser", "org.example.browser.Browser"), Intent.ACTION_VIEW, "http", "https");
		installApp(packages, new ComponentName("org.example.mail", "org.example.mail.Compose"), Intent.ACTION_SENDTO, "mailto");
		shadowOf(androidContext()).checkActivities(true);
	}

	/** Android's launch of MainActivity. */
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		settle();
	}

	public void stop() throws Exception {
		server.stopServer();
	}

	static android.app.Application androidContext() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	public static void installApp(ShadowPackageManager packages, ComponentName app, String action, String... schemes) {
		packages.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String scheme : schemes) {
			filter.addDataScheme(scheme);
		}
		packages.addIntentFilterForActivity(app, filter);
	}

	/** One step of the page or the user, then the app's work until quiet. */
	public void step(String line) throws Exception {
		System.out.println("step: " + line);
		WebViewClient client = shadowOf(activity.webView).getWebViewClient();
		if (line.startsWith("android.")) {
			callInterface(line.substring("android.".length()));
		} else if (line.startsWith("error ")) {
			String url = line.substring("error ".length());
			client.onReceivedError(activity.webView, request(url, new HashMap<>()), new WebResourceError() {
				@Override
				public int getErrorCode() {
					return WebViewClient.ERROR_CONNECT;
				}

				@Override
				public CharSequence getDescription() {
					return "net::ERR_CONNECTION_REFUSED";
				}
			});
		} else if (line.equals("click positive") || line.equals("click negative")) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getButton(line.endsWith("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		} else if (line.equals("pause")) {
			controller.pause();
		} else if (line.equals("resume")) {
			controller.resume();
		} else if (!client.shouldOverrideUrlLoading(activity.webView, request(line, new HashMap<>()))) {
			load(line, new HashMap<>());
		}
		settle();
	}

	/** The page's script calls a method of the "android" object, on a thread of its own as the WebView's bridge does. */
	private void callInterface(String call) throws Exception {
		int space = call.indexOf(' ');
		String name = space < 0 ? call : call.substring(0, space);
		String[] args = space < 0 ? new String[0] : call.substring(space + 1).split("\\|", -1);
		Object target = shadowOf(activity.webView).getJavascriptInterface("android");
		// Any public method with that name and argument count matches, Object's own included; the
		// WebView exposes only methods annotated @JavascriptInterface, from API 17 on.
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				Thread bridge = new Thread(() -> {
					try {
						// Each argument goes in as a String, so a method taking a number or
						// boolean fails here, though the WebView bridge converts such JavaScript
						// values.
						method.invoke(target, (Object[]) args);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}, "JavaBridge");
				bridge.start();
				bridge.join();
				return;
			}
		}
		throw new IllegalArgumentException("no method android." + name + " with " + args.length + " arguments");
	}

	/** A load's events as the WebView gives them. */
	private void load(String url, Map<String, String> headers) throws InterruptedException {
		WebViewClient client = shadowOf(activity.webView).getWebViewClient();
		shadowOf(activity.webView).pushEntryToHistory(url);
		client.onPageStarted(activity.webView, url, (Bitmap) null);
		report();
		// The response that shouldInterceptRequest returns is dropped; a WebView renders a
		// non-null one and otherwise fetches the page itself, which this runner never does.
		Thread io = new Thread(() -> client.shouldInterceptRequest(activity.webView, request(url, headers)), "WebView IO");
		Throwable[] crash = {null};
		io.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		io.start();
		io.join();
		if (crash[0] != null) {
			// On a device an exception out of shouldInterceptRequest ends the app.
			print("crash: " + crash[0]);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// onPageFinished follows even after a crash, where on a device the app would already have
		// ended.
		client.onPageFinished(activity.webView, url);
		report();
	}

	/** Runs the main looper and plays out the WebView's loads until the app has been quiet for a while. */
	public void settle() {
		long quietSince = System.currentTimeMillis();
		long deadline = quietSince + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			RecordingWebView.Event event;
			while ((event = RecordingWebView.events.poll()) != null) {
				busy = true;
				if (event.script != null) {
					print("js: " + event.script);
				} else if (event.html != null) {
					print("loadData: " + event.baseUrl + " " + event.html);
				} else {
					print("loadUrl: " + event.url + " " + new TreeMap<>(event.headers));
					try {
						load(event.url, event.headers);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			busy |= report();
			if (busy || !shadowOf(Looper.getMainLooper()).isIdle() || backgroundWorkRunning()) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 400) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** An OkHttp call or an AsyncTask of the app's still at work. */
	private static boolean backgroundWorkRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			Thread.State state = thread.getState();
			if (thread.getName().startsWith("OkHttp http")
					|| (thread.getName().startsWith("AsyncTask #") && state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING)) {
				return true;
			}
		}
		return false;
	}

	/** Prints what changed: dialogs, started activities, the loading view, the app's files and user_pref. */
	private boolean report() {
		int before = printed.size();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			Dialog dialog = dialogs.get(dialogsSeen);
			StringBuilder buttons = new StringBuilder();
			if (dialog instanceof AlertDialog) {
				for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
					Button button = ((AlertDialog) dialog).getButton(which);
					if (button != null && button.getVisibility() == View.VISIBLE) {
						buttons.append(buttons.length() > 0 ? ", " : "").append(button.getText());
					}
				}
				print("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " | " + shadowOf((AlertDialog) dialog).getMessage() + " | " + buttons);
			}
		}
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			print("intent: " + intent.getAction() + " " + intent.getData() + " " + (intent.getComponent() == null ? "-" : intent.getComponent().getClassName()));
		}
		View loadingView = activity.findViewById(info.zenberex.fwe.buradomi.R.id.loadingView);
		String nowLoading = loadingView.getVisibility() == View.VISIBLE ? "visible" : "gone";
		if (!nowLoading.equals(loading)) {
			loading = nowLoading;
			print("loading: " + loading);
		}
		File[] stored = activity.getFilesDir().listFiles();
		for (File file : stored == null ? new File[0] : stored) {
			if (!Long.valueOf(file.length()).equals(files.put(file.getName(), file.length()))) {
				print("file: " + file.getName() + " " + file.length());
			}
		}
		SharedPreferences userPref = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		Map<String, ?> now = userPref.getAll();
		for (Map.Entry<String, ?> entry : now.entrySet()) {
			if (!entry.getValue().equals(prefs.put(entry.getKey(), entry.getValue()))) {
				print("pref: " + entry.getKey() + "=" + entry.getValue());
			}
		}
		for (String key : new ArrayList<>(prefs.keySet())) {
			if (!now.containsKey(key)) {
				prefs.remove(key);
				print("pref: " + key + " removed");
			}
		}
		return printed.size() > before;
	}

	public void print(String line) {
		printed.add(line);
		System.out.println(line);
	}

	/** The first printed line that starts with the prefix, or null. */
	public String find(String prefix) {
		for (String line : printed) {
			if (line.startsWith(prefix)) {
				return line;
			}
		}
		return null;
	}

	/**
	 * Each request here is a main-frame GET with no gesture or redirect, whatever the URL; a
	 * WebView fills these from the actual request.
	 */
	public static WebResourceRequest request(String url, Map<String, String> headers) {
		return new WebResourceRequest() {
			@Override
			public Uri getUrl() {
				return Uri.parse(url);
			}

			@Override
			public boolean isForMainFrame() {
				return true;
			}

			@Override
			public boolean isRedirect() {
				return false;
			}

			@Override
			public boolean hasGesture() {
				return false;
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public Map<String, String> getRequestHeaders() {
				return headers;
			}
		};
	}
}
