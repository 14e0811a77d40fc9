package com.talsarex.android.majorforms.inappbilling;

/**
 * Names and codes of the market's in-app billing service.
 */
public class Consts {

	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";

	// keys of the request bundles
	public static final String BILLING_REQUEST = "BILLING_REQUEST";
	public static final String API_VERSION = "API_VERSION";
	public static final String PACKAGE_NAME = "PACKAGE_NAME";
	public static final String ITEM_ID = "ITEM_ID";
	public static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

	// keys of the answer bundles
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_SIGNED_DATA = "INAPP_SIGNED_DATA";
	public static final String INAPP_SIGNATURE = "INAPP_SIGNATURE";

	/** The states of an order in the signed data, in the order of their numbers. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			// Numbers out of range read as CANCELED; for example, 3 or -1 gives CANCELED.
			return index >= 0 && index < values.length ? values[index] : CANCELED;
		}
	}

	/** The service's answers to a request, in the order of their numbers. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Also used with RESULT_ERROR's ordinal as the default code, so order matters here too.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			// Numbers out of range read as RESULT_ERROR; for example, 7 gives RESULT_ERROR.
			return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
		}
	}

}
