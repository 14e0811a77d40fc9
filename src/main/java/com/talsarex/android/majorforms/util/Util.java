/*
 * Static helpers: one fixed text form for dates in storage and on the server, local date display,
 * LocalId intent extras, alert dialogs with an OK button, null-aware inequality, path extensions,
 * and copying streams into memory, strings or files through one buffer loop.
 */
package com.talsarex.android.majorforms.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms_1026.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Small helpers shared by the activities, fields and the sync code.
 */
public class Util
{
	/**
	 * The one text form of dates and times in the database and on the server, e.g.
	 * "2012-03-04 05:06:07".
	 */
	private static final String CALENDAR_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String calendarToString(Calendar calendar)
	{
		if (calendar == null)
			return null;
		// Locale.US keeps the digits ASCII on any device, and the formatter takes the calendar's
		// own time zone, so the text shows that calendar's wall-clock time.
		SimpleDateFormat f = new SimpleDateFormat(CALENDAR_FORMAT, Locale.US);
		f.setTimeZone(calendar.getTimeZone());
		return f.format(calendar.getTime());
	}

	/**
	 * Null or text that is not in the calendar format gives null.
	 */
	public static Calendar stringToCalendar(String s)
	{
		if (s == null)
			return null;
		Calendar ret = Calendar.getInstance();
		try
		{
			// The parser uses the device's default time zone, and text after a valid date is not
			// looked at.
			ret.setTime(new SimpleDateFormat(CALENDAR_FORMAT, Locale.US).parse(s));
		} catch (ParseException e)
		{
			return null;
		}
		return ret;
	}

	public static String calendarToLocalString(Calendar calendar)
	{
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(calendar.getTime());
	}

	public static LocalId getLocalIdExtra(Intent intent, String name)
	{
		// hasExtra comes first, so an absent extra gives null rather than a LocalId of 0.
		return intent.hasExtra(name) ? new LocalId(intent.getLongExtra(name, 0)) : null;
	}

	public static void putLocalIdExtra(Intent intent, String name, LocalId localId)
	{
		// A null id puts nothing, which getLocalIdExtra reads back as null.
		if (localId != null)
			intent.putExtra(name, localId.id.longValue());
	}

	public static AlertDialog showAlert(Context context, String message)
	{
		return showAlert(context, null, message, null);
	}

	public static AlertDialog showAlert(Context context, Throwable e)
	{
		// The alert text is the throwable's toString, its class name followed by its message.
		return showAlert(context, e == null ? null : e.toString());
	}

	public static AlertDialog showAlert(Context context, String title, View view)
	{
		return showAlert(context, title, null, view);
	}

	private static AlertDialog showAlert(Context context, String title, String message, View view)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(title);
		b.setMessage(message);
		b.setView(view);
		b.setPositiveButton(R.string.ok, null);
		return b.show();
	}

	/**
	 * Whether two values, either of them possibly null, are unequal.
	 */
	public static boolean differ(Object a, Object b)
	{
		// Two nulls are equal; a null and a non-null differ; otherwise a.equals(b) decides.
		return a == null ? b != null : !a.equals(b);
	}

	public static boolean isImage(String path)
	{
		// Lowercasing with Locale.US lets "PHOTO.JPG" match even where the default locale maps
		// letters differently.
		String p = path.toLowerCase(Locale.US);
		return p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".gif") || p.endsWith(".bmp");
	}

	/**
	 * "a/b.3gp" with "jpg" gives "a/b.jpg"; a name without extension gets one.
	 */
	public static String changeExtension(String path, String extension)
	{
		return removeExtension(path) + "." + extension;
	}

	public static String removeExtension(String path)
	{
		int dot = path.lastIndexOf('.');
		// A dot counts only after the last slash: "a.b/c" stays whole, while "a/b.3gp" gives
		// "a/b".
		return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
	}

	public static String join(String separator, String[] parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String s : parts)
		{
			// The separator goes in only once the builder has text, so ["", "b"] with "," gives
			// "b", not ",b".
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(s);
		}
		return sb.toString();
	}

	public static byte[] inputStreamToByteArray(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	public static String inputStreamToString(InputStream in, String charset) throws IOException
	{
		return new String(inputStreamToByteArray(in), charset);
	}

	public static void inputStreamToFile(InputStream in, File file) throws IOException
	{
		OutputStream out = new FileOutputStream(file);
		try
		{
			copy(in, out);
		} finally
		{
			// The output is closed even when copying fails; the input stream stays open for the
			// caller.
			out.close();
		}
	}

	public static void CopyFile(String src, String dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		try
		{
			inputStreamToFile(in, new File(dst));
		} finally
		{
			// CopyFile closes the input it opened, also when the destination cannot be created.
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int len;
		// Only -1 ends the loop; copy closes neither stream.
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
	}
}
