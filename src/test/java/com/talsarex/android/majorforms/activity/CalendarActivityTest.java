/*
 * Tests the calendar screen opened from the start screen's menu. The calendar view draws its own
 * texts, so drawn records each text with its position by drawing onto a Canvas that captures
 * drawText calls, and tap sends a down and up pair at such a position. The test reads per-day
 * sample counts such as "(2)", taps them and checks which activity is started. Samples are dated
 * relative to the current month through date, so the expectations hold whenever the test runs.
 */
package com.talsarex.android.majorforms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CalendarActivityTest extends FormTest
{
	/** The texts the view draws, each with where it draws it. */
	private static Map<String, PointF> drawn(View v)
	{
		// Keyed by text, so a text drawn twice keeps only its last position; two days that both
		// show "(1)" would leave one entry.
		final Map<String, PointF> texts = new HashMap<String, PointF>();
		// The bitmap matches the view's size; only drawText is overridden, and it records instead
		// of drawing.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				texts.put(text, new PointF(x, y));
			}
		});
		return texts;
	}

	private static void tap(View v, PointF at)
	{
		// Both events have down and event time 0 and no meta state; idling afterwards runs the
		// click the view posts.
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String date(int monthsBack, int day, int hour)
	{
		// Minutes and seconds stay those of now; date(1, 11, 12) gives the 11th of the previous
		// month at 12 o'clock.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, -monthsBack);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		return Util.calendarToString(c);
	}

	@Test
	public void calendarCountsSamplesPerDayPagesAndOpensTheDaysSamples() throws Exception
	{
		LocalDatabase db = dbWithFormStruct();
		Record collection = newCollection(db);
		// Oak and Birch share the 10th of this month, Pine is on the 11th of last month, and Maple
		// has no date and so falls on no day.
		newSample(db, collection, null, 201, "Oak", 203, date(0, 10, 9));
		newSample(db, collection, null, 201, "Birch", 203, date(0, 10, 23));
		newSample(db, collection, null, 201, "Pine", 203, date(1, 11, 12));
		newSample(db, collection, null, 201, "Maple");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.string.menu_calendar);
		CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View view = ((LinearLayout) activity.findViewById(R.id.linearLayout)).getChildAt(0);
		Map<String, PointF> texts = drawn(view);
		// This month only has a two-sample day, so no single count is drawn.
		assertFalse(texts.containsKey("(1)"));

		// Tapping a day's count opens the sample list for the collection, here with the day's two
		// samples.
		tap(view, texts.get("(2)"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(collection.localId, Util.getLocalIdExtra(opened, "collection_local_id"));
		SampleListActivity list = Robolectric.buildActivity(SampleListActivity.class, opened).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.sampleList);
		assertEquals(2, rows.getAdapter().getCount());
		for (int i = 0; i < 2; i++)
		{
			String row = ((TextView) rows.getAdapter().getView(i, null, rows)).getText().toString();
			assertTrue(row, row.startsWith(i == 0 ? "Oak" : "Birch"));
		}

		// "<" pages back a month; positions change with the month, so the texts are captured again
		// before the next taps.
		tap(view, texts.get("<"));
		texts = drawn(view);
		assertFalse(texts.containsKey("(2)"));
		tap(view, texts.get("(1)"));
		// A one-sample day opens with a filter_calendar_day extra.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasExtra("filter_calendar_day"));
		// Day 20 has no samples, so nothing starts and an alert says so instead.
		tap(view, texts.get("20"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals("There are no events on this day", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
