/*
 * Tests the donate screen opened from the start screen's menu against a billing service bound by
 * Host.bindMarket. Whether that service answers a purchase as paid is a static switch on
 * MarketBillingService, reset after each test so one test's answer does not reach the next.
 * Outcomes are read from toasts and from ShadowLog entries. An unpaid answer logs a canceled
 * purchase with no toast, a paid one shows a thanks toast, and an unbindable service sends no
 * purchase.
 */
package com.talsarex.android.majorforms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.MarketBillingService;
import com.talsarex.android.majorforms.AppTest;
import com.talsarex.android.majorforms.inappbilling.Consts;
import com.talsarex.android.majorforms_1026.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

public class DonateActivityTest extends AppTest
{
	@After
	public void marketAnswersUnpaid()
	{
		MarketBillingService.setPaid(false);
	}

	@Test
	public void donationAnsweredUnpaidShowsNoThanks() throws Exception
	{
		Host.bindMarket();
		DonateActivity donate = openDonateFromStartScreen();
		tapAmount(donate, "5.00");
		// The unpaid answer shows only as this entry under the "inapp" tag.
		Host.waitFor(() -> logged("inapp", "user canceled purchase"), 5000);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void donationAnsweredPaidShowsThanks() throws Exception
	{
		Host.bindMarket();
		MarketBillingService.setPaid(true);
		DonateActivity donate = openDonateFromStartScreen();
		tapAmount(donate, "1.00");
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutTheMarketNoDonationIsSent() throws Exception
	{
		// Binding to the billing action now fails, as if no market service were installed.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		DonateActivity donate = openDonateFromStartScreen();
		tapAmount(donate, "10.00");
		Host.settle(200);
		assertTrue(logged("", "purchaseSent: false"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	private static DonateActivity openDonateFromStartScreen()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.string.menu_donate);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(DonateActivity.class.getName(), opened.getComponent().getClassName());
		return Robolectric.buildActivity(DonateActivity.class, opened).setup().get();
	}

	private static void tapAmount(DonateActivity donate, String amount)
	{
		// The amount buttons are direct children of the first view in the content frame; the match
		// is on exact text such as "5.00".
		ViewGroup layout = (ViewGroup) ((ViewGroup) donate.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View child = layout.getChildAt(i);
			if (child instanceof Button && ((Button) child).getText().toString().equals(amount))
			{
				child.performClick();
				return;
			}
		}
		// A missing amount fails the test rather than silently tapping nothing.
		throw new AssertionError("no button " + amount);
	}

	private static boolean logged(String tag, String message)
	{
		// Only an entry with exactly this message under exactly this tag counts.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(message))
				return true;
		return false;
	}
}
