/*
 * Tests the grave detail screen with data from the test server. open builds it for an id and waits
 * until the name is filled or loading has ended, texts joins four text views with "|", and photo
 * waits for the image view to hold a bitmap of a given width. Two known ids are shown with their
 * photos, a tap on the image brings a larger one, and an unknown id shows an alert whose dismissal
 * finishes the screen.
 */
package com.talsarex.android.majorforms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsarex.android.majorforms.AppTest;
import com.talsarex.android.majorforms_1026.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

/**
 * Native graphics make bitmaps decode to real pixels, so getPixel returns the photo's colours.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraveActivityTest extends AppTest
{
	@Test
	public void showsGravesWithPhotosLargeImageAndUnknownIdInAlert() throws Exception
	{
		GraveActivity a = open("4711");
		assertEquals("Ada Lind|3 Mar 1841|9 Nov 1902|Oak Hill Cemetery\nMillbrook, Essex County", texts(a));
		// At width 60 the pixel at (30, 40) is read; at width 240 below, (120, 160) is the same
		// spot scaled by four.
		assertEquals(0xff8b5a2b, photo(a, 60).getPixel(30, 40));

		a = open("5120");
		assertEquals("Tomas & Greta Berg|17 Jul 1866|2 Feb 1931|St. Olaf Churchyard\nNordby, Dane County", texts(a));
		assertEquals(0xff2e8b57, photo(a, 60).getPixel(30, 40));
		// Clicking the image swaps the 60-wide photo for a 240-wide one.
		a.findViewById(R.id.image).performClick();
		assertEquals(0xff2e8b57, photo(a, 240).getPixel(120, 160));

		a = open("999");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("http://www.findagrave.com/cgi-bin/fg.cgi?page=gr&GRid=999", shadowOf(alert).getMessage().toString());
		alert.dismiss();
		// Dismissing the alert finishes the screen asynchronously, hence the wait.
		Host.waitFor(a::isFinishing, 10000);
	}

	private static GraveActivity open(String id) throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GraveActivity.class).putExtra("id", id);
		GraveActivity a = Robolectric.buildActivity(GraveActivity.class, intent).setup().get();
		TextView name = (TextView) a.findViewById(R.id.name);
		// The wait also ends when there is no dialog at all, since null is not a ProgressDialog.
		Host.waitFor(() -> name.length() > 0 || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
		return a;
	}

	private static String texts(GraveActivity a)
	{
		String s = "";
		for (int id : new int[] { R.id.name, R.id.birth, R.id.death, R.id.burial })
			s += (s.isEmpty() ? "" : "|") + ((TextView) a.findViewById(id)).getText();
		return s;
	}

	/** The photo once the image view shows one of the given width. */
	private static Bitmap photo(GraveActivity a, int width) throws Exception
	{
		ImageView image = (ImageView) a.findViewById(R.id.image);
		Host.waitFor(() -> {
			Drawable d = image.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
		}, 10000);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}
}
