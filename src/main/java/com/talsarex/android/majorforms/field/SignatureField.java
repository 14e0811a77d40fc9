/*
 * Lets the user draw a signature in a dialog, saves it as a PNG file and stores the file's path in
 * the record. Both the writable and the read-only view show the field's first media file as an
 * image. createView stores its inner layout in the shared layout field, and showSignature redraws
 * into whichever layout was stored last. The nested view gathers touch points into one Path and
 * renders it onto a white bitmap for saving.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A signature that the user draws in a dialog, kept as a PNG file like the other attachments.
 */
public class SignatureField extends AppField {

	/** The image of the most recently created view. */
	private LinearLayout layout;

	public SignatureField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, final Record record) {
		LinearLayout root = createView(activity, record);
		Button sign = new Button(activity);
		sign.setText(R.string.sign);
		sign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSignDialog(activity, record);
			}
		});
		root.addView(sign);
		return root;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return createView(activity, record);
	}

	private LinearLayout createView(Activity activity, Record record) {
		LinearLayout root = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field, null);
		setTitle(root);
		layout = (LinearLayout) root.findViewById(R.id.layout);
		showSignature(activity, record);
		return root;
	}

	private void showSignature(Activity activity, Record record) {
		layout.removeAllViews();
		// Only the first file is shown. With no files the layout stays empty, since it was cleared
		// just above.
		MediaField.SampleImagesAdapter adapter = new MediaField.SampleImagesAdapter(activity, record.getMediaFields(this), false);
		if (adapter.getCount() > 0)
			layout.addView(adapter.getView(0, null, layout));
	}

	private void showSignDialog(final Activity activity, final Record record) {
		final SignatureView view = new SignatureView(activity);
		new AlertDialog.Builder(activity).setTitle(name).setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If nothing was drawn, nothing is saved and the field keeps any earlier
						// signature.
						if (view.path.isEmpty())
							return;
						File file = MainActivity.imageManager.newFile(activity, "png");
						// If no file can be made, the dialog closes without changing anything.
						if (file == null)
							return;
						try {
							FileOutputStream out = new FileOutputStream(file);
							try {
								view.bitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
							} finally {
								// The stream is closed even if compressing throws. A failing close
								// is caught by the handler below.
								out.close();
							}
						} catch (IOException e) {
							Util.showAlert(activity, e);
							// On failure the record keeps its old value and the alert shows the
							// error.
							return;
						}
						record.setString(SignatureField.this, file.getPath());
						// Redraws the stored layout so that the new image shows at once.
						showSignature(activity, record);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * A white pad, 300 x 150 dp unless the dialog gives it another size, that the finger draws
	 * black strokes on; the image is the pad's own size.
	 */
	private static class SignatureView extends View {
		final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int width, height;

		SignatureView(Context context) {
			super(context);
			float density = context.getResources().getDisplayMetrics().density;
			// These are preferred sizes in pixels; at density 2, for example, the pad is 600 x 300
			// and the stroke is 6 pixels wide.
			width = (int) (300 * density);
			height = (int) (150 * density);
			setBackgroundColor(Color.WHITE);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3 * density);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// resolveSize keeps the preferred size unless the parent's measure spec limits or
			// fixes it.
			setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A down event starts a new stroke. Every other action, including move and up, extends
			// the current stroke, so separate touches are not joined.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				path.moveTo(event.getX(), event.getY());
			else
				path.lineTo(event.getX(), event.getY());
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		Bitmap bitmap() {
			// The bitmap is drawn at the view's laid-out size. It is filled white first because
			// only the path, not the view's background, is drawn onto this canvas, so the PNG gets
			// an opaque white background.
			Bitmap ret = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(ret);
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			return ret;
		}
	}

}
