package info.zenberex.fwe.buradomi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import j0.a0_2;
import j0.b0_2;
import j0.e_2;
import j0.f_2;
import j0.m;
import j0.n_2;
import j0.u_2;
import j0.w_2;
import j0.x_2;
import j0.z_2;

import util.AppHelper;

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
    private HashMap<String, String> headers;
    private WebView webView;

    public JavaScriptInterface(Context context, WebView webView, HashMap<String, String> headers) {
        this.context = context;
        this.webView = webView;
        this.headers = headers;
        this.prefs = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public void post(String url, String param, String return_value, final String success, final String failed, final String complete) {
        AppHelper.info("post" +
                "\nurl: " + url +
                "\nparam: " + param +
                "\nreturn_value: " + return_value +
                "\nsuccess: " + success +
                "\n failed: " + failed +
                "\ncomplete: " + complete
        );

        String endpoint = url;
        try {
            // URLの有効性チェック
            URL u = new URL(url);
            String host = u.getHost();
            if (host.length() == 0) {
                // ホストが空なら、ベースURLとくっつける
                endpoint = AppHelper.baseUrl() + url;
                new URL(endpoint);
            }

            final MainActivity activity = (MainActivity)this.context;

            z_2.a_2 reqBuilder = new z_2.a_2();
            reqBuilder.n(endpoint);
            HashMap<String, String> headers = activity.webClient.headers;
            this.headers = headers;
            for (Map.Entry<String, String> header: headers.entrySet()) {
                reqBuilder.a(header.getKey(), header.getValue());
            }
            Map<String, String> cookies = activity.webClient.cookies;
            StringBuilder cookieBuilder = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                cookieBuilder.append(cookie.getKey() + "=" + cookie.getValue() + ";");
                if (cookie.getKey().equals("fuel_csrf_token")) {
                    boolean flag = false;
                    for (String p : param.split("&")) {
                        if (p.startsWith("fuel_csrf_token=")) {
                            if (p.equals("fuel_csrf_token=")) {
                                flag = true;
                            }
                        }
                    }
                    if (flag) {
                        param = param.replace("fuel_csrf_token=",cookie.getKey() + "=" + cookie.getValue());
                    }
                }
            }
            reqBuilder.a("Cookie", cookieBuilder.toString());
            reqBuilder.a("User-Agent", prefs.getString("USER-AGENT", null));

            reqBuilder.g(a0_2.c(w_2.f("application/x-www-form-urlencoded"), param));

            x_2.a_2 okhttpBuilder = new x_2.a_2();
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            n_2 jar = new CookieJarBridge(cookieManager, this);
            okhttpBuilder.b(jar);
            x_2 client = okhttpBuilder.a();
            e_2 submit = client.u(reqBuilder.b());
            submit.a(new f_2() {
                @Override
                public void a(e_2 call, IOException e) {
                    AppHelper.error("Exception　" + e.toString());
                }

                @Override
                public void b(e_2 call, b0_2 response) throws IOException {
                    if (response.K()) {
                        final String result;
                        String body = response.a().j();
                        AppHelper.info(body);
                        if ( !body.startsWith("<?xml version") && (body.startsWith("{") || body.startsWith("["))) {
                            result = body;
                        } else if ( !body.startsWith("<?xml version")) {
                            result = "\"" + body.replaceAll("\"", "'").replaceAll("\n","") + "\"";
                        } else {
                            try {

                                XmlPullParser parser = Xml.newPullParser();
                                parser.setInput(new StringReader(body));
                                StringBuilder objectString = new StringBuilder();
                                int event = parser.getEventType();
                                boolean first_element = true;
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
                                    } else if (event == XmlPullParser.TEXT) {
                                        first_element = false;
                                        Pattern p = Pattern.compile("^[0-9]*$");
                                        Matcher m = p.matcher(parser.getText());
                                        if (m.find()) {
                                            objectString.append(parser.getText());
                                        } else {
                                            objectString.append("'" + parser.getText() + "'");
                                        }
                                    }
                                    event = parser.next();
                                }
                                objectString.append("}");
                                result = objectString.toString();
                            } catch (XmlPullParserException e) {
                                AppHelper.error("XmlPullParserException　" + e.toString());
                                return;
                            } catch (Exception e) {
                                AppHelper.error("Exception　" + e.toString());
                                return;
                            }
                        }
                        final String script = "var " + return_value + " = " + result + ";\n" + success + "\n" + complete;
                        AppHelper.info(script);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:" + script,null);
                            }
                        });
                    }
                }
            });
        } catch (MalformedURLException e) {
            AppHelper.error("MalformedURLException　" + e.toString());
            webView.loadUrl("javascript:"+failed + complete,null);
        } catch (Exception e) {
            AppHelper.error("Exception　" + e.toString());
            webView.loadUrl("javascript:"+failed + complete,null);
        }
    }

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

    @JavascriptInterface
    public void submit(String endpoint, String param) {
        String ep = endpoint;
        try {
            // URLの有効性チェック
            URL u = new URL(endpoint);
            String host = u.getHost();
            if (host.length() == 0) {
                // ホストが空なら、ベースURLとくっつける
                ep = AppHelper.baseUrl() + endpoint;
                // urlの有効性チェック
                new URL(ep);
            }

            final MainActivity activity = (MainActivity)this.context;

            z_2.a_2 reqBuilder = new z_2.a_2();
            reqBuilder.n(ep);
            HashMap<String, String> headers = activity.webClient.headers;
            this.headers = headers;
            for (Map.Entry<String, String> header: headers.entrySet()) {
                reqBuilder.a(header.getKey(), header.getValue());
            }
            reqBuilder.a("Cookie", activity.buildCookieHeader());
            reqBuilder.a("User-Agent", prefs.getString("USER-AGENT", null));

            reqBuilder.g(a0_2.d(param, w_2.f("application/x-www-form-urlencoded")));

            x_2.a_2 okhttpBuilder = new x_2.a_2();
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            n_2 jar = new CookieJarBridge(cookieManager, this);
            okhttpBuilder.b(jar);
            x_2 client = okhttpBuilder.a();
            e_2 submit = client.u(reqBuilder.b());
            submit.a(new PageCallback(this, activity, ep));
        } catch (MalformedURLException e) {
            AppHelper.error("MalformedURLException　" + e.toString());
        } catch (Exception e) {
            AppHelper.error("Exception　" + e.toString());
        }
   }

    public class CookieJarBridge implements n_2 {
        JavaScriptInterface owner;
        public CookieJarBridge(CookieManager cookieManager, JavaScriptInterface jsInterface) {
            owner = jsInterface;
        }

        @Override
        public void a(u_2 httpUrl, List<m> list) {
            if (httpUrl != null && list != null) {
                    MainActivity activity = (MainActivity) owner.context;
                    HashMap<String, String> cookies = activity.webClient.cookies;
                    if (cookies == null) {
                        cookies = new HashMap<>();
                    }
                    for (m cookie : list) {
                        cookies.put(cookie.i(), cookie.n());
                        activity.cookieManager.setCookie(AppHelper.baseUrl(), cookie.i() + "=" + cookie.n() + ";");
                    }
                    activity.webClient.cookies = cookies;
            }
        }

        @Override
        public List<m> b(u_2 httpUrl) {
            List<m> cookieList = new ArrayList<>();
            return cookieList;
        }
    }
}
