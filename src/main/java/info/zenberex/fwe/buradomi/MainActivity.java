/*
 * Runs a WebView game client and connects it to Play Billing, local sound playback, the in-app
 * review flow and a few direct HTTP calls to the game server. initApp sets up the shared request
 * headers, cookies, the JavaScript bridge and the saved user agent, then loads the top page. A
 * purchase runs through startPurchase, launchPurchaseFlow and onPurchasesUpdated. It then passes
 * to handlePurchase and sendPaymentCallback, which report the token to the server and consume the
 * purchase. SharedPreferences holds the pending-purchase backup, the user agent and the social ID
 * between these steps. Work done in network and billing callbacks reaches the UI through
 * mainHandler.
 */
package info.zenberex.fwe.buradomi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import common.AppHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the billing listener in startBillingConnection, so results of launchBillingFlow
 * arrive in onPurchasesUpdated.
 */
public class MainActivity extends Activity implements PurchasesUpdatedListener{
	/**
	 * Its extraHeaders, socialId and cookies fields are read and written here; buildCookieHeader
	 * reads cookies from it to copy the WebView session into OkHttp requests.
	 */
	public GameWebViewClient webClient;
	private LoadingView loadingView;
	public WebView webView = null;
	private BillingClient billingClient;

	private SharedPreferences prefs;
	/**
	 * One map passed to the web client, both JavaScriptInterface instances and the sound
	 * downloader, and sent on every page load and API call made here.
	 */
	private HashMap<String, String> requestHeaders;
	CookieManager cookieManager;
	ReviewManager reviewManager;
	private FirebaseAnalytics analytics;

	String openSocialId = "";
	/**
	 * Set by startPurchase together with productId; savePurchaseBackup copies it into the backup
	 * that sendPaymentCallback later sends to the server.
	 */
	String paymentId;
	String productId;
	/**
	 * Filled from the server's product list in fetchProductList, keyed by store product ID; each
	 * value becomes the first argument of the page's setPrice call.
	 */
	HashMap<String, String> productPrices;
	private HttpURLConnection connection = null;
	/**
	 * Static so anonymous billing callbacks can pass the activity to launchBillingFlow; assigned
	 * in onCreate.
	 */
	static Activity instance;

	MediaPlayer bgmPlayer;
	String bgmName = "";
	/**
	 * True only when pauseMedia paused a track that was playing, so resumeMedia never restarts a
	 * track that had already finished.
	 */
	boolean bgmPaused;
	MediaPlayer voicePlayer;
	String voiceFile;
	/**
	 * Name of the last started voice file; playVoice ignores a repeated play of this name until
	 * stopVoice clears it.
	 */
	String voiceFileName = "";
	boolean voicePaused;

	String lastMessage = "";
	String lastCommand = "";
	boolean ready = false;

	/**
	 * Built with no looper argument while the activity is created on the main thread, so posted
	 * Runnables run on the UI thread, where WebView and loadingView must be touched.
	 */
	final Handler mainHandler = new Handler();

