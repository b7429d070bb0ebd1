// Stand-in for Google Play Billing (not served as a jar here): only what MainActivity calls.
package com.android.billingclient.api;

public final class ProductDetails {
	private final String productId;
	private final OneTimePurchaseOfferDetails offer;

	ProductDetails(String productId, long priceAmountMicros, String formattedPrice) {
		this.productId = productId;
		this.offer = new OneTimePurchaseOfferDetails(priceAmountMicros, formattedPrice);
	}

	public String getProductId() {
		return productId;
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		// Never null here; the Play Billing library gives null for a subscription product.
		return offer;
	}

	public static final class OneTimePurchaseOfferDetails {
		private final long priceAmountMicros;
		private final String formattedPrice;

		OneTimePurchaseOfferDetails(long priceAmountMicros, String formattedPrice) {
			this.priceAmountMicros = priceAmountMicros;
			this.formattedPrice = formattedPrice;
		}

		public long getPriceAmountMicros() {
			return priceAmountMicros;
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}
	}
}
