package info.zenberex.fwe.buradomi;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import common.AppHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameWebViewClient extends WebViewClient {

  /**
   * Headers sent with every reload and copied onto the connections opened in
   * shouldInterceptRequest. It gains X-Open-Social-Id once the ID is received, and it gains the
   * request headers of each pseudo-redirect.
   */
  public HashMap<String, String> extraHeaders = new HashMap<>();

  // 呼び出し元のMainActivity
  public Context context = null;

  // 受け取ったOpen Social ID
  public String socialId = null;

  /**
   * Maps cookie name to value, filled from Set-Cookie headers. Connections do not send this map;
   * they take MainActivity.buildCookieHeader instead.
   */
  public HashMap<String, String> cookies = new HashMap<>();

  // コンストラクタ
  public GameWebViewClient(WebView view) {
  }

  /**
   * Set by shouldOverrideUrlLoading and read in shouldInterceptRequest, which WebView calls off
   * the UI thread. It is volatile so that thread sees the latest write.
   */
  private volatile boolean redirecting = false;

  /**
   * Decides whether a URL drives the loading indicator. After URL-decoding, a URL outside the base
   * URL is rejected. A .js request under /game/, /tapjoy/ or /admob/ is accepted when it is not a
   * page event. Otherwise assets/ paths and .png, .jpg, .js and .css files are rejected. For
   * example, a page event for the base URL plus /game/top returns true, while the base URL plus
   * /img/a.png returns false. A null base URL skips the domain check.
   */
  boolean shouldShowLoading(String url, boolean isPageEvent) {
    // 閲覧判定
    String topUrl = AppHelper.getBaseUrl();
    try {
      // Decoding first lets percent-encoded paths match the checks below. If decoding throws, url
      // keeps its raw value.
      url = URLDecoder.decode(url, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    if (url.contains("/game/top")) {
      // トップページ表示をログ出力
      AppHelper.log("top page");
    }
    if (topUrl != null && !url.contains(topUrl)) {
      // FWE URLでないため対象外
      return false;
    }
    // This test runs before the extension filters so these scripts count even though they end in
    // .js.
    if (!isPageEvent && url.endsWith(".js") &&
        (url.contains("/game/") || url.contains("/tapjoy/") || url.contains("/admob/")))
      return true;
    if (url.contains("assets/")) {
      return false;
    }
    return !url.endsWith(".png") && !url.endsWith(".jpg") && !url.endsWith(".js") && !url.endsWith(".css");
  }

  // レスポンスヘッダー処理
  public void handleResponseHeaders(Map<String, List<String>> headers) {

    // Applies one response header map in two steps: first every Set-Cookie value, then a one-time
    // capture of the Open Social ID.
    AppHelper.log(headers.toString());
    if (headers.containsKey("Set-Cookie")) {
      // Cookie保存/更新
      MainActivity myActivity = (MainActivity) context;
      List<String> values = headers.get("Set-Cookie");
      // The map is recreated only if something has set the public field to null.
      if (values != null && cookies == null) {
        cookies = new HashMap<>();
      }
      for (String value : values) {
        // Each Set-Cookie value must contain "="; only the text between the first and second "="
        // is stored in cookies, an empty value as empty.
        String[] keyAndValue = value.split("=", -1);
        AppHelper.log("CookieUpdate:" + keyAndValue[0]);
        cookies.put(keyAndValue[0], keyAndValue[1]);
        // 上書き
        CookieManager cookieManger = myActivity.cookieManager;
        if (cookieManger != null) {
          cookieManger.setCookie(AppHelper.getBaseUrl(), value);
        } else {
          AppHelper.log("Cookie : notUpdate");
        }
      }
      // One flush after the loop writes all the updated cookies to persistent storage.
      CookieManager cookieManger = myActivity.cookieManager;
      if (cookieManger != null) {
        cookieManger.flush();
      }
    }

    // Open Social ID判定
    if (socialId == null && headers.containsKey("X-Open-Social-Id")) {
      // Open Social ID更新
      socialId = headers.get("X-Open-Social-Id").get(0);

      // The ID is captured only once: it is saved in user_pref, added to extraHeaders so later
      // requests carry it, passed to MainActivity and set as a cookie. Later headers with a
      // different ID are ignored. MainActivity.cookieManager must already be set when this branch
      // runs.
      SharedPreferences pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();
      editor.putString("X-Open-Social-Id", socialId);
      editor.apply();

      // Open Social IDが取得されたので保持
      extraHeaders.put("X-Open-Social-Id", socialId);

      MainActivity myActivity = (MainActivity) context;
      myActivity.openSocialId = socialId;
      myActivity.onTapjoyConnected();
      myActivity.updateOpenSocialId(socialId);

      CookieManager cookieManger = myActivity.cookieManager;
      cookieManger.setCookie(AppHelper.getBaseUrl(), "X-Open-Social-Id=" + socialId);
      cookieManger.flush();
    }
  }

  /**
   * Hides the indicator when a tracked page finishes. select_region pages are left as they are.
   */
  @Override
  public void onPageFinished(WebView view, String url) {
    // ページ遷移完了
    if (!url.contains("select_region") && shouldShowLoading(url, true)) {
      MainActivity myActivity = (MainActivity) context;
      myActivity.showLoading(false);
    }
    super.onPageFinished(view, url);
  }

  /**
   * Shows the indicator for tracked pages. onPageFinished hides it again behind the same
   * shouldShowLoading test.
   */
  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    // ページ遷移 開始
    if (shouldShowLoading(url, true)) {
      MainActivity myActivity = (MainActivity) context;
      myActivity.showLoading(true);
    }
    super.onPageStarted(view, url, favicon);
  }

  /**
   * Raises a non-cancelable dialog on load errors, including subresource failures, which WebView
   * also reports here. URLs handled by shouldOverrideUrlLoading are skipped. Title loads the top
   * page, and Retry reloads the failed URL with extraHeaders.
   */
  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    // 通信エラー
    String url = request.getUrl().toString();
    if (url.contains("app-api://") || url.contains("external-url://") || url.startsWith("mailto:")) {
      //アプリ連携はエラーの取得対象外
      return;
    }
    MainActivity myActivity = (MainActivity) context;
    myActivity.showLoading(false);

    // タイトル取得
    int errTitle = myActivity.getResources().getIdentifier("Transmission_error", "string",
        myActivity.getPackageName());
    // These string IDs are found by name at runtime. getIdentifier returns 0 for a missing name,
    // and getString(0) then throws.
    int errText = myActivity.getResources().getIdentifier("Transmission_error_text", "string",
        myActivity.getPackageName());
    int titleButton = myActivity.getResources().getIdentifier("Title", "string",
        myActivity.getPackageName());
    int retryButton = myActivity.getResources().getIdentifier("Retry", "string",
        myActivity.getPackageName());

    // エラー表示
    new AlertDialog.Builder(context)
        .setTitle(myActivity.getResources().getString(errTitle))
        .setMessage(myActivity.getResources().getString(errText))
        .setCancelable(false)
        .setPositiveButton(myActivity.getResources().getString(titleButton), new DialogInterface.OnClickListener() {
          // トップ画面へ
          @Override
          public void onClick(DialogInterface dialog, int which) {
            myActivity.loadTopPage();
          }
        }).setNegativeButton(myActivity.getResources().getString(retryButton), new DialogInterface.OnClickListener() {
      // リトライ
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // 失敗したURLを再表示
        myActivity.webView.loadUrl(url, extraHeaders);
      }
    }).show();

    super.onReceivedError(view, request, error);
  }

  /**
   * Returning null leaves the load to WebView. Only requests that pass shouldShowLoading in
   * non-page mode reach the domain checks below.
   */
  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

    String url = request.getUrl().toString();
    if(url != null) {
      // 閲覧判定
      if(shouldShowLoading(url, false)) {
        if (url.contains("app-api://")) {
          // アプリ連携時は対象外
          redirecting = false;
          return null;
        }
        // POST処理はOS標準で処理
        if (request.getMethod().equals("POST")) {
          return null;
        }

        // Requests to other hosts return null here without clearing redirecting.
        if (url.contains("app.game.example/")) {
          MainActivity myActivity = (MainActivity) context;
          WebResourceResponse response = null;
          try {
            // ファイル取得時の情報構築
            if(AppHelper.getBaseUrl() != null && !url.contains(AppHelper.getBaseUrl())){
              final URL connectTest = new URL(AppHelper.getBaseUrl());
              final HttpURLConnection con = (HttpURLConnection) connectTest.openConnection();
              handleResponseHeaders(con.getHeaderFields());
              redirecting = false;
              return null;
            }
            // contentType取得用
            final URL connectTest = new URL(url);

            // Open Social ID取得済みならOS標準で処理
            if (!request.getMethod().equals("POST") && socialId != null) {
              final Map<String, String> headers = request.getRequestHeaders();
              AppHelper.log("fuga" + headers.toString());
              // 疑似リダイレクト
              if (redirecting && !url.endsWith(".js") && !url.endsWith(".css") &&
                  (url.contains("/game/") || url.contains("/tapjoy/") || url.contains("/admob/"))) {

                // With redirecting set, a game, tapjoy or admob URL that is not .js or .css is
                // reloaded with this request's headers merged into extraHeaders. loadUrl must run
                // on the UI thread, hence the post. The flag is cleared when the Runnable runs.
                myActivity.webView.post(new Runnable() {
                  @Override
                  public void run() {
                    redirecting = false;
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                      extraHeaders.put(entry.getKey(), entry.getValue());
                    }
                    AppHelper.log("mu" + extraHeaders.toString());
                    myActivity.webView.loadUrl(url, extraHeaders);
                  }
                });
              }
              return null;
            }

            // ContentType&ファイル取得用
            final HttpURLConnection con = (HttpURLConnection) connectTest.openConnection();
            con.setDoOutput(request.getMethod().equals("POST"));
            String cookie = myActivity.buildCookieHeader();
            con.addRequestProperty("Cookie", cookie);
            AppHelper.log("CookieManager: " + (CookieManager.getInstance().getCookie(url) != null ? "set" : "none"));

            // 追加ヘッダ の設定
            for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
              con.addRequestProperty(entry.getKey(), entry.getValue());
            }

            if (request.getMethod().equals("POST")) {
              con.setRequestMethod("POST");
              con.setDoInput(true);
            }

            // getContentType sends the request, so all request properties and the method must be
            // set before this line.
            AppHelper.log("ContentType:" + con.getContentType());
            // cookie更新などのレスポンスヘッダ処理
            handleResponseHeaders(con.getHeaderFields());

            // "text/html; charset=UTF-8" gives "text/html"; a response without Content-Type gives "".
            String[] contentType = (con.getContentType() != null ? con.getContentType() : "").split(";", 0);

            // This call is ignored because getContentType above has already connected.
            con.connect();
            if (request.getMethod().equals("POST")) {
              // POST処理対応
              InputStream postData = con.getInputStream();
              response = new WebResourceResponse(contentType[0], con.getContentEncoding(), con.getResponseCode(), con.getResponseMessage(), extraHeaders, postData);
              redirecting = false;
              return response;
            } else {
              con.disconnect();
              final Map<String, String> headers = request.getRequestHeaders();

              AppHelper.log("fuga" + headers.toString());
              // 疑似リダイレクト
              if (redirecting && !url.endsWith(".js") && !url.endsWith(".css") &&
                  (url.contains("/game/") || url.contains("/tapjoy/") || url.contains("/admob/"))) {

                myActivity.webView.post(new Runnable() {
                  @Override
                  public void run() {
                    redirecting = false;
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                      extraHeaders.put(entry.getKey(), entry.getValue());
                    }
                    AppHelper.log("mu" + extraHeaders.toString());
                    myActivity.webView.loadUrl(url, extraHeaders);
                  }
                });
              }
              return null;
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
          // On an IOException the load falls back to WebView, since response is still null here.
          redirecting = false;
          return response;
        }
        // 対象ドメイン以外はOS標準で処理
        return null;
      }
    }
    redirecting = false;
    return null;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // リクエストのURLを取得
    String url = request.getUrl().toString();

    MainActivity myActivity = (MainActivity) context;
    AppHelper.log("shouldOverrideUrlLoading: " + url);

    // Reset on every navigation; only a tapjoy check message sets it again, inside the posted
    // Runnable.
    myActivity.lastMessage = "";

    if (url.contains("app-api://")) {
      //アプリ特有のメッセージ？であった場合
      //以下、受け取ったmessage毎に処理

      // アプリ特有の接頭辞取り除き
      try {
        url = URLDecoder.decode(url, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      String[] messages = url.substring(10).split(",", 0);
      AppHelper.log("アプリ連携： " + url.substring(10));

      // The switch runs later on mainHandler, after this method has returned. Only eventLog and
      // bgm check the field count; the other cases expect their fields to be present.
      // server_select has no case here and only sets the return value below. It returns true
      // (cancel) when a second field other than list follows. It returns false when server_select
      // is alone or followed by list.
      myActivity.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          switch (messages[0]) {
            case "payment":
              //課金イベント発生
              if (messages[1].equals("setPrice")) {
                //リスト取得
                myActivity.fetchProductList();
              } else {
                //一旦ページを戻る
                if (myActivity.webView.canGoBack()) {
                  myActivity.webView.goBackOrForward(-1);
                }
                myActivity.startPurchase(messages[1], messages[2]);
              }
              break;

            case "tapjoy":
              if (messages[1].equals("check")) {
                //広告表示判定待ち
                myActivity.lastMessage = messages[2];
                myActivity.showTapjoyAd(messages[2]);
              } else if (messages[1].equals("show")) {
                if (messages.length > 3) {
                  //ボイスファイル指定あり
                  myActivity.voiceFile = messages[3];
                } else {
                  myActivity.voiceFile = "0";
                }

                //広告表示に対する返答処理待ち
                myActivity.handleJsMessage(messages[2]);
              }
              break;

            case "eventLog":
              // eventLog needs a name, a key and a value. For example,
              // eventLog,tutorial_finish,step,5 logs tutorial_finish with step=5 and then requests
              // a review.
              if (messages.length >= 4) {
                Map<String, Object> logData = new HashMap<>();
                logData.put(messages[2], messages[3]);

                AppHelper.logEvent(myActivity.getApplicationContext(), messages[1], logData);

                if (messages[1].equals("tutorial_finish")) {
                  myActivity.requestReview();
                }
              }
              break;

            case "bgm":
              if (messages.length > 1) {
                if (messages[1].equals("getVolume")) {
                  //volumeUpdate
                  myActivity.updateBgmVolume();
                } else if (messages[1].equals("setVolume")) {
                  // A non-numeric third field makes parseFloat throw NumberFormatException.
                  myActivity.setSystemVolume(Float.parseFloat(messages[2]));
                } else {
                  //voiceAction
                  String params = null;
                  if (messages.length > 2) {
                    // mute,unmuteでパラメータなし時が存在
                    params = messages[2];
                  }
                  myActivity.playVoice(messages[1], params);
                }
              }
              break;

            case "voice":
              //voiceAction
              String params = null;
              if (messages.length > 2) {
                //mute,unmuteでパラメータなし時が存在
                params = messages[2];
              }
              myActivity.playVoice(messages[1], params);
              break;

            default:
              break;
          }
        }
      });

      //ページ遷移を許可しないで終了する
      if (messages[0].equals("server_select")) {
        // server_selectでアプリ連携メッセージを1つだけが送られていたら、選択へ戻る
        return ((messages.length != 1) && (!messages[1].equals("list")));
      }

      // Every other app-api message cancels the load and arms the pseudo-redirect in
      // shouldInterceptRequest.
      redirecting = true;
      return true;
    } else

    // 'mailto'の文字列を含んでいる場合、メール送信アプリを立ち上げてメール送信をさせる
    if (url.startsWith("mailto:")) {
      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
      try {
        myActivity.startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        // メールアプリがない場合は何もしない
        ex.printStackTrace();
      }
      // Returns true even when no mail app exists, so WebView never tries to load the mailto URL.
      return true;
    }
    else

    // 'external-url://'の文字列を含んでいる場合、Chromeを立ち上げて外部サイトのURLを表示させる
    if (url.contains("external-url://")) {
      url = url.substring(15);
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Chrome's main activity is named directly. If Chrome is missing, the catch opens the URL
        // with any handling app, and a missing handler there throws.
        intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myActivity.startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        // Chromeがない場合は既定のアプリで開く
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myActivity.startActivity(intent);
      }
      redirecting = true;
      return true;
    }

    // Ordinary links load in the WebView with redirecting armed for shouldInterceptRequest.
    redirecting = true;
    return false;
  }
}
