package com.talsarex.android.majorforms.util;

import android.content.Context;
import android.view.View;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;

public class SimpleCalendarView extends View {

	public SimpleCalendarView(Context context, CalendarCallback callback) {
		super(context);
		throw new UnsupportedOperationException("missing");
	}

	public static class Day implements Serializable {

		public Day(Calendar calendar) {
			throw new UnsupportedOperationException("missing");
		}
	}

	public interface CalendarCallback {
		public HashMap<Day, Integer> findNumberOfEventsPerMonth();

		public void onClick(Day day);
	}

}
