package com.talsarex.android.majorforms.inappbilling;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.talsarex.android.majorforms.inappbilling.Consts.PurchaseState;
import com.talsarex.android.majorforms.inappbilling.Consts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * Client of the market's in-app billing service: binds the service by its intent, keeps the
 * requests made until it is connected, sends them and hands the answers to ResponseHandler.
 */
public class BillingService implements ServiceConnection {

	private static final String TAG = "BillingService";

	private final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
	private IMarketBillingService service;
	/**
	 * Must be set before any request or unbind, since binding and sending use it.
	 */
	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Asks whether the market supports billing; the answer reaches the observer. False when the
	 * market's service can't be reached.
	 */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	/**
	 * Asks the market to sell the product; the answer, and the order when it was paid, reach the
	 * observer. False when the market's service can't be reached.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public void unbind() {
		try {
			context.unbindService(this);
		} catch (IllegalArgumentException e) {
			// the service was never bound
		}
		// After this, the next request binds again.
		service = null;
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = IMarketBillingService.Stub.asInterface(binder);
		// Queued requests go out in the order they were made. When a send fails, service becomes
		// null, the loop stops, and the rest wait for the next connection.
		while (service != null && !pendingRequests.isEmpty())
			pendingRequests.removeFirst().send();
	}

	public void onServiceDisconnected(ComponentName name) {
		// Pending requests are kept; the next runRequest binds again.
		service = null;
	}

	private boolean bindToMarketBillingService() {
		// The package restricts the binding to the market app's service.
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		try {
			return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "could not bind the market's billing service", e);
			return false;
		}
	}

	/**
	 * Hands each order of the market's signed data to the observer.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		// Answers without signed data carry no orders.
		if (signedData == null)
			return;
		try {
			JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// An unknown state number becomes CANCELED; a missing payload becomes null.
				ResponseHandler.purchaseResponse(PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.getLong("purchaseTime"),
						order.optString("developerPayload", null), signedData, signature);
			}
		} catch (JSONException e) {
			// A malformed order stops the loop; orders before it were already handed on.
			Log.e(TAG, "bad signed data: " + signedData, e);
		}
	}

	abstract class BillingRequest {
		private final String name;

		BillingRequest(String name) {
			this.name = name;
		}

		/**
		 * Sends the request now when the service is connected, else binds it and sends the
		 * request once it connects.
		 */
		boolean runRequest() {
			if (service != null)
				return send();
			// True here means queued, not sent. Each request made while disconnected binds again
			// and waits in the queue.
			if (!bindToMarketBillingService())
				return false;
			pendingRequests.add(this);
			return true;
		}

		boolean send() {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST, name);
			request.putInt(Consts.API_VERSION, 1);
			request.putString(Consts.PACKAGE_NAME, context.getPackageName());
			addParams(request);
			try {
				Bundle response = service.sendBillingRequest(request);
				// A missing code counts as RESULT_ERROR.
				responseCodeReceived(ResponseCode.valueOf(response.getInt(Consts.RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
				// Orders, when present, follow the code's answer.
				purchaseStateChanged(response.getString(Consts.INAPP_SIGNED_DATA), response.getString(Consts.INAPP_SIGNATURE));
				return true;
			} catch (RemoteException e) {
				Log.e(TAG, name + " failed", e);
				// Forgetting the service makes the next request bind again.
				service = null;
				return false;
			}
		}

		void addParams(Bundle request) {
		}

		abstract void responseCodeReceived(ResponseCode responseCode);
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super("CHECK_BILLING_SUPPORTED");
		}

		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String productId;
		public final String developerPayload;

		RequestPurchase(String productId, String developerPayload) {
			super("REQUEST_PURCHASE");
			this.productId = productId;
			this.developerPayload = developerPayload;
		}

		void addParams(Bundle request) {
			request.putString(Consts.ITEM_ID, productId);
			request.putString(Consts.DEVELOPER_PAYLOAD, developerPayload);
		}

		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * The request for the orders made before; the app sends none.
	 */
	public class RestoreTransactions {
	}

}
