package com.talsarex.android.majorforms.inappbilling;

public class ResponseHandler {

	public static void register(PurchaseObserver observer) {
		throw new UnsupportedOperationException("missing");
	}

	public static void unregister(PurchaseObserver observer) {
		throw new UnsupportedOperationException("missing");
	}

}
