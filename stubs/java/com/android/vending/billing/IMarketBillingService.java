// Stand-in for the interface of the market app's in-app billing service (com.android.vending), which can't be had:
// written by hand as a Binder interface; its Stub serves callers in the same process only.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	/**
	 * Runs the request named by the bundle's BILLING_REQUEST and answers with a bundle holding its
	 * RESPONSE_CODE (and INAPP_SIGNED_DATA when orders are reported).
	 */
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A binder from another process gives null here, not an AIDL proxy.
		 */
		public static IMarketBillingService asInterface(IBinder binder) {
			return binder == null ? null : (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
