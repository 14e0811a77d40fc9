package com.talsarex.android.majorforms.inappbilling;

public class Consts {

	public enum PurchaseState {
		PURCHASED
	}

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}

}
