/*
 * Holds at most one observer in a static field and routes each billing answer to it. The three
 * package-level methods wrap their observer call in an Answer, and post runs it on the observer's
 * handler. The observer is read under the class lock when the answer is posted, so a posted answer
 * still reaches that observer even if it unregisters before the handler runs.
 */
package com.talsarex.android.majorforms.inappbilling;

import com.talsarex.android.majorforms.inappbilling.Consts.PurchaseState;
import com.talsarex.android.majorforms.inappbilling.Consts.ResponseCode;

/**
 * Hands each answer of the billing service to the registered observer, on the observer's handler.
 * Answers that arrive while no observer is registered are dropped.
 */
public class ResponseHandler {

	private static PurchaseObserver purchaseObserver;

	/**
	 * Registering replaces any earlier observer.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		purchaseObserver = observer;
	}

	/**
	 * Only the current observer is cleared, so a late unregister from an older observer leaves the
	 * newer one in place.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (purchaseObserver == observer)
			purchaseObserver = null;
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		post(new Answer() {
			void to(PurchaseObserver observer) {
				observer.onBillingSupported(supported);
			}
		});
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request, final ResponseCode responseCode) {
		post(new Answer() {
			void to(PurchaseObserver observer) {
				observer.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	static void purchaseResponse(final PurchaseState purchaseState, final String itemId, final long purchaseTime,
			final String developerPayload, final String signedData, final String signature) {
		post(new Answer() {
			void to(PurchaseObserver observer) {
				observer.onPurchaseStateChange(purchaseState, itemId, purchaseTime, developerPayload, signedData, signature);
			}
		});
	}

	private static synchronized void post(final Answer answer) {
		// The copy fixes which observer gets this answer, whatever register or unregister happen
		// before the runnable runs.
		final PurchaseObserver observer = purchaseObserver;
		if (observer != null)
			observer.handler.post(new Runnable() {
				public void run() {
					answer.to(observer);
				}
			});
	}

	private abstract static class Answer {
		abstract void to(PurchaseObserver observer);
	}

}
