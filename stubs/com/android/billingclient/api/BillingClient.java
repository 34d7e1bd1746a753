// Stand-in for Play Billing's BillingClient: a store with the app's subscriptions listed and no checkout, so nothing is ever bought.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient
{
	public interface BillingResponseCode
	{
		int OK = 0;
		int ITEM_UNAVAILABLE = 4;
		int ITEM_NOT_OWNED = 8;
	}

	public interface ProductType
	{
		String SUBS = "subs";
	}

	/**
	 * The store's catalogue: subscription id to price in micros of US dollars.
	 */
	static final Map<String, Long> CATALOGUE = Map.of("vip_1_week", 990000L, "vip_1_month", 2990000L,
			"vip_3_months", 6990000L, "vip_6_months", 11990000L, "vip_12_months", 19990000L);

	/**
	 * Subscriptions the account owns. The store sells nothing, so only tests add to this list.
	 */
	public static final List<Purchase> testOwnedPurchases = new CopyOnWriteArrayList<>();

	private final PurchasesUpdatedListener listener;
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {this.listener = listener;}

	public static Builder newBuilder(Context context) {return new Builder();}

	public static class Builder
	{
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {return this;}

		public Builder setListener(PurchasesUpdatedListener listener) {this.listener = listener; return this;}

		public BillingClient build() {return new BillingClient(listener);}
	}

	/**
	 * Answers arrive on the main thread, as the library's do.
	 */
	private static void post(Runnable r) {new Handler(Looper.getMainLooper()).post(r);}

	public void startConnection(BillingClientStateListener l)
	{
		ready = true;
		post(() -> l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
	}

	public boolean isReady() {return ready;}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l)
	{
		List<ProductDetails> list = new ArrayList<>();
		for (QueryProductDetailsParams.Product p : params.products) {
			Long price = CATALOGUE.get(p.productId);
			if (price != null && ProductType.SUBS.equals(p.productType)) {
				list.add(new ProductDetails(p.productId, price));
			}
		}
		post(() -> l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
	}

	/**
	 * There is no checkout here, so no product can be bought and the purchase listener is not called.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l)
	{
		List<Purchase> list = ProductType.SUBS.equals(params.productType) ? new ArrayList<>(testOwnedPurchases) : new ArrayList<>();
		post(() -> l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l)
	{
		int code = BillingResponseCode.ITEM_NOT_OWNED;
		for (Purchase p : testOwnedPurchases) {
			if (p.getPurchaseToken().equals(params.purchaseToken)) {
				p.acknowledged = true;
				code = BillingResponseCode.OK;
			}
		}
		BillingResult r = new BillingResult(code);
		post(() -> l.onAcknowledgePurchaseResponse(r));
	}
}
