// Stand-in for Play Billing's ProductDetails: a subscription with one offer of one priced phase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ProductDetails
{
	private final String productId;
	private final List<SubscriptionOfferDetails> offers;

	ProductDetails(String productId, long priceMicros)
	{
		this.productId = productId;
		offers = Collections.singletonList(new SubscriptionOfferDetails(productId + ":base", priceMicros));
	}

	public String getProductId() {return productId;}

	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {return offers;}

	public static class SubscriptionOfferDetails
	{
		private final String offerToken;
		private final PricingPhases phases;

		SubscriptionOfferDetails(String offerToken, long priceMicros)
		{
			this.offerToken = offerToken;
			phases = new PricingPhases(Collections.singletonList(new PricingPhase(priceMicros)));
		}

		public String getOfferToken() {return offerToken;}

		public PricingPhases getPricingPhases() {return phases;}
	}

	public static class PricingPhases
	{
		private final List<PricingPhase> list;

		PricingPhases(List<PricingPhase> list) {this.list = list;}

		public List<PricingPhase> getPricingPhaseList() {return list;}
	}

	public static class PricingPhase
	{
		private final long micros;

		PricingPhase(long micros) {this.micros = micros;}

		public long getPriceAmountMicros() {return micros;}

		/**
		 * Always US dollars with two decimals in this stub, e.g. 4990000 micros gives $4.99, while
		 * Play Billing formats the price in the user's currency.
		 */
		public String getFormattedPrice() {return String.format(Locale.US, "$%.2f", micros / 1e6);}
	}
}
