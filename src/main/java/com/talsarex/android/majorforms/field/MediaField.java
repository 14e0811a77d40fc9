/*
 * Lets the user capture or pick files for a record and shows the record's files as tappable
 * thumbnails. The writable view adds one button per capture kind that the field type allows; a tap
 * starts the matching platform intent with the field id as request code, keeping the target file
 * in pendingFile for photo and video. onActivityResult takes that file or resolves the returned
 * uri to a path, appends or replaces the stored path, and rebuilds the thumbnails through
 * showFiles, which draws into the layout of the latest view. SampleImagesAdapter loads each
 * thumbnail through the shared image manager.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms_1026.R;

import java.io.File;
import java.util.List;

/**
 * Files of types 40 photo, 41 video, 42 voice, 43 attachment, 44 media (a photo or a video), 45
 * photo album and 46 media album: the device's app for the type makes or picks the file, whose path
 * becomes the field's value (albums keep many, the others one).
 */
public class MediaField extends AppField {

	/**
	 * Indices into ACTIONS: each kind's intent action sits at its own position, so the two must
	 * stay in the same order.
	 */
	private static final int PHOTO = 0, VIDEO = 1, SOUND = 2, FILE = 3;
	private static final String[] ACTIONS = {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE,
			MediaStore.Audio.Media.RECORD_SOUND_ACTION, Intent.ACTION_GET_CONTENT};

	/** The file that the camera was asked to write, until its result comes. */
	private File pendingFile;
	/** The thumbnails of the most recently created view. */
	private LinearLayout layout;

	public MediaField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

	@Override
	public View createWritableView(final Activity activity, Record record) {
		LinearLayout root = createView(activity, record, true);
		LinearLayout buttons = new LinearLayout(activity);
		// Photo, media and both album types get a camera button, and media and media album also
		// get a video button, so one field can offer both; voice and attachment get one button
		// each.
		if (fieldTypeId == Consts.FIELD_TYPE_PHOTO || fieldTypeId == Consts.FIELD_TYPE_MEDIA || fieldTypeId == Consts.FIELD_TYPE_PHOTO_ALBUM || fieldTypeId == Consts.FIELD_TYPE_MEDIA_ALBUM)
			addButton(activity, buttons, R.string.take_photo, PHOTO);
		if (fieldTypeId == Consts.FIELD_TYPE_VIDEO || fieldTypeId == Consts.FIELD_TYPE_MEDIA || fieldTypeId == Consts.FIELD_TYPE_MEDIA_ALBUM)
			addButton(activity, buttons, R.string.record_video, VIDEO);
		if (fieldTypeId == Consts.FIELD_TYPE_VOICE)
			addButton(activity, buttons, R.string.record_sound, SOUND);
		if (fieldTypeId == Consts.FIELD_TYPE_ATTACHMENT)
			addButton(activity, buttons, R.string.attach_file, FILE);
		root.addView(buttons);
		return root;
	}

	@Override
	public View createReadonlyView(Activity activity, Record record) {
		return createView(activity, record, false);
	}