	/**
	 * Returns 0 if the package lookup fails; the result is sent as the X-APPLICATION-VERSION
	 * header.
	 */
	public static int getVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		int versionCode = 0;
		try {
			versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			AppHelper.logError(e.toString());
		}
		return versionCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// スプラッシュ画面
		try {
			// Blocks the calling thread for 1.5 seconds before the app theme and layout are
			// applied; an interrupt only cuts the wait short.
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			// TODO 自動生成された catch ブロック
		} // スプラッシュ画面とり
		// Applied before setContentView so the layout inflates with AppTheme instead of the launch
		// theme.
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_main);

		// 初期化分離
		initApp();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// webView is null until initApp has found it, so the guard covers a destroy that happens
		// before setup; both media players are released afterwards.
		if (webView != null) {
			webView.destroy();
		}
		// BGM再生終了
		stopBgm();
		stopVoice();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused first, then any playing BGM or voice is paused and flagged for
		// resumeMedia.
		if (webView != null) {
			webView.onPause();
		}
		// BGM再生中なら一時停止
		pauseMedia();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
		// BGM再生中なら再生再開
		resumeMedia();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppHelper.onAppStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Verifies one purchase with the server. It reads the backup written by savePurchaseBackup,
	 * checks that the product matches, and posts the purchase token and the backed-up paymentId as
	 * a form. On an HTTP success it consumes the purchase, queries the price again, clears the
	 * backup and opens the buy-finish page. On an HTTP error it returns to the top page and keeps
	 * the backup. A network failure is only logged.
	 */
	private void sendPaymentCallback(Purchase purchase) {

		String url = AppHelper.getBaseUrl() + "game/shop/callback";

		// 購入情報のバックアップの呼び出
		Gson gson = new Gson();
		// For purchases replayed at billing startup, this holds whatever purchase was last backed
		// up, since nothing else writes the key.
		String json = prefs.getString("PAYMENT_BACKUP",null);
		Map<String, String> savePurchaseData = gson.fromJson(json, Map.class);

		// Only the first product of the purchase is compared; on a mismatch nothing is sent and
		// the purchase is left unconsumed.
		if(!purchase.getProducts().get(0).equals(savePurchaseData.get("productId"))) {
			AppHelper.logError("PaymentServerCheckError: purchase.getSku() = " + purchase.getProducts().get(0) + " ,savePurchaseData.get(\"productId\") =" + savePurchaseData.get("productId"));
			return;
		}

		String data = "receipt=" + purchase.getPurchaseToken() + "&paymentId=" + savePurchaseData.get("paymentId") + "&status=2";
		try {
			URL reqUrl = new URL(url);

			Request.Builder builder = new Request.Builder();
			builder.url(url);
			// removeHeader before addHeader keeps exactly one value per header name in the
			// builder.
			for (String header : requestHeaders.keySet()) {
				builder.removeHeader(header);
				builder.addHeader(header, requestHeaders.get(header));
			}
			// Cookies captured by the web client are replayed so the server sees the same session
			// as the WebView.
			builder.addHeader("Cookie", buildCookieHeader());

			// The user agent saved in initApp makes this request identify itself like the WebView.
			builder.addHeader("User-Agent", prefs.getString("USER-AGENT", null));

			builder.post(RequestBody.create(data, MediaType.get("application/x-www-form-urlencoded")));

			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
			new java.net.CookieManager().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
			// enqueue runs the callbacks on OkHttp's worker thread, which is why all UI work below
			// is posted to mainHandler.
			clientBuilder.build().newCall(builder.build()).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					AppHelper.logError("Exception　" + e.toString());
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// レスポンス返答
					if (response.isSuccessful()) {
						// --- 成功 ---

						// 消費意思を表明しないといけない
						if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED || purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
							// Both PURCHASED and PENDING tokens are consumed once the server
							// accepts the receipt.
							consumePurchase(purchase.getPurchaseToken());
						}

						// 価格の再取得
						try {
							List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
							skuList.add(QueryProductDetailsParams.Product.newBuilder()
									.setProductId(productId)
									.setProductType(BillingClient.ProductType.INAPP)
									.build());

							QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
									.setProductList(skuList).build();

							billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
								@Override
								public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
									if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
										// Price is in micro-units; for example 1,230,000 micros
										// splits below into integer 1 and remainder 230000.
										long price = skuDetailsList.get(0).getOneTimePurchaseOfferDetails().getPriceAmountMicros();
										// マイクロ単位の価格を整数部と端数に分ける
										long integer = price / 1000000;
										long remainder = price % 1000000;
									} else {
										AppHelper.logInfo("SkuDetailsが取得失敗" + " :" + billingResult.getDebugMessage());
									}
								}
							});
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// バックアップデータの削除
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								Gson gson = new Gson();
								// Gson returns null for a null string, so when no backup exists
								// nothing is removed and the page load still happens.
								Map<String, String> hashMap = gson.fromJson(prefs.getString("PAYMENT_BACKUP",null), Map.class);
								if (hashMap != null) {
									// データ削除
									SharedPreferences.Editor editor = prefs.edit();
									editor.remove("PAYMENT_BACKUP");
									editor.apply();
								}

								String url = AppHelper.getBaseUrl() + "game/shop/buyfinish";
								webView.loadUrl(url,requestHeaders);
							}
						});

					} else {
						AppHelper.logError("レシート認証エラー: " + response.message().toString());
						// A rejected receipt returns the user to the top page; the backup stays in
						// prefs.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// error
								loadTopPage();
							}
						});
					}
				}
			});
		} catch (MalformedURLException e) {
			AppHelper.logError("MalformedURLException　" + e.toString());
		} catch (Exception e) {
			AppHelper.logError("Exception　" + e.toString());
		}
	}

	/**
	 * Consumes asynchronously through the shared billingClient; the listener only reads the
	 * response code.
	 */
	public void consumePurchase(String purchaseToken) {
		ConsumeParams cp = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String outToken) {
				billingResult.getResponseCode();
			}
		};
		billingClient.consumeAsync(cp, listener);
	}

	/**
	 * PURCHASED and PENDING both go to the server callback; any other state is only logged.
	 */
	void handlePurchase(Purchase purchase) {
		AppHelper.logInfo("purchase:" + purchase.getPurchaseState());
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			// 確定
			sendPaymentCallback(purchase);
		} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
			// 購入決済待ち
			sendPaymentCallback(purchase);
		}
	}

	/**
	 * The null check makes setup happen once. When setup succeeds, every owned in-app purchase is
	 * fed back through handlePurchase, so purchases not consumed in an earlier session are
	 * verified again.
	 */
	void startBillingConnection(){
		if(billingClient == null) {
			billingClient = BillingClient.newBuilder(this)
					.setListener(this)
					.enablePendingPurchases()
					.build();
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						// The BillingClient is ready. You can query purchases here.

						QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
						params.setProductType(BillingClient.ProductType.INAPP);

						billingClient.queryPurchasesAsync(params.build(), new PurchasesResponseListener() {
									@Override
									public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
										for (Purchase purchase : purchases) {
											handlePurchase(purchase);
										}
									}
						});

					}
				}

				@Override
				public void onBillingServiceDisconnected() {}
			});
		}
	}

	/**
	 * Builds a new bridge with the shared headers and registers it under the same name "android"
	 * used in initApp; posting to the WebView runs the registration on its thread.
	 */
	public void onTapjoyConnected() {
		AppHelper.logInfo("Tapjoy SDK connected");

		JavaScriptInterface jsi = new JavaScriptInterface(this, webView,requestHeaders);
		webView.post(new Runnable(){
			@Override
			public void run() {
				webView.addJavascriptInterface(jsi, "android");
			}
		});
	}

	/**
	 * Depends on productId having been set by startPurchase; only the first returned
	 * ProductDetails is used to launch the purchase screen.
	 */
	protected void launchPurchaseFlow() {
		// 商品情報の取得
		List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
		skuList.add(QueryProductDetailsParams.Product.newBuilder()
				.setProductId(productId)
				.setProductType(BillingClient.ProductType.INAPP)
				.build());

		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
				.setProductList(skuList).build();

		billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
					AppHelper.logInfo("SkuDetailsが取得できた");
					BillingFlowParams.ProductDetailsParams flowParams = BillingFlowParams.ProductDetailsParams.newBuilder()
							.setProductDetails(skuDetailsList.get(0))
							.build();

					List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
					list.add(flowParams);
					BillingFlowParams request = BillingFlowParams.newBuilder().setProductDetailsParamsList(list).build();
					// The static instance is passed as the Activity because this runs inside an
					// anonymous listener.
					billingClient.launchBillingFlow(instance, request);
				} else {
					AppHelper.logInfo("SkuDetailsが取得失敗" + " :" + billingResult.getResponseCode() + ":" + billingResult.getDebugMessage());
				}
			}
		});
	}
	/**
	 * Creates a new ReviewManager on each call and requests review info asynchronously;
	 * onReviewFlowReady launches the review sheet only when that request succeeds.
	 */
	public void requestReview() {

		reviewManager = ReviewManagerFactory.create(this);
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		request.addOnCompleteListener(task -> onReviewFlowReady(task));
	}
	private void onReviewFlowReady(Task<ReviewInfo> task) {
		if(task.isSuccessful()) {
			ReviewInfo reviewInfo = task.getResult();
			Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
			flow.addOnCompleteListener(task2 -> onReviewFlowDone(task2));
		}
	}
	private static void onReviewFlowDone(Task task) {
	}

	/**
	 * The backup is written before handlePurchase because sendPaymentCallback reads it right away
	 * to match the product. Non-OK results, including cancellations, lead to no action.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				savePurchaseBackup(purchase);
				handlePurchase(purchase);
			}
		} else {
			billingResult.getResponseCode();
		}
	}

	/**
	 * Overwrites any earlier backup with the current paymentId field and the purchase's first
	 * product ID, and returns the map that was stored.
	 */
	private Map<String,String> savePurchaseBackup(Purchase purchase) {

		Map<String, String> hashMap = new HashMap<>();
		hashMap.put("paymentId", paymentId);
		hashMap.put("productId", purchase.getProducts().get(0));

		// 保存 JSON
		Gson gson = new Gson();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PAYMENT_BACKUP", gson.toJson(hashMap));
		editor.apply();

		return hashMap;
	}

	/**
	 * Only the name "CurrencyShop" does anything. It evaluates the page function named adName plus
	 * "Show" on the UI thread and logs the value the function returns.
	 */
	public void showTapjoyAd(String adName){
		if(adName.equals("CurrencyShop")){
			String funcName = adName + "Show";
			final String statement = "javascript:tapjoy."+ funcName + "();";
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.evaluateJavascript(statement, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							AppHelper.logInfo("return:" + value);
						}
					});
				}
			});
			AppHelper.logInfo("adButton show");
		}
	}

	/**
	 * Puts the new ID into the shared header map and hands the map to the web client again, so
	 * later loads carry the header.
	 */
	void updateOpenSocialId(String id){
		webClient.socialId = openSocialId;
		requestHeaders.put("X-Open-Social-Id", id);
		webClient.extraHeaders = requestHeaders;
	}

	/**
	 * Sends the music stream's level as a fraction of its maximum, e.g. 7 of 15 gives 0.46666666,
	 * to the page's bgmFnc.volume through a javascript: URL.
	 */
	public void updateBgmVolume(){
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		float systemVolume = ((float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/(float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		String url = "javascript:bgmFnc.volume("+ systemVolume + ")";
		webView.loadUrl(url, null);
	}

	/**
	 * Stop, reset and release are followed by nulling the field, so the null checks in pauseMedia
	 * and resumeMedia skip a released player.
	 */
	private void stopBgm(){
		if(bgmPlayer != null){
			bgmPlayer.stop();
			bgmPlayer.reset();
			bgmPlayer.release();
			bgmPlayer = null;
			bgmName = "";
			bgmPaused = false;
		}
	}

	/**
	 * Pause flags are set only for a player that was actually playing.
	 */
	private void pauseMedia(){
		if(bgmPlayer != null && bgmPlayer.isPlaying()) {
			bgmPlayer.pause();
			bgmPaused = true;
		}
		if(voicePlayer != null && voicePlayer.isPlaying()) {
			voicePlayer.pause();
			voicePaused = true;
		}
	}

	private void resumeMedia(){
		if(bgmPlayer != null && bgmPaused) {
			bgmPlayer.start();
			bgmPaused = false;
		}
		if(voicePlayer != null && voicePaused) {
			voicePlayer.start();
			voicePaused = false;
		}
	}

	/**
	 * Clearing voiceFileName lets the same file be played again after a stop.
	 */
	private void stopVoice(){
		if(voicePlayer != null){
			voicePlayer.stop();
			voicePlayer.reset();
			voicePlayer.release();
			voicePlayer = null;
			voiceFileName = "";
			voicePaused = false;
		}
	}

	/**
	 * Shows the loading view, then on a new thread builds a request for the server's product list
	 * and enqueues it. The response is parsed into productPrices. Store details are queried for
	 * those IDs, and each price is pushed to the page with setPrice. Every branch of onResponse
	 * posts showLoading(false) to hide the view again.
	 */
	public void fetchProductList() {
		showLoading(true);
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(AppHelper.getBaseUrl() + "game/manageapi/productlist");

					Request.Builder builder = new Request.Builder();
					builder.url(url);
					for (String header : requestHeaders.keySet()) {
						builder.removeHeader(header);
						builder.addHeader(header, requestHeaders.get(header));
					}
					builder.addHeader("User-Agent", prefs.getString("USER-AGENT", null));

					OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
					new java.net.CookieManager().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
					clientBuilder.build().newCall(builder.build()).enqueue(new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							AppHelper.logError("Exception　" + e.toString());
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							// readStream returns an empty string on a read error, which falls into
							// the empty-body branch below.
							InputStream stream = response.body().byteStream();
							String productList = readStream(stream);
							if (productList.length() > 0) {
								AppHelper.logInfo("FileList: " + productList);
								// Cleared before parsing so that a parse error leaves it null and
								// takes the else branch.
								productPrices = null;
								try {
									// TypeToken keeps the generic HashMap<String, String> type so
									// Gson builds string values rather than a raw map.
									Type productType = new TypeToken<HashMap<String, String>>(){}.getType();
									Gson gson = new Gson();
									productPrices = gson.fromJson(productList, productType);
								} catch (JsonSyntaxException e) {
									AppHelper.logInfo("Json Convert Error: JsonSyntaxException");
								} catch(JsonParseException e) {
									AppHelper.logInfo("Json Convert Error: JsonParseException");
								}

								if (productPrices != null) {
									// 商品情報の取得
									List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
									for (String key : productPrices.keySet()) {
										skuList.add(QueryProductDetailsParams.Product.newBuilder()
												.setProductId(key)
												.setProductType(BillingClient.ProductType.INAPP)
												.build());
									}

									QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
											.setProductList(skuList).build();

									billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
										@Override
										public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {

											if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
												AppHelper.logInfo("ストアアイテムの取得成功");
												for (ProductDetails skuDetails : skuDetailsList) {
													// SKU
													final String sku = skuDetails.getProductId();
													// 価格
													final String price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
													// 通信処理後メインスレッド
													mainHandler.post(new Runnable() {
														@Override
														public void run() {
															// For example, with productPrices {"p1":"300"} and a
															// formatted price "$2.99" this runs
															// setPrice(300,'$2.99'). The server value is
															// inserted unquoted, while the store price is
															// quoted.
															webView.evaluateJavascript("javascript:setPrice(" + productPrices.get(sku) + ",'" + price + "');", null);
														}
													});
												}
												// Posted after all setPrice Runnables; the handler
												// runs them in order, so the loading view hides only
												// after the prices are set.
												mainHandler.post(new Runnable() {
													@Override
													public void run() {
														showLoading(false);
													}
												});
											} else {
												AppHelper.logInfo("SkuDetailsが取得失敗" + " :" + billingResult.getDebugMessage());
												mainHandler.post(new Runnable() {
													@Override
													public void run() {
														showLoading(false);
													}
												});
											}
										}
									});
								} else {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											showLoading(false);
										}
									});
								}
							} else {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showLoading(false);
									}
								});
							}
						}
					});

				} catch (IOException e) {
					e.printStackTrace();    // エラー処理
				}

			}
		}).start();
	}

	/**
	 * Joins the web client's cookies as name=value pairs, each followed by a semicolon, in map
	 * iteration order: {a=1, b=2} gives "a=1;b=2;", and an empty map gives "".
	 */
	public String buildCookieHeader(){

		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> me : webClient.cookies.entrySet()) {
			builder.append(me.getKey() + "=" + me.getValue() + ";");
		}
		AppHelper.logInfo("Cookie読出 : " + webClient.cookies.keySet());
		return builder.toString();
	}

	/**
	 * On first use it finds the view and installs a touch listener that consumes every event,
	 * blocking taps on the WebView underneath. Each call hides the view and reloads the animation
	 * drawable. The view is started and shown only for show with a stopped animation, and stopped
	 * and hidden only for hide with a running one.
	 */
	public void showLoading(boolean show){
		// ローディング画面
		if(loadingView == null) {
			loadingView = findViewById(R.id.loadingView);
			loadingView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}


		loadingView.setVisibility(View.GONE);
		// The resource is looked up by name at runtime; getIdentifier returns 0 when no such
		// drawable exists.
		final int resID = getResources().getIdentifier("animation_loading", "drawable", getPackageName());
		loadingView.setImageResource(resID);
		AnimationDrawable frameAnimation = (AnimationDrawable) loadingView.getDrawable();
		boolean isRunning = frameAnimation.isRunning();

		// 表示する
		if (show && !isRunning) {
			frameAnimation.start();
			loadingView.setVisibility(View.VISIBLE);
		}
		// 表示しない
		else if (!show && isRunning) {
			frameAnimation.stop();
			loadingView.setVisibility(View.GONE);
		}
	}

	private void initLater(){
	}

	void startApp(){
		loadTopPage();
	}

	/**
	 * Runs the setup in order: helper, billing, prefs, headers, WebView settings, cookies, social
	 * ID, JS bridge and saved user agent. The top page is loaded last, so the first request
	 * already carries all headers and cookies.
	 */
	private void initApp(){
		AppHelper.initialize(this);
		startBillingConnection();
		prefs = getSharedPreferences("user_pref", Context.MODE_PRIVATE);

		requestHeaders = new HashMap<String, String>();
		requestHeaders.put("X-NOVEL-APPLICATION", "gl");
		requestHeaders.put("X-APPLICATION-VERSION", String.valueOf(getVersionCode(this)));
		requestHeaders.put("Access-Control-Allow-Origin", "*");

		webView = findViewById(R.id.mainWebView);
		webClient = new GameWebViewClient(webView);
		webClient.extraHeaders = requestHeaders;
		webClient.context = this;
		WebSettings settings = webView.getSettings();
		// Pages loaded from file URLs may not read other files or other origins.
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);

		// CookieManager用意
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.acceptCookie();
		// setAcceptThirdPartyCookies exists only from Lollipop on, hence the version check.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(webView, true);
			CookieManager.setAcceptFileSchemeCookies(true);
		}

		// Open Social IDが保存されていれば読み込み
		openSocialId = prefs.getString("X-Open-Social-Id",null);
		if(openSocialId != null) {
			requestHeaders.put("X-Open-Social-Id", openSocialId);
		}

		// Writes the cookie store to persistent storage now instead of waiting for the periodic
		// sync.
		cookieManager.flush();
		// WebViewClient適用
		webView.setWebViewClient(webClient);

		// キャッシュの生成
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// javascript実行
		webView.getSettings().setJavaScriptEnabled(true);
		// javascriptによる新しいwindowを許可する
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// localStrage使用許可
		webView.getSettings().setDomStorageEnabled(true);

		JavaScriptInterface jsi = new JavaScriptInterface(this, webView,requestHeaders);
		// Page scripts reach the bridge's exposed methods as window.android.
		webView.addJavascriptInterface(jsi, "android");

		// ローディング画面
		showLoading(false);

		// UserAgentを保存
		SharedPreferences.Editor editor = prefs.edit();
		// A separate WebView, shadowing the field, is created only to read the default user agent
		// string, which the OkHttp requests then reuse.
		WebView webView = new WebView(this);
		editor.putString("USER-AGENT",webView.getSettings().getUserAgentString());
		editor.apply();

		//Analyticsの初期化
		analytics = FirebaseAnalytics.getInstance(this);

		// Called last, so the first page load happens after the WebView is fully configured.
		startApp();
		initLater();

	}

	/**
	 * The null guard covers calls from network callbacks that may arrive before setup.
	 */
	public void loadTopPage() {

		if(webView != null) {
			String url = AppHelper.getBaseUrl() + "game/top/index";
			webView.loadUrl(url, requestHeaders);
		}
	}

	public void handleJsMessage(String message) {

	}

	/**
	 * Joins lines with the platform line separator after every line, including the last: two lines
	 * "a" and "b" become "a\nb\n" on Android. Returns "" on any error.
	 */
	public String readStream(InputStream stream) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

			StringBuilder builder = new StringBuilder();
			// src が終端に達するまで、builder に文字列を追記していく
			String line = reader.readLine();
			// 改行コードを取得
			String crlf = System.getProperty("line.separator");

			while (line != null) {
				builder.append(line);
				builder.append(crlf);
				line = reader.readLine();// 次の行を取得
			}

			// String型に戻す
			return builder.toString();

		} catch (IOException e) {
			AppHelper.logError("IOException　" + e.toString());
		} catch (Exception e) {
            AppHelper.logError("Exception　" + e.toString());
        }

		return "";
	}

	/**
	 * The IDs are stored in fields because the billing callbacks read them later; a second call
	 * before those callbacks overwrites them.
	 */
	public void startPurchase(String productId, String paymentId){
		AppHelper.logInfo( "購入処理スタート product_id: " + productId + " ,  payment_id: " + paymentId);

		// 保存
		this.productId = productId;
		this.paymentId = paymentId;

		launchPurchaseFlow();

	}

	/**
	 * Scales a 0..1 fraction to the music stream's steps, e.g. max 15 and 0.5 give Math.round(7.5)
	 * = 8. FLAG_SHOW_UI shows the system volume bar, and the new level is then pushed to the page.
	 */
	public void setSystemVolume(float volume) {
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int nextVolume = Math.round(streamMaxVolume * volume);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nextVolume, AudioManager.FLAG_SHOW_UI);
		updateBgmVolume();
	}

	// サウンド再生制御
	public void playVoice(String command, final String fileName){
		// 音声再生
		if(command.equals("play")) {

			// 連続して同じ音声を読み込まないようにする。
			if(voiceFileName.equals(fileName)) return;

			// 再生中の音声があれば停止させる
			stopVoice();

			// A null fileName gets past the same-file guard because equals(null) is false, so it
			// is caught here.
			if(fileName != null){
				try {
					// Reads from the app's private files directory; a missing file raises
					// FileNotFoundException, which starts the download branch.
					FileInputStream fis = openFileInput(fileName);
					voicePlayer = new MediaPlayer();
					voicePlayer.setDataSource(fis.getFD());
					fis.close();
					// Makes the hardware volume keys control the music stream while this activity
					// is in front.
					setVolumeControlStream(AudioManager.STREAM_MUSIC);
					voicePlayer.setLooping(false);
					// prepare is synchronous, so start can follow at once; a failure here lands in
					// the IOException branch.
					voicePlayer.prepare();
					voicePlayer.start();
					// Recorded only after playback starts, so a failed attempt does not block a
					// retry of the same name.
					voiceFileName = fileName;
					voicePaused = false;

					// 再生が終了したときを検出
					voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer mp){
							// 再生終了
							AppHelper.logInfo("再生終了");
						}
					});

				} catch (FileNotFoundException e) {
					// ダウンロードがまだの場合はダウンロード処理
					e.printStackTrace();
					voicePlayer = null;
					// Downloads with the shared headers from the base URL; on success the method
					// calls itself again, and the guard passes because voiceFileName was never set
					// to this name.
					SoundFileDownloader download = new SoundFileDownloader(this);
					SoundFileDownloader.DownloadCallback callback = new SoundFileDownloader.DownloadCallback() {
						@Override
						public void onFinished(Boolean result) {
							super.onFinished(result);
							AppHelper.logInfo("HTTPFileDownload : 非同期処理が終了しました。");

							if (result) {
								AppHelper.logInfo( "サウンド読み込み成功");

								File soundFile = getFileStreamPath(fileName);
								// The existence check keeps the retry from looping into another
								// download when the file is still missing.
								if(soundFile.exists()) {
									playVoice(command, fileName);
								}
							} else {
								AppHelper.logInfo( "サウンド読み込み失敗");
							}
						}
					};
					download.configure(callback, requestHeaders);
					download.execute(AppHelper.getBaseUrl());

				} catch (IOException e) {
					// Errors other than a missing file, such as a failed prepare, are only logged.
					AppHelper.logError("Voice再生エラー");
					e.printStackTrace();
				}
			} else {
				AppHelper.logError("エラー：ファイル名がない");
			}

		}else if(command.equals("stop")){
			// Stopping clears the voice name; commands other than "play" and "stop" are ignored.
			stopVoice();

		}
	}

}
