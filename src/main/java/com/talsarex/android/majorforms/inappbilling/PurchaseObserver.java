package com.talsarex.android.majorforms.inappbilling;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {

	public PurchaseObserver(Activity activity, Handler handler) {
		throw new UnsupportedOperationException("missing");
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, long purchaseTime,
			String developerPayload, String signedData, String signature);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

}
