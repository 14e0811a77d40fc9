package com.talsarex.android.majorforms.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;

/**
 * One month as a grid of days: a title row with arrows to the previous and the next month, a row
 * of weekday names and six week rows. A day with events is shaded and shows their count in
 * brackets; a tap on a day of the month hands that day to the callback.
 */
public class SimpleCalendarView extends View {
	/**
	 * One title row, one weekday row and six week rows.
	 */
	private static final int ROWS = 8;

	private final CalendarCallback callback;
	/** The first day of the month shown. */
	private final Calendar month = Calendar.getInstance();
	private HashMap<Day, Integer> events;
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shade = new Paint();

	public SimpleCalendarView(Context context, CalendarCallback callback) {
		super(context);
		this.callback = callback;
		text.setTextAlign(Paint.Align.CENTER);
		text.setTextSize(16 * getResources().getDisplayMetrics().density);
		shade.setColor(Color.rgb(255, 220, 150));
		// month always stays on day 1. Adding months therefore never clamps, and dayAt can count
		// from the 1st's weekday.
		month.set(Calendar.DAY_OF_MONTH, 1);
		showMonth(0);
	}

	/**
	 * Moves the month shown by the given number of months and asks the callback for the events
	 * anew.
	 */
	private void showMonth(int months) {
		month.add(Calendar.MONTH, months);
		// The callback gets no month. It is asked again on creation and on every page.
		events = callback.findNumberOfEventsPerMonth();
		invalidate();
	}

	/**
	 * The day in the given cell of the week rows, or null where the cell lies outside the month.
	 */
	private Day dayAt(int cell) {
		// The column of the 1st counted from the first day of the week. E.g. with a Wednesday 1st
		// (4) and weeks from Sunday (1), the offset is 3: cell 3 is day 1, and cell 0 is day -2,
		// which lies outside.
		int day = cell + 1 - (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
		if (day < 1 || day > month.getActualMaximum(Calendar.DAY_OF_MONTH))
			return null;
		Calendar c = (Calendar) month.clone();
		c.set(Calendar.DAY_OF_MONTH, day);
		return new Day(c);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() / 7f, h = getHeight() / (float) ROWS;
		canvas.drawText("<", w / 2, h * 0.7f, text);
		canvas.drawText(DateFormat.format("MMMM yyyy", month).toString(), w * 3.5f, h * 0.7f, text);
		canvas.drawText(">", w * 6.5f, h * 0.7f, text);
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int col = 0; col < 7; col++)
			canvas.drawText(names[(month.getFirstDayOfWeek() + col - 1) % 7 + 1], w * (col + 0.5f), h * 1.7f, text);
		// 42 cells fit any month: at most 6 leading cells plus 31 days.
		for (int cell = 0; cell < 42; cell++) {
			Day day = dayAt(cell);
			if (day == null)
				continue;
			float x = w * (cell % 7), y = h * (cell / 7 + 2);
			// Lookup uses Day.equals and hashCode. A day without an entry gets no shade and no
			// count.
			Integer count = events.get(day);
			if (count != null) {
				canvas.drawRect(x + 1, y + 1, x + w - 1, y + h - 1, shade);
				canvas.drawText("(" + count + ")", x + w / 2, y + h * 0.85f, text);
			}
			canvas.drawText(String.valueOf(day.day), x + w / 2, y + h * 0.45f, text);
		}
	}

	/**
	 * A tap on an arrow pages the month; a tap on a day of the month goes to the callback.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed so that ACTION_UP arrives at all. Only the up acts.
		if (event.getAction() != MotionEvent.ACTION_UP)
			return true;
		int col = (int) (event.getX() * 7 / getWidth()), row = (int) (event.getY() * ROWS / getHeight());
		Day day = row >= 2 ? dayAt((row - 2) * 7 + col) : null;
		// Only the outer title cells page. A tap on the month name does nothing.
		if (row == 0 && col == 0)
			showMonth(-1);
		else if (row == 0 && col == 6)
			showMonth(1);
		else if (day != null)
			callback.onClick(day);
		return true;
	}

	/**
	 * One calendar day, the same for every time of that day.
	 */
	public static class Day implements Serializable {
		public final int year, month, day;

		/**
		 * Time and zone are dropped, so any two times on the same day give equal Days.
		 */
		public Day(Calendar calendar) {
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Day && ((Day) o).year == year && ((Day) o).month == month && ((Day) o).day == day;
		}

		@Override
		public int hashCode() {
			// Distinct for real dates: a day of 1..31 can never reach the next month's value.
			return (year * 12 + month) * 31 + day;
		}
	}

	public interface CalendarCallback {
		/**
		 * Keyed by Day. A day missing from the map is drawn as having no events.
		 */
		public HashMap<Day, Integer> findNumberOfEventsPerMonth();

		public void onClick(Day day);
	}

}
