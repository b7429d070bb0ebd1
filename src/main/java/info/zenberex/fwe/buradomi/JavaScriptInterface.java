/*
 * Bridge that lets page JavaScript in a WebView make form POST requests through OkHttp. `post`
 * sends the data with the headers and cookies held by the activity's web client. It turns the
 * response into a JavaScript literal (JSON as is, plain text as a quoted string, XML as an object
 * literal) and runs a script that assigns it to a named variable, then runs the page's success and
 * complete code. Failures run the failed and complete code instead. `submit` posts the same way
 * but loads the returned HTML into the WebView through PageCallback. Both cast the context to
 * MainActivity, so that cast must hold. CookieJarBridge copies response cookies back into the web
 * client's cookie map and the activity's cookie manager.
 */
package info.zenberex.fwe.buradomi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import common.AppHelper;

import java.io.IOException;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JavaScriptInterface {
    public Context context;
    private SharedPreferences prefs;
    /**
     * Starts as the map given to the constructor; each `post` or `submit` replaces it with the web
     * client's extraHeaders, and `social` reads and adds to whichever map is current.
     */
    private HashMap<String, String> headers;
    private WebView webView;

    public JavaScriptInterface(Context context, WebView webView, HashMap<String, String> headers) {
        this.context = context;
        this.webView = webView;
        this.headers = headers;
        // These preferences supply the User-Agent header on every request.
        this.prefs = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }

    /**
     * The page calls this on a WebView bridge thread, so the request is queued and any script runs
     * later on the UI thread; success, failed and complete are JavaScript source fragments and
     * return_value is the variable name to declare.
     */
    @JavascriptInterface
    public void post(String url, String param, String return_value, final String success, final String failed, final String complete) {
        AppHelper.logInfo("post" +
                "\nurl: " + url +
                "\nparam: " + param +
                "\nreturn_value: " + return_value +
                "\nsuccess: " + success +
                "\n failed: " + failed +
                "\ncomplete: " + complete
        );

        String endpoint = url;
        try {
            // URLの有効性チェック（スキームのない相対パスはホストなし）
            String host = url.contains("://") ? new URL(url).getHost() : "";
            if (host.length() == 0) {
                // ホストが空なら、ベースURLとくっつける
                endpoint = AppHelper.getBaseUrl() + url;
                // The URL is built only to validate it; a MalformedURLException goes to the catch
                // below, which runs failed and complete.
                new URL(endpoint);
            }

            final MainActivity activity = (MainActivity)this.context;

            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(endpoint);
            HashMap<String, String> headers = activity.webClient.extraHeaders;
            // Storing the web client's map here lets `social` add its header to the same map used
            // for later requests.
            this.headers = headers;
            for (Map.Entry<String, String> header: headers.entrySet()) {
                reqBuilder.addHeader(header.getKey(), header.getValue());
            }
            Map<String, String> cookies = activity.webClient.cookies;
            StringBuilder cookieBuilder = new StringBuilder();
            // Builds a header such as "sid=1;lang=ja;" from every cookie the web client holds.
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                cookieBuilder.append(cookie.getKey() + "=" + cookie.getValue() + ";");
                // When a fuel_csrf_token cookie exists and the form has an empty token pair, the
                // cookie value fills it, e.g. "a=1&fuel_csrf_token=" with cookie value "xyz"
                // becomes "a=1&fuel_csrf_token=xyz".
                if (cookie.getKey().equals("fuel_csrf_token")) {
                    boolean tokenEmpty = false;
                    for (String p : param.split("&")) {
                        if (p.startsWith("fuel_csrf_token=")) {
                            if (p.equals("fuel_csrf_token=")) {
                                tokenEmpty = true;
                            }
                        }
                    }
                    if (tokenEmpty) {
                        param = param.replace("fuel_csrf_token=",cookie.getKey() + "=" + cookie.getValue());
                    }
                }
            }
            // The jar's loadForRequest returns no cookies, so this header is the only way cookies
            // reach the server.
            reqBuilder.addHeader("Cookie", cookieBuilder.toString());
            reqBuilder.addHeader("User-Agent", prefs.getString("USER-AGENT", null));

            // param is sent unchanged, so the page must pass it already form-encoded.
            reqBuilder.post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), param));

            OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieJar jar = new CookieJarBridge(cookieManager, this);
            okhttpBuilder.cookieJar(jar);
            OkHttpClient client = okhttpBuilder.build();
            Call submit = client.newCall(reqBuilder.build());
            // The request runs asynchronously and these callbacks fire on an OkHttp thread, which
            // is why scripts are handed to the UI thread.
            submit.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppHelper.logError("Exception　" + e.toString());
                    runFailed(failed, complete);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        final String result;
                        String body = response.body().string();
                        AppHelper.logInfo(body);
                        if ( !body.startsWith("<?xml version") && (body.startsWith("{") || body.startsWith("["))) {
                            result = body.replace("%", "\\u0025");
                        } else if ( !body.startsWith("<?xml version")) {
                            // Other non-XML text becomes a string literal after double quotes turn
                            // into single quotes and newlines are dropped, e.g. He said "hi"
                            // becomes "He said 'hi'".
                            result = "\"" + escapeScript(body.replaceAll("\"", "'").replaceAll("\n",""), "\"") + "\"";
                        } else {
                            try {

                                XmlPullParser parser = Xml.newPullParser();
                                parser.setInput(new StringReader(body));
                                StringBuilder objectString = new StringBuilder();
                                int event = parser.getEventType();
                                // True while no text has been seen since the last end tag, so an
                                // empty element gets '' as its value.
                                boolean first_element = true;
                                // The walk writes each element as a key followed by its text, and
                                // the element named xml adds no key. For example,
                                // <xml><a>1</a><b>x</b></xml> gives {'a' : 1, 'b' : 'x', }, whose
                                // trailing comma is allowed in an object literal.
                                while (event != XmlPullParser.END_DOCUMENT) {
                                    if (event == XmlPullParser.START_DOCUMENT) {
                                        objectString.append("{");
                                    } else if (event == XmlPullParser.END_DOCUMENT) {
                                        objectString.append("}");
                                    } else if (event == XmlPullParser.START_TAG) {
                                        if (!parser.getName().equals("xml")) {
                                            objectString.append("'" + parser.getName() + "' : ");
                                        }
                                    } else if (event == XmlPullParser.END_TAG) {
                                        if (!parser.getName().equals("xml")) {
                                            if (first_element) {
                                                objectString.append("'', ");
                                            } else {
                                                objectString.append(", ");
                                            }
                                            first_element = true;
                                        }
                                    } else if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
                                        first_element = false;
                                        // Text made only of digits is written unquoted as a
                                        // number; any other text is escaped and single-quoted.
                                        Pattern p = Pattern.compile("^[0-9]*$");
                                        Matcher m = p.matcher(parser.getText());
                                        if (m.find()) {
                                            objectString.append(parser.getText());
                                        } else {
                                            objectString.append("'" + escapeScript(parser.getText(), "'") + "'");
                                        }
                                    }
                                    event = parser.next();
                                }
                                // The loop stops before handling END_DOCUMENT, so the closing
                                // brace is added here.
                                objectString.append("}");
                                result = objectString.toString();
                            } catch (XmlPullParserException e) {
                                AppHelper.logError("XmlPullParserException　" + e.toString());
                                runFailed(failed, complete);
                                // Returning here skips the success script, so only failed and
                                // complete run.
                                return;
                            } catch (Exception e) {
                                AppHelper.logError("Exception　" + e.toString());
                                runFailed(failed, complete);
                                return;
                            }
                        }
                        // With return_value "res", success "show(res)" and complete "done()", the
                        // script is "var res = ...;\nshow(res)\ndone()".
                        final String script = "var " + return_value + " = " + result + ";\n" + success + "\n" + complete;
                        AppHelper.logInfo(script);

                        // WebView methods must be called on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:" + script,null);
                            }
                        });
                    } else {
                        // The body is never read on this path, so closing the response releases
                        // the connection.
                        response.close();
                        runFailed(failed, complete);
                    }
                }
            });
        } catch (MalformedURLException e) {
            AppHelper.logError("MalformedURLException　" + e.toString());
            runFailed(failed, complete);
        } catch (Exception e) {
            AppHelper.logError("Exception　" + e.toString());
            runFailed(failed, complete);
        }
    }

    // 失敗時のスクリプトをUIスレッドで実行
    private void runFailed(final String failed, final String complete) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + failed + "\n" + complete, null);
            }
        });
    }

    // 文字列リテラル用のエスケープ（javascript: URLは%XXがデコードされるため%も対象）
    private static String escapeScript(String text, String quote) {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again, e.g. a"b quoted with " becomes a\"b.
        return text.replace("\\", "\\\\").replace(quote, "\\" + quote)
                .replace("\r", "\\r").replace("\n", "\\n").replace("%", "\\u0025");
    }

    /**
     * Acts only while the current header map lacks X-Open-Social-Id, so the first id is kept and
     * later calls are ignored. It saves the id in preferences, adds it to the header map and
     * passes it to the activity.
     */
    @JavascriptInterface
    public void social(String open_social_id) {
        if (!headers.containsKey("X-Open-Social-Id")) {
            SharedPreferences prefs = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("X-Open-Social-Id", open_social_id);

            editor.apply();
            headers.put("X-Open-Social-Id", open_social_id);

            MainActivity activity = (MainActivity)this.context;
            activity.openSocialId = open_social_id;
            activity.updateOpenSocialId(open_social_id);
        }
    }

    /**
     * Unlike `post`, this takes no callbacks: the response HTML replaces the WebView page, and
     * errors are only logged.
     */
    @JavascriptInterface
    public void submit(String endpoint, String param) {
        String ep = endpoint;
        try {
            // URLの有効性チェック（スキームのない相対パスはホストなし）
            String host = endpoint.contains("://") ? new URL(endpoint).getHost() : "";
            if (host.length() == 0) {
                // ホストが空なら、ベースURLとくっつける
                ep = AppHelper.getBaseUrl() + endpoint;
                // urlの有効性チェック
                new URL(ep);
            }

            final MainActivity activity = (MainActivity)this.context;

            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(ep);
            HashMap<String, String> headers = activity.webClient.extraHeaders;
            this.headers = headers;
            for (Map.Entry<String, String> header: headers.entrySet()) {
                reqBuilder.addHeader(header.getKey(), header.getValue());
            }
            // The Cookie header comes from the activity instead of being built here.
            reqBuilder.addHeader("Cookie", activity.buildCookieHeader());
            reqBuilder.addHeader("User-Agent", prefs.getString("USER-AGENT", null));

            reqBuilder.post(RequestBody.create(param, MediaType.get("application/x-www-form-urlencoded")));

            OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieJar jar = new CookieJarBridge(cookieManager, this);
            okhttpBuilder.cookieJar(jar);
            OkHttpClient client = okhttpBuilder.build();
            Call submit = client.newCall(reqBuilder.build());
            // ep becomes the base URL for the loaded HTML, so its relative links resolve against
            // the posted endpoint.
            submit.enqueue(new PageCallback(this, activity, ep));
        } catch (MalformedURLException e) {
            AppHelper.logError("MalformedURLException　" + e.toString());
        } catch (Exception e) {
            AppHelper.logError("Exception　" + e.toString());
        }
   }

    /**
     * Only name and value are kept from each cookie; path, domain and expiry are dropped.
     */
    public class CookieJarBridge implements CookieJar {
        JavaScriptInterface owner;
        public CookieJarBridge(CookieManager cookieManager, JavaScriptInterface jsInterface) {
            owner = jsInterface;
        }

        @Override
        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
            if (httpUrl != null && list != null) {
                    MainActivity activity = (MainActivity) owner.context;
                    HashMap<String, String> cookies = activity.webClient.cookies;
                    if (cookies == null) {
                        // A missing map is replaced by a new one, which is stored back on the web
                        // client after the loop.
                        cookies = new HashMap<>();
                    }
                    for (Cookie cookie : list) {
                        // A cookie with the same name overwrites the earlier value.
                        cookies.put(cookie.name(), cookie.value());
                        // Every cookie is recorded under the base URL, whatever host sent it, so
                        // WebView requests to the base URL carry it.
                        activity.cookieManager.setCookie(AppHelper.getBaseUrl(), cookie.name() + "=" + cookie.value() + ";");
                    }
                    activity.webClient.cookies = cookies;
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
            List<Cookie> cookieList = new ArrayList<>();
            return cookieList;
        }
    }
}
