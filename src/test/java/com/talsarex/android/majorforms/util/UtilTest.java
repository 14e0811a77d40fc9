/*
 * Checks Util's calendar text form, which must round-trip and return null for other text or null,
 * and its helpers for file extensions.
 */
package com.talsarex.android.majorforms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UtilTest
{
	@Test
	public void calendarTextRoundTripsAndRejectsOtherText()
	{
		Calendar c = Calendar.getInstance();
		// Calendar months count from zero, so MARCH prints as 03.
		c.set(2012, Calendar.MARCH, 4, 5, 6, 7);
		String s = Util.calendarToString(c);
		assertEquals("2012-03-04 05:06:07", s);
		assertEquals(s, Util.calendarToString(Util.stringToCalendar(s)));
		assertNull(Util.stringToCalendar("4.3.2012"));
		assertNull(Util.stringToCalendar(null));
	}

	@Test
	public void extensionsChangeOnlyTheFileName()
	{
		// The dot in the folder name "a.b" is not taken as an extension, and isImage ignores
		// letter case.
		assertEquals("/a.b/clip.jpg", Util.changeExtension("/a.b/clip.3gp", "jpg"));
		assertEquals("/a.b/clip", Util.removeExtension("/a.b/clip"));
		assertTrue(Util.isImage("x/PHOTO.JPG"));
		assertFalse(Util.isImage("x/clip.3gp"));
	}
}