	private LinearLayout createView(Activity activity, Record record, boolean writable) {
		LinearLayout root = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field, null);
		setTitle(root);
		layout = (LinearLayout) root.findViewById(R.id.layout);
		showFiles(activity, record, writable);
		return root;
	}

	/**
	 * Fills the thumbnails from the adapter; a tap views the file.
	 */
	private void showFiles(final Activity activity, Record record, boolean writable) {
		layout.removeAllViews();
		// Each call starts from an empty layout and adds one thumbnail per entry the record
		// returns for this field, so it can run again after a change.
		SampleImagesAdapter adapter = new SampleImagesAdapter(activity, record.getMediaFields(this), writable);
		for (int i = 0; i < adapter.getCount(); i++) {
			final MediaFieldData data = (MediaFieldData) adapter.getItem(i);
			View v = adapter.getView(i, null, layout);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onViewMedia(data, activity);
				}
			});
			layout.addView(v);
		}
	}

	private void addButton(final Activity activity, LinearLayout buttons, int text, final int kind) {
		Button button = new Button(activity);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ACTIONS[kind]);
				// Only photo and video get a target file; sound and the file picker answer a uri
				// instead. Each tap overwrites pendingFile, so only the last capture started is
				// remembered.
				pendingFile = kind == PHOTO ? MainActivity.imageManager.newPhotoFile(activity)
						: kind == VIDEO ? MainActivity.imageManager.newVideoFile(activity) : null;
				if (pendingFile != null)
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pendingFile));
				else if (kind == PHOTO || kind == VIDEO)
					return; // no storage: newFile told the user
				if (kind == FILE)
					intent.setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
				activity.startActivityForResult(intent, appFieldId);
			}
		});
		buttons.addView(button);
	}

	/**
	 * The camera wrote the pending file; the recorder and the picker answer the file's uri.
	 */
	@Override
	public void onActivityResult(Activity activity, Record record, Intent data) {
		// A pending camera file goes before the intent's data; it is cleared before the null
		// check, so the next result does not reuse it.
		String path = pendingFile != null ? pendingFile.getPath()
				: data == null || data.getData() == null ? null : localPath(activity, data.getData());
		pendingFile = null;
		if (path == null)
			return;
		// Album types add the path to those already kept; the single-file types replace the stored
		// path.
		if (fieldTypeId == Consts.FIELD_TYPE_PHOTO_ALBUM || fieldTypeId == Consts.FIELD_TYPE_MEDIA_ALBUM)
			record.addString(this, path);
		else
			record.setString(this, path);
		showFiles(activity, record, true);
	}

	private static String localPath(Activity activity, Uri uri) {
		// A file uri already holds the path; other uris are asked for the media DATA column, and
		// null comes back when the resolver gives no row.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor c = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		try {
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Opens the file in the device's viewer for its type: a local file, or the attachment on the
	 * server.
	 */
	public static void onViewMedia(MediaFieldData mediaFieldData, Activity activity) {
		String path = mediaFieldData.path;
		// A path starting with "/" is a local file; any other is appended to the attachment base
		// URL, e.g. "a/b.jpg" becomes that base followed by "a/b.jpg".
		Uri uri = path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(Local.getAttachmentBaseUrl() + path);
		// The type comes from the text after the last dot, lower-cased; a path without a dot uses
		// the whole path, and an unknown extension gives a null type.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase());
		activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type));
	}

	/**
	 * Thumbnails of files, local or on the server, in a form that can change them (writable) or
	 * not; they look the same either way.
	 */
	public static class SampleImagesAdapter extends BaseAdapter {
		private final Context context;
		private final List<MediaFieldData> mediaFields;

		public SampleImagesAdapter(Context context, List<MediaFieldData> mediaFields, boolean writable) {
			this.context = context;
			this.mediaFields = mediaFields;
		}

		@Override
		public int getCount() {
			return mediaFields.size();
		}

		@Override
		public Object getItem(int position) {
			return mediaFields.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call builds a new ImageView showing the generic file icon until a loaded bitmap
			// replaces it.
			final ImageView view = new ImageView(context);
			view.setPadding(5, 5, 5, 5);
			view.setImageResource(R.drawable.media_file);
			float density = context.getResources().getDisplayMetrics().density;
			final MediaFieldData data = mediaFields.get(position);
			// The requested size is 120 by 90 dp in pixels, e.g. 240 by 180 at density 2; a load
			// without a bitmap leaves the icon.
			MainActivity.imageManager.loadImage(data.path, null, new Point((int) (120 * density), (int) (90 * density)), true,
					new ImageManager.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String path, Object tag, Throwable e) {
							if (bitmap != null)
								view.setImageBitmap(bitmap);
						}
					});
			return view;
		}
	}

}
