// Part of the runner that stands in for the WebView (Robolectric's WebView loads nothing): a shadow
// that keeps, in order, each load, page script and HTML that the app hands to the WebView, for
// AppRunner to play out. Like the WebView, it refuses calls from threads other than the main one.
package stubs;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

	/** A load (url and headers), a script (script) or HTML (baseUrl and html). */
	public static final class Event {
		public final String url, script, baseUrl, html;
		public final Map<String, String> headers;

		Event(String url, Map<String, String> headers, String script, String baseUrl, String html) {
			this.url = url;
			this.headers = headers;
			this.script = script;
			this.baseUrl = baseUrl;
			this.html = html;
		}
	}

	public static final ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue<>();

	private static void checkThread() {
		// Checks against the main looper, while the real WebView checks against the looper of the
		// thread that created it.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName()
					+ "'. All WebView methods must be called on the same thread.");
		}
	}

	@Implementation
	protected void loadUrl(String url) {
		loadUrl(url, null);
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		checkThread();
		super.loadUrl(url, additionalHttpHeaders);
		if (url.startsWith("javascript:")) {
			events.add(new Event(null, null, url.substring("javascript:".length()), null, null));
		} else {
			Map<String, String> headers = additionalHttpHeaders == null ? new HashMap<>() : new HashMap<>(additionalHttpHeaders);
			events.add(new Event(url, headers, null, null, null));
		}
	}

	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
		checkThread();
		super.evaluateJavascript(script, resultCallback);
		events.add(new Event(null, null, script.startsWith("javascript:") ? script.substring("javascript:".length()) : script, null, null));
	}

	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		checkThread();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		events.add(new Event(null, null, null, baseUrl, data));
	}
}
