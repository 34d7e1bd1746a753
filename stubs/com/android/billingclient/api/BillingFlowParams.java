// Stand-in for Play Billing's BillingFlowParams: what the app asks to buy.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
	final List<ProductDetailsParams> productDetailsParamsList;

	private BillingFlowParams(List<ProductDetailsParams> list) {productDetailsParamsList = list;}

	public static Builder newBuilder() {return new Builder();}

	public static class Builder
	{
		private List<ProductDetailsParams> list;

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {this.list = list; return this;}

		/**
		 * Nothing is checked here, so a missing product list still builds; Play Billing's build
		 * rejects an empty product details list.
		 */
		public BillingFlowParams build() {return new BillingFlowParams(list);}
	}

	public static class ProductDetailsParams
	{
		final ProductDetails productDetails;
		final String offerToken;

		private ProductDetailsParams(ProductDetails productDetails, String offerToken)
		{
			this.productDetails = productDetails;
			this.offerToken = offerToken;
		}

		public static Builder newBuilder() {return new Builder();}

		public static class Builder
		{
			private ProductDetails productDetails;
			private String offerToken;

			public Builder setProductDetails(ProductDetails productDetails) {this.productDetails = productDetails; return this;}

			public Builder setOfferToken(String offerToken) {this.offerToken = offerToken; return this;}

			public ProductDetailsParams build() {return new ProductDetailsParams(productDetails, offerToken);}
		}
	}
}
