/*
 * Offers fixed donation amounts through in-app billing. Each button handler gives its amount in
 * cents and requests the item named donate_ plus that number, with a random developer payload. The
 * billing service's answers reach DonateInAppPurchaseObserver, registered with ResponseHandler
 * while the activity is started, which thanks the user on success. The billing service is created
 * in onCreate and unbound in onDestroy.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.talsarex.android.majorforms.inappbilling.BillingService;
import com.talsarex.android.majorforms.inappbilling.Consts;
import com.talsarex.android.majorforms.inappbilling.PurchaseObserver;
import com.talsarex.android.majorforms.inappbilling.ResponseHandler;
import com.talsarex.android.majorforms_1026.R;

import java.util.UUID;

public class DonateActivity extends Activity {

	private DonateInAppPurchaseObserver donateInAppPurchaseObserver;
	private BillingService billingService;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_donate);

		initInappBilling();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		ResponseHandler.register(donateInAppPurchaseObserver);
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(donateInAppPurchaseObserver);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		billingService.unbind();
	}

	/**
	 * Button handlers pass the amount in cents, e.g. onDonate_5_00 requests the item donate_500.
	 */
	public void onDonate_1_00(View v) {
		onDonate(v, 100);
	}
	
	public void onDonate_2_00(View v) {
		onDonate(v, 200);
	}
	
	public void onDonate_5_00(View v) {
		onDonate(v, 500);
	}

	public void onDonate_10_00(View v) {
		onDonate(v, 1000);
	}

	public void onDonate_100_00(View v) {
		onDonate(v, 10000);
	}
	

	
	public void onDonate(View v, int cents) {
		// A fresh random UUID is sent as the developer payload with each request, and the returned
		// flag is only logged.
		boolean sent = billingService.requestPurchase("donate_" + cents, UUID.randomUUID().toString());
		Log.e("", "purchaseSent: " + sent);
	}


	private void initInappBilling() {
		donateInAppPurchaseObserver = new DonateInAppPurchaseObserver(this, new Handler());

		billingService = new BillingService();
		billingService.setContext(this);
		ResponseHandler.register(donateInAppPurchaseObserver);
		
		if(!billingService.checkBillingSupported())
			Log.e("Billing", "not supported");
	}

	private class DonateInAppPurchaseObserver extends PurchaseObserver {
		public DonateInAppPurchaseObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}
	
		@Override
		public void onBillingSupported(boolean supported) {
		}
	
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, long purchaseTime, String developerPayload, String signedData, String signature) {
			
			// Only the PURCHASED state is acknowledged; other states change nothing.
			if(purchaseState == Consts.PurchaseState.PURCHASED) {
				Toast.makeText(DonateActivity.this, "Thank you", Toast.LENGTH_LONG).show();
			}
		}
	
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {

			// RESULT_OK shows the same thanks as a completed purchase, while cancellation and
			// every other code are only logged.
			if(responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i("inapp", "purchase was successfully sent to server");
				Toast.makeText(DonateActivity.this, "Thank you", Toast.LENGTH_LONG).show();
			} else if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i("inapp", "user canceled purchase");
			} else {
				Log.i("inapp", "purchase failed");
			}
		}
	
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
		}
	}

}
