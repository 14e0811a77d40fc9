package com.talsarex.android.majorforms.inappbilling;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing service's answers for an activity; ResponseHandler calls it on the handler
 * given here, the one of the activity's thread.
 */
public abstract class PurchaseObserver {

	/**
	 * Package-private, so ResponseHandler can post answers on it.
	 */
	final Handler handler;

	/**
	 * The activity is not kept; only the handler is.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, long purchaseTime,
			String developerPayload, String signedData, String signature);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

}
