// Stand-in for Google Play Billing (not served as a jar here): only what MainActivity calls.
// A store that answers unpaid. Its answers come later on the main looper, as the real client's do.
// The catalogue is filled by its caller; only a test's own call adds an owned purchase or makes the
// next billing flow buy.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

	public static final class ProductType {
		public static final String INAPP = "inapp";
	}

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
	}

	private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
	private static final List<Purchase> owned = new ArrayList<>();
	private static String nextFlowToken = null;

	/** Empties the catalogue and the owned purchases. */
	public static synchronized void resetStore() {
		catalogue.clear();
		owned.clear();
		nextFlowToken = null;
	}

	public static synchronized void addProduct(String productId, long priceAmountMicros, String formattedPrice) {
		catalogue.put(productId, new ProductDetails(productId, priceAmountMicros, formattedPrice));
	}

	/** For a test's own call only: the store owns this purchase until it is consumed. */
	public static synchronized void addOwnedPurchase(Purchase purchase) {
		owned.add(purchase);
	}

	/** For a test's own call only: the next billing flow buys its product with this token. */
	public static synchronized void buyOnNextFlow(String purchaseToken) {
		nextFlowToken = purchaseToken;
	}

	public static synchronized List<Purchase> ownedPurchases() {
		return new ArrayList<>(owned);
	}

	public static Builder newBuilder(Context context) {
		// The context is ignored in this stub; Play Billing binds to its store service through it.
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			// Does nothing in this stub, while Play Billing turns on pending purchases here.
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private final PurchasesUpdatedListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	private static BillingResult result(int code) {
		return new BillingResult(code, "");
	}

	public void startConnection(BillingClientStateListener stateListener) {
		// Setup always reports OK here and never disconnects, unlike Play Billing, which can
		// report a failure code or call onBillingServiceDisconnected.
		main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
		List<Purchase> purchases = ownedPurchases();
		main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
		List<ProductDetails> details = new ArrayList<>();
		synchronized (BillingClient.class) {
			for (QueryProductDetailsParams.Product product : params.products) {
				if (catalogue.containsKey(product.productId)) {
					details.add(catalogue.get(product.productId));
				}
			}
		}
		main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
		Purchase bought = null;
		synchronized (BillingClient.class) {
			if (nextFlowToken != null) {
				bought = new Purchase(productId, nextFlowToken);
				owned.add(bought);
				nextFlowToken = null;
			}
		}
		if (bought == null) {
			// No purchase screen is shown in this stub, unlike Play Billing.
			main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
		} else {
			List<Purchase> purchases = new ArrayList<>();
			purchases.add(bought);
			main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
		}
		return result(BillingResponseCode.OK);
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		synchronized (BillingClient.class) {
			owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
		}
		main.post(() -> responseListener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken));
	}
}
