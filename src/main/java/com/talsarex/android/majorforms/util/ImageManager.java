/*
 * Manages the app's photo and video files on external storage. It names new capture files, locates
 * or builds cached server copies and thumbnails, decodes bitmaps in the background, and deletes
 * files that no stored value refers to. A path starting with "/" is a local file, and any other
 * path is fetched from the server URLs that Local provides. loadImage queues a Loader on a single
 * background thread; the Loader creates the cached file when it is missing, optionally decodes it
 * and applies the EXIF rotation, then posts its callback through the handler.
 */
package com.talsarex.android.majorforms.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.db.ProfileDatabase;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms_1026.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageManager {

	public static final String SERVER_DIRNAME = ".server";
	public static final String THUMBS_DIR_PREFIX = ".thumb_";
	public static final String PHOTOS_DIRNAME = "photos";

	/**
	 * Called on the handler's thread with a bitmap or null, the local file path, the caller's tag
	 * and any error.
	 */
	public interface ImageCallback {
		void imageLoaded(Bitmap bitmap, String path, Object tag, Throwable e);
	}

	/**
	 * One load request. localFile is fixed at construction from the path and resize, and canceled
	 * is checked only before work starts, so cancelling a running loader does not stop it.
	 */
	public class Loader implements Runnable {
		private final String path;
		private final Point resize;
		private final boolean decodeBitmap;
		private final ImageCallback callback;
		private final Object tag;
		private Bitmap bitmap;
		private File localFile;
		private boolean canceled;

		public Loader(String path, Object tag, Point resize,
				boolean decodeBitmap, ImageCallback callback) {
			this.path = path;
			this.tag = tag;
			this.resize = resize;
			this.decodeBitmap = decodeBitmap;
			this.callback = callback;
			this.localFile = getLocalPath(path, resize);
		}

		public void cancel() {
			canceled = true;
		}

		/**
		 * Builds the local file only when it does not exist yet. On failure it posts the error to
		 * the callback and returns without decoding, leaving bitmap null.
		 */
		public void loadSlow() {

			if (!localFile.exists())
				try {
					createCachedFile(path, resize, localFile);
				} catch (final Throwable e) {
					handler.post(new Runnable() {
						public void run() {
							if (callback != null)
								callback.imageLoaded(null, localFile.getPath(),
										tag, e);
						}
					});
					Log.e("Could not load image", "[" + path + "]=>["
							+ localFile + "]", e);
					return;
				}

			// When decodeBitmap is false, only the file is prepared, and the callback receives a
			// null bitmap together with the file path.
			if (decodeBitmap) {
				bitmap = bitmapFromLocalFile(localFile);
				bitmap = applyExif(localFile, bitmap);
			}
		}

		public void run() {
			if (!canceled) {
				loadSlow();
				handler.post(new Runnable() {
					public void run() {
						if (callback != null)
							callback.imageLoaded(bitmap, localFile.getPath(),
									tag, null);
					}
				});

			}
		}
	}

	/**
	 * Null unless the constructor was asked to create it, yet Loader posts every callback through
	 * it, so background loading needs an instance built with createUICallbackThread true. new
	 * Handler() binds to the constructing thread's looper.
	 */
	private Handler handler;
	private final Context context;
	/**
	 * A single worker, so loaders run one at a time in submission order.
	 */
	private ExecutorService singleThreadExecutor;

	public ImageManager(Context context, boolean createUICallbackThread) {
		this.context = context;
		this.singleThreadExecutor = Executors.newSingleThreadExecutor();
		if (createUICallbackThread)
			this.handler = new Handler();
	}

	public File getAppDir() {
		File sdCardPath = Environment.getExternalStorageDirectory();
		return new File(sdCardPath,
				context.getString(R.string.app_photo_sdcard_path));
	}

	public File getPhotosDir() {
		return new File(getAppDir(), PHOTOS_DIRNAME);
	}

	public File newPhotoFile(Context context) {
		return newFile(context, "jpg");
	}

	public File newVideoFile(Context context) {
		return newFile(context, "3gp");
	}

	/**
	 * Creates the photos directory if needed; if it still does not exist, an alert is shown and
	 * null is returned. The name is the current time as yyyy-MM-dd-HH-mm-ss plus the extension, a
	 * pattern isOurFile recognises, so two calls within the same second yield the same file.
	 */
	public File newFile(Context context, String extension) {
		File dir = getPhotosDir();
		dir.mkdirs();
		File ret;
		if (!dir.exists()) {
			Util.showAlert(context,
					context.getString(R.string.please_insert_an_sd_card));
			ret = null;
		} else {
			ret = new File(dir, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
					.format(new Date())
					+ "." + extension);
		}
		return ret;
	}

	/**
	 * With resize 100x80 the file lives under ".thumb_100x80" in the app directory, otherwise
	 * under ".server". An absolute local path is nested as a child, so the thumbnail of "/a/b.jpg"
	 * ends up at ".thumb_100x80/a/b.jpg". Non-image paths get a .jpg extension because their
	 * thumbnail is a JPEG.
	 */
	private File getCachedFilePath(String path, Point resize) {
		File dir = getAppDir();
		if (resize != null) {
			if (!Util.isImage(path))
				path = Util.changeExtension(path, "jpg");
			dir = new File(dir, THUMBS_DIR_PREFIX + resize.x + "x" + resize.y);
		} else
			dir = new File(dir, SERVER_DIRNAME);
		return new File(dir, path);
	}

	/**
	 * Only direct subdirectories of the app directory named photos or .server, or starting with
	 * .thumb_, count; a missing or unreadable app directory gives an empty list.
	 */
	public List<File> getAttachmentRoots() {
		List<File> ret = new ArrayList<File>();
		File[] files = getAppDir().listFiles();
		if (files == null)
			return ret;
		for (File dir : files)
			if (dir.isDirectory())
				if (dir.getName().equals(PHOTOS_DIRNAME)
						|| dir.getName().equals(SERVER_DIRNAME)
						|| dir.getName().startsWith(THUMBS_DIR_PREFIX))
					ret.add(dir);
		return ret;
	}

	/**
	 * Recurses through currentDir and pairs each file with its path relative to the root, keeping
	 * the leading separator: root ".../.server" and file ".../.server/a/b.jpg" give "/a/b.jpg".
	 */
	public List<Pair<File, String>> getAttachments(File attachmentRoot,
			File currentDir) {
		List<Pair<File, String>> ret = new ArrayList<Pair<File, String>>();
		for (File file : currentDir.listFiles())
			if (file.isDirectory() && !file.getName().equals(".")
					&& !file.getName().equals(".."))
				ret.addAll(getAttachments(attachmentRoot, file));
			else {
				ret.add(new Pair<File, String>(file, file.getPath()
						.substring(attachmentRoot.getPath().length())));
			}
		return ret;
	}

	public List<Pair<File, String>> getAttachments() {
		List<File> roots = getAttachmentRoots();
		List<Pair<File, String>> ret = new ArrayList<Pair<File, String>>();
		for (File attachmentRoot : roots)
			ret.addAll(getAttachments(attachmentRoot, attachmentRoot));
		return ret;
	}

	/**
	 * Only files named with newFile's timestamp, or with exactly 40 characters before a dot, are
	 * candidates for deletion; anything else under the roots is kept.
	 */
	private boolean isOurFile(File file) {
		return file.getName().matches(".{40}\\..*")
				|| file.getName().matches(
						"\\d\\d\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d.*");
	}

	/**
	 * Deletes the app's own files under the attachment roots that no value of any profile refers
	 * to, then the folders left empty. A value refers to a file by its absolute path, to a server
	 * copy or thumbnail by its path within the root, non-image thumbnails ending in .jpg.
	 */
	public void deleteUnusedFiles(ProfileDatabase pdb) {
		if (!getAppDir().isDirectory())
			return;
		Set<String> used = new HashSet<String>();
		for (Long profileId : pdb.getProfileIds()) {
			LocalDatabase db = new LocalDatabase(context, profileId, false);
			Cursor c = db.getReadableDatabase().rawQuery(
					"select text_value from field_value where deleted is null and text_value is not null", null);
			try {
				while (c.moveToNext()) {
					// Values get a leading "/" so they compare against the relative paths from
					// getAttachments; an absolute local value thus also matches its thumbnails,
					// which are nested under the same path.
					String path = c.getString(0).startsWith("/") ? c.getString(0) : "/" + c.getString(0);
					used.add(path);
					used.add(Util.changeExtension(path, "jpg"));
				}
			} finally {
				c.close();
				db.close();
			}
		}
		// A file is kept when either its path within the root or its full path is in the used set.
		for (Pair<File, String> attachment : getAttachments())
			if (isOurFile(attachment.first) && !used.contains(attachment.second)
					&& !used.contains(attachment.first.getPath()))
				attachment.first.delete();
		for (File root : getAttachmentRoots())
			deleteEmptyDirectories(root);
	}

	/**
	 * Delete current directory if it contains no files
	 * 
	 * @param dir
	 *            Starting directory.
	 * @return Number of files in the current directory and all of its
	 *         subdirectories.
	 */
	private int deleteEmptyDirectories(File dir) {
		// Counts files only; the directory passed in is deleted too when nothing below it holds a
		// file.
		int numFiles = 0;
		for (File f : dir.listFiles())
			if (f.isDirectory() && !f.getName().equals(".")
					&& !f.getName().equals(".."))
				numFiles += deleteEmptyDirectories(f);
			else if (f.isFile())
				numFiles += 1;
		if (numFiles == 0)
			dir.delete();
		return numFiles;
	}

	/**
	 * Works synchronously on the calling thread and only when the local or cached file already
	 * exists; otherwise it returns null without fetching anything.
	 */
	public Bitmap getImageIfExists(String uri, Point resize, ImageCallback callback) {
		Loader loader = new Loader(uri, null,
				resize, true, callback);
		Bitmap bitmap = null;
		if (loader.localFile.exists()) {
			loader.loadSlow();
			bitmap = loader.bitmap;
		}
		return bitmap;
	}

	public Loader loadImage(String uri, Object tag, Point resize,
			boolean decodeBitmap, ImageCallback callback) {
		Loader loader = new Loader(uri, tag, resize, decodeBitmap, callback);
		try {
			// A rejected submission is dropped silently; the loader is still returned, but its
			// callback never runs.
			singleThreadExecutor.submit(loader);
		} catch (RejectedExecutionException e) {
		}
		return loader;
	}

	/**
	 * shutdownNow interrupts the running loader and discards queued ones, whose callbacks never
	 * fire; later requests go to the fresh executor.
	 */
	public void stopLoading() {
		singleThreadExecutor.shutdownNow();
		singleThreadExecutor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Fits the source into the target box while keeping its aspect ratio: source 400x200 into
	 * 100x100 has aspect 2 > 1, so width is 100 and height is 100*200/400 = 50.
	 */
	public static PointF scale(float sourceWidth, float sourceHeight,
			float targetMaxWidth, float targetMaxHeight) {
		float width, height;
		float sourceAspect = sourceWidth / sourceHeight;
		float targetAspect = targetMaxWidth / targetMaxHeight;
		if (sourceAspect > targetAspect) {
			width = targetMaxWidth;
			height = targetMaxWidth * sourceHeight / sourceWidth;
		} else {
			width = targetMaxHeight * sourceWidth / sourceHeight;
			height = targetMaxHeight;
		}
		return new PointF(width, height);

	}

	/**
	 * Integer version of the same fit: 640x480 into 100x100 gives width 100 and height 100*480/640
	 * = 75, with the division truncating.
	 */
	public static Bitmap scale(Bitmap source, int targetWidth, int targetHeight) {
		int width, height;
		float sourceAspect = (float) source.getWidth() / source.getHeight();
		float targetAspect = (float) targetWidth / targetHeight;
		if (sourceAspect > targetAspect) {
			width = targetWidth;
			height = targetWidth * source.getHeight() / source.getWidth();
		} else {
			width = targetHeight * source.getWidth() / source.getHeight();
			height = targetHeight;
		}
		return Bitmap.createScaledBitmap(source, width, height, false);
	}

	/**
	 * Returns a new bitmap and leaves source unrecycled.
	 */
	public static Bitmap rotate(Bitmap source, int degrees) {
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), m, true);
	}

	/**
	 * Only in landscape, rotates the bitmap background of the view with id root by 90 degrees; a
	 * missing view or a background that is not a BitmapDrawable is logged and left as is.
	 */
	public static void setLandscapeRotatedBackground(Activity activity) {

		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			View view = activity.findViewById(R.id.root);
			try {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) view
						.getBackground();
				bitmapDrawable = new BitmapDrawable(rotate(
						bitmapDrawable.getBitmap(), 90));
				view.setBackgroundDrawable(bitmapDrawable);
			} catch (Exception e) {
				Log.e("", e.getMessage(), e);
			}
		}
	}

	/**
	 * Decodes the bounds only, then doubles the sample size while both dimensions still reach
	 * 1000. A 4000x3000 image goes to scale 2, then 4, where 1000x750 stops the loop, so it
	 * decodes at about 1000x750. A 3000x800 image stays at scale 1 because its height is already
	 * under 1000.
	 */
	public static Bitmap bitmapFromLocalFile(File localFile) {

		String localPath = localFile.getPath();

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(localPath, o);
		final int MAX_W_H = 1000;
		int scale = 1;
		while (o.outWidth / scale >= MAX_W_H && o.outHeight / scale >= MAX_W_H)
			scale *= 2;

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(localPath, o2);
	}

	/**
	 * Handles only the three plain rotations; other orientations and read errors return src
	 * unchanged. When it rotates, src is not recycled and a different bitmap is returned, which
	 * createCachedFile checks by identity.
	 */
	public static Bitmap applyExif(File localFile, Bitmap src) {
		Bitmap dst = src;
		try {
			ExifInterface exif = new ExifInterface(localFile.getPath());
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, 0);
			switch (orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				dst = ImageManager.rotate(src, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				dst = ImageManager.rotate(src, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				dst = ImageManager.rotate(src, 270);
				break;
			default:
				break;
			}
		} catch (IOException e) {
			Log.e("Exif Error", "Error", e);
		}
		return dst;
	}

	private void bytesFromNetwork(String path, Point resize, File localFile)
			throws IOException {
		Uri uri;
		// Without resize, the full file is fetched from the attachment base URL. A thumbnail
		// request passes width, height and image, and for non-images asks for "<name without
		// extension>_play.jpg".
		if (resize == null) {
			uri = Uri.parse(Local.getAttachmentBaseUrl() + path);
		} else {
			if (Util.isImage(path))
				uri = Uri.parse(Local.getAttachmentThumbnailUrl() + "?width="
						+ resize.x + "&height=" + resize.y + "&image=" + path);
			else
				uri = Uri.parse(Local.getAttachmentThumbnailUrl() + "?width="
						+ resize.x + "&height=" + resize.y + "&image="
						+ Util.removeExtension(path) + "_play.jpg");
		}
		DefaultHttpClient http = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(uri.toString());
			HttpResponse response = http.execute(get);
			// Only a 200 response writes the file; any other status returns without a file and
			// without an exception.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream in = response.getEntity().getContent();
				try {
					Util.inputStreamToFile(in, localFile);
					// An empty body leaves no file, and a failed write deletes the partial file
					// before rethrowing.
					if (localFile.length() == 0)
						localFile.delete();
				} catch (IOException e) {
					localFile.delete();
					throw e;
				}
			}
		} finally {
			// Shutting down the connection manager in finally releases the connection on every
			// path.
			http.getConnectionManager().shutdown();
		}
	}

	/**
	 * An absolute path without resize is the original file itself; everything else maps to the
	 * cache layout of getCachedFilePath.
	 */
	public File getLocalPath(String path, Point resize) {
		File localFile;
		if (path.startsWith("/") && resize == null) {
			localFile = new File(path);
		} else {
			localFile = getCachedFilePath(path, resize);
		}
		return localFile;
	}

	private void createCachedFile(String path, Point resize, File localFile)
			throws IOException {

		// Local sources become thumbnails, so resize must be non-null once decoding succeeds.
		// Decode errors are swallowed, and in that case no file is written.
		if (path.startsWith("/")) {
			// Create thumbnail from local file
			File srcLocalFile = new File(path);
			Bitmap bitmap = null;
			try {
				if (Util.isImage(path)) {
					bitmap = bitmapFromLocalFile(srcLocalFile);
				} else {
					// Create thumbnail from video
					bitmap = ThumbnailUtils.createVideoThumbnail(path,
							MediaStore.Video.Thumbnails.MINI_KIND);
				}
			} catch (Throwable e) {
			}
			if (bitmap != null) {
				Bitmap scaled = scale(bitmap, resize.x, resize.y);
				Bitmap rotated = applyExif(srcLocalFile, scaled);
				// Draw play button
				if (!Util.isImage(path)) {
					Canvas canvas = new Canvas(rotated);
					Bitmap playButton = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.empty_play);
					// Centres the play button: on a 100x75 thumbnail with a 40x40 button, it is
					// drawn at (30, 17).
					canvas.drawBitmap(playButton, rotated.getWidth() / 2
							- playButton.getWidth() / 2, rotated.getHeight() / 2
							- playButton.getHeight() / 2, null);
					playButton.recycle();
				}
				// Save bitmap
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The thumbnail is stored as JPEG quality 90. rotated is recycled only when
				// applyExif made a new bitmap, so scaled is not recycled twice.
				rotated.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				saveToCache(localFile, bos.toByteArray());
				bitmap.recycle();
				scaled.recycle();
				if (rotated != scaled)
					rotated.recycle();
			}
		} else {
			// Server files are downloaded into the cache directory, which is created first.
			localFile.getParentFile().mkdirs();
			bytesFromNetwork(path, resize, localFile);
		}
	}

	/**
	 * Creates missing parent directories and closes the stream even when the write fails.
	 */
	private void saveToCache(File localFile, byte[] imageBytes)
			throws IOException {
		localFile.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(localFile);
		try {
			os.write(imageBytes);
		} finally {
			os.close();
		}
	}

}
