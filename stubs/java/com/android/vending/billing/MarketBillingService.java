// Stand-in for the market app's in-app billing service (com.android.vending), which can't be had: the tests and the
// launcher bind it to the market's intent through Robolectric. It answers unpaid: a purchase is canceled unless a
// test has called setPaid(true).
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class MarketBillingService extends Service {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private static boolean paid;

	/**
	 * Only a test's own call makes the user pay for what is asked.
	 */
	public static void setPaid(boolean userPays) {
		paid = userPays;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IMarketBillingService.Stub() {
			public Bundle sendBillingRequest(Bundle request) {
				try {
					return answer(request);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	private static synchronized Bundle answer(Bundle request) throws JSONException {
		Bundle response = new Bundle();
		String name = request.getString("BILLING_REQUEST");
		JSONArray reported = new JSONArray();
		int code = RESULT_OK;
		if ("REQUEST_PURCHASE".equals(name)) {
			if (paid) {
				JSONObject order = new JSONObject().put("productId", request.getString("ITEM_ID"))
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
				reported.put(order);
			} else
				code = RESULT_USER_CANCELED;
		} else if (!"CHECK_BILLING_SUPPORTED".equals(name))
			code = RESULT_DEVELOPER_ERROR;
		response.putInt("RESPONSE_CODE", code);
		// Orders come back unsigned in this answer, whereas the market's service reports them
		// later by broadcast.
		if (reported.length() > 0)
			response.putString("INAPP_SIGNED_DATA", new JSONObject().put("orders", reported).toString());
		return response;
	}
}
