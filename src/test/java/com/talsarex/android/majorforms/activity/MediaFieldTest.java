/*
 * Tests the sample form's media fields under native graphics, so bitmaps are really encoded,
 * decoded and drawn. Each test starts from a form opened for a new collection and plays the part
 * the field hands off to: camera, file picker, signature pad, video search or text recognition. It
 * then leaves the form and reads the stored value from the saved sample. takePhoto writes a real
 * JPEG to the path the camera intent names, which the thumbnail waits and the recognition test
 * depend on.
 */
package com.talsarex.android.majorforms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.Host;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaFieldTest extends FormTest
{

	@Before
	public void open() throws Exception
	{
		db = dbWithFormStruct();
		collection = newCollection(db);
		// A null id opens a plain sample of the collection rather than a sub-sample.
		openForm(null);
	}

	private ViewGroup thumbnails(String field)
	{
		// The field's thumbnails sit in its R.id.layout group, one child per stored item.
		return (ViewGroup) field(form, field).findViewById(R.id.layout);
	}

	/** Plays the camera: a white photo with the text, written where the app asked. */
	private void takePhoto(String field, String text) throws Exception
	{
		// The camera intent must name an output Uri. The photo is written there and the result
		// carries no data, so the field has to read the file it asked for.
		text(field(form, field), "Take photo").performClick();
		Intent camera = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo is a 480 x 120 white bitmap with the text at size 56 on baseline 85, large
		// enough for recognition to read.
		Bitmap photo = Bitmap.createBitmap(480, 120, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(56);
		canvas.drawText(text, 20, 85, paint);
		FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// The result is delivered only after the file is closed, so the field finds a complete
		// JPEG.
		shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private static View custom(AlertDialog dialog)
	{
		// The dialog's own view is the first child placed in android.R.id.custom.
		return ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
	}

	/** Waits for the thumbnail that fits the 120 x 90 dp box in place of the placeholder. */
	private static void waitForThumbnail(ViewGroup thumbnails, int i) throws Exception
	{
		// With density 1.5, for example, the width is 180 px. The wait ends when the drawable's
		// bitmap is that wide.
		int width = (int) (120 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
		Host.waitFor(() -> ((BitmapDrawable) ((ImageView) thumbnails.getChildAt(i)).getDrawable()).getBitmap().getWidth() == width, 10000);
	}

	@Test
	public void photosAndFilesAreShownViewedAndSaved() throws Exception
	{
		takePhoto("Photo", "Fox");
		takePhoto("Photo", "Den");
		// A second photo in the single Photo field replaces the first, leaving one thumbnail,
		// while the album keeps both.
		assertEquals(1, thumbnails("Photo").getChildCount());
		waitForThumbnail(thumbnails("Photo"), 0);
		takePhoto("Photo album", "One");
		takePhoto("Photo album", "Two");
		assertEquals(2, thumbnails("Photo album").getChildCount());
		thumbnails("Photo album").getChildAt(0).performClick();
		Intent view = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Tapping an album thumbnail opens that photo through a file Uri with ACTION_VIEW.
		assertEquals("file", view.getData().getScheme());

		text(field(form, "Attachment"), "Attach file").performClick();
		Intent picker = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.pdf");
		// The picker answers with a file Uri, whose path the attachment field stores.
		shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));

		Record sample = leave(null);
		// The first photo path is the file opened from the album's first thumbnail. Field 225
		// holds both album photos and field 223 holds the attachment's path.
		assertEquals(view.getData().getPath(), sample.getFirstPhotoPath());
		assertEquals(2, sample.getMediaFields(sample.recordStruct.getField(225)).size());
		assertEquals(report.getPath(), sample.getString(sample.recordStruct.getField(223), null));
	}

	@Test
	public void signatureDrawnInTheDialogIsSavedAsPng() throws Exception
	{
		text(field(form, "Signature"), "Sign").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View pad = custom(dialog);
		// Pending main-thread work runs before the pad is touched, because the stroke's end is
		// placed from the pad's width.
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// One horizontal stroke is drawn at y 40, from x 20 to 5 px short of the right edge.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, pad.getWidth() - 5, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, pad.getWidth() - 5, 40, 0));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForThumbnail(thumbnails("Signature"), 0);

		String path = leave(null).getString(db.getSampleRecordStruct(null).getField(229), null);
		assertTrue(path.endsWith(".png"));
		Bitmap signature = BitmapFactory.decodeFile(path);
		// The PNG keeps the pad's width. A point on the stroke must be black, and (100, 80), off
		// the stroke, must be white.
		assertEquals(pad.getWidth(), signature.getWidth());
		assertEquals(Color.BLACK, signature.getPixel(pad.getWidth() - 10, 40));
		assertEquals(Color.WHITE, signature.getPixel(100, 80));
	}

	/** Types the user in the field's search dialog: the dialog of the user's videos. */
	private ListView searchYoutube(String user)
	{
		text(form, "Set youtube video").performClick();
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) custom(search)).setText(user);
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper is idled so the next dialog is up before its view is cast to ListView.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) custom(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void youtubeVideoIsChosenFromTheUploadsOfAKnownUserOnly() throws Exception
	{
		searchYoutube("nobody-here");
		// For an unknown user, the video list gives way to a dialog that reports the HTTP 404.
		Host.waitFor(() -> !(custom(ShadowAlertDialog.getLatestAlertDialog()) instanceof ListView), 10000);
		assertEquals("Could not connect to youtube: HTTP/1.1 404 Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ListView videos = searchYoutube("meadowwatch");
		Host.waitFor(() -> videos.getAdapter() != null, 10000);
		assertEquals(2, videos.getCount());
		// The second of the two videos is picked. Its thumbnail, child 1 of the entry, must load,
		// and field 227 then holds that video's id.
		videos.performItemClick(null, 1, 1);
		ViewGroup thumbnail = (ViewGroup) thumbnails("YouTube video").getChildAt(0);
		Host.waitFor(() -> ((ImageView) thumbnail.getChildAt(1)).getDrawable() instanceof BitmapDrawable, 10000);
		assertEquals("Hq7RbN2xVcE", leave(null).getString(db.getSampleRecordStruct(null).getField(227), null));
	}

	@Test
	public void ocrReadsTheFirstPhotoOrAsksForOne() throws Exception
	{
		text(form, "Recognize").performClick();
		// Without a photo, Recognize only shows the please-create-an-image message.
		assertEquals(c.get().getString(R.string.please_create_an_image_first), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		takePhoto("Photo album", "HELLO 42");
		text(form, "Recognize").performClick();
		EditText text = (EditText) field(form, "Text from photo").findViewById(R.id.editText);
		// Recognition gets a longer limit, 30000, than the other waits. The text goes into the
		// field and is saved in field 228.
		Host.waitFor(() -> text.getText().length() > 0, 30000);
		assertEquals("HELLO 42", text.getText().toString());
		assertEquals("HELLO 42", leave(null).getString(db.getSampleRecordStruct(null).getField(228), null));
	}
}
