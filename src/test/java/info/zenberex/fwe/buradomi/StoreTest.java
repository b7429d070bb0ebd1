/*
 * Checks the payment messages against the billing client, which answers on the main looper.
 * setPrice puts each catalogue price into the page while the loading view shows. A purchase saves
 * a PAYMENT_BACKUP, sends the receipt to the shop callback, consumes the purchase and loads the
 * finish page. A start resends an owned purchase only when the saved backup names the same
 * product.
 */
package info.zenberex.fwe.buradomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StoreTest extends WithApp {

	static final String HEADERS = "{Access-Control-Allow-Origin=*, X-APPLICATION-VERSION=1, X-NOVEL-APPLICATION=gl, X-Open-Social-Id=social1}";

	@Test
	public void setPriceRunsForEachStoreProductWhileLoadingShows() throws Exception {
		app.launch();
		app.printed.clear();
		app.step("app-api://payment,setPrice");
		// The loading view comes first, one setPrice call follows per product with its formatted
		// price, and the view is hidden last.
		assertEquals("loading: visible", app.printed.get(0));
		assertTrue(app.printed.contains("js: setPrice(1,'¥120');"));
		assertTrue(app.printed.contains("js: setPrice(2,'¥610');"));
		assertEquals("loading: gone", app.printed.get(app.printed.size() - 1));

		app.server.products.clear();
		app.printed.clear();
		app.step("app-api://payment,setPrice");
		// With an empty catalogue only the loading view shows and hides.
		assertEquals("[loading: visible, loading: gone]", app.printed.toString());
	}

	@Test
	public void unpaidStoreBuysNothing() throws Exception {
		app.launch();
		app.step("http://app.game.example/game/shop/index");
		app.step("app-api://payment,gem_120,pay77");
		// With no buyOnNextFlow, the flow answers USER_CANCELED; the page goes back once, and no
		// backup is saved and no receipt sent.
		assertEquals(1, shadowOf(app.activity.webView).getGoBackInvocations());
		assertNull(app.find("pref: PAYMENT_BACKUP"));
		assertNull(app.server.last("game/shop/callback"));
	}

	@Test
	public void purchaseSendsReceiptConsumesAndLoadsBuyFinish() throws Exception {
		app.launch();
		BillingClient.buyOnNextFlow("token-1");
		app.printed.clear();
		app.step("app-api://payment,gem_120,pay77");
		assertTrue(app.printed.contains("pref: PAYMENT_BACKUP={\"productId\":\"gem_120\",\"paymentId\":\"pay77\"}"));
		RecordedRequest callback = app.server.last("game/shop/callback");
		// The receipt token and payment ID go in the form with status=2, followed by the consume,
		// the removed backup and the finish page.
		assertEquals("receipt=token-1&paymentId=pay77&status=2", callback.getBody().readUtf8());
		assertTrue(callback.getHeader("Cookie").contains("game_session=session1;"));
		assertEquals("social1", callback.getHeader("X-Open-Social-Id"));
		assertTrue(callback.getHeader("User-Agent").startsWith("Mozilla/5.0"));
		assertTrue(BillingClient.ownedPurchases().isEmpty());
		assertTrue(app.printed.contains("pref: PAYMENT_BACKUP removed"));
		assertEquals("loadUrl: http://app.game.example/game/shop/buyfinish " + HEADERS, app.find("loadUrl:"));
	}

	@Test
	public void refusedReceiptLoadsTopPage() throws Exception {
		app.launch();
		BillingClient.buyOnNextFlow("");
		app.printed.clear();
		app.step("app-api://payment,gem_120,pay77");
		// The test name has the server refuse an empty receipt, which sends the player to the top
		// page.
		assertEquals("loadUrl: http://app.game.example/game/top/index " + HEADERS, app.find("loadUrl:"));
	}

	@Test
	public void startResendsOwnedPurchaseOnlyWithMatchingBackup() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("user_pref", Context.MODE_PRIVATE).edit()
				.putString("PAYMENT_BACKUP", "{\"productId\":\"gem_610\",\"paymentId\":\"pay9\"}").commit();
		BillingClient.addOwnedPurchase(new Purchase("gem_120", "token-old"));
		app.launch();
		// The backup names gem_610 but the store owns gem_120, so nothing is resent.
		assertNull(app.server.last("game/shop/callback"));

		BillingClient.resetStore();
		BillingClient.addOwnedPurchase(new Purchase("gem_610", "token-old"));
		app.launch();
		// A matching product resends the old token with the backup's payment ID and is then
		// consumed.
		assertEquals("receipt=token-old&paymentId=pay9&status=2", app.server.last("game/shop/callback").getBody().readUtf8());
		assertTrue(BillingClient.ownedPurchases().isEmpty());
	}
}
