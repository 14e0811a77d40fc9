package com.talsarex.android.majorforms.inappbilling;

import android.content.Context;

public class BillingService {

	public BillingService() {
		throw new UnsupportedOperationException("missing");
	}

	public void setContext(Context context) {
		throw new UnsupportedOperationException("missing");
	}

	public boolean checkBillingSupported() {
		throw new UnsupportedOperationException("missing");
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		throw new UnsupportedOperationException("missing");
	}

	public void unbind() {
		throw new UnsupportedOperationException("missing");
	}

	public static class RequestPurchase {
	}

	public static class RestoreTransactions {
	}

}
