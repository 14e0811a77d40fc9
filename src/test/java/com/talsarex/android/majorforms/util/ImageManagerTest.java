package com.talsarex.android.majorforms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.talsarex.android.majorforms.AppTest;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.SyncServiceTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Host;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest extends AppTest
{
	/**
	 * loadImage answers through a callback, so the bitmap and local path are collected and awaited
	 * for up to 10 s.
	 */
	private static Object[] load(String path, Point resize, boolean decode) throws Exception
	{
		final List<Object[]> got = new ArrayList<Object[]>();
		MainActivity.imageManager.loadImage(path, null, resize, decode, (bitmap, localPath, tag, e) -> got.add(new Object[]{bitmap, localPath}));
		Host.waitFor(() -> !got.isEmpty(), 10000);
		return got.get(0);
	}

	@Test
	public void syncedPhotoAndVideoComeBackFromServerAsFilesAndScaledThumbnails() throws Exception
	{
		LocalDatabase db = SyncServiceTest.loggedIn("anna", "meadow7");
		File photo = SyncServiceTest.takePhoto(400, 200);
		byte[] photoBytes = Files.readAllBytes(photo.toPath());
		Record find = SyncServiceTest.saveFind(db, "Fox den", photo);
		File video = MainActivity.imageManager.newVideoFile(RuntimeEnvironment.getApplication());
		// The nanoTime makes the video content unique for this run.
		Files.write(video.toPath(), ("video of the den " + System.nanoTime()).getBytes("UTF-8"));
		RecordStruct rs = db.getSampleRecordStruct(null);
		find.setString(rs.getField(221), video.getPath());
		find.save();
		SyncServiceTest.runSync();
		Record synced = db.getCachedSample(find.localId, null);
		String photoPath = synced.getString(rs.getField(220), null);
		assertFalse(photo.exists());

		// Loading without decoding returns a local file holding the photo's original bytes.
		Object[] file = load(photoPath, null, false);
		assertArrayEquals(photoBytes, Files.readAllBytes(new File((String) file[1]).toPath()));
		Bitmap thumb = (Bitmap) load(photoPath, new Point(100, 100), true)[0];
		// A 400×200 photo fitted into 100×100 keeps its 2:1 aspect, giving 100×50.
		assertEquals(100, thumb.getWidth());
		assertEquals(50, thumb.getHeight());
		Bitmap videoThumb = (Bitmap) load(synced.getString(rs.getField(221), null), new Point(80, 80), true)[0];
		// The video thumbnail fitted into 80×80 comes out 80×60.
		assertEquals(80, videoThumb.getWidth());
		assertEquals(60, videoThumb.getHeight());
	}

	@Test
	public void deleteUnusedFilesKeepsWhatValuesReferTo() throws Exception
	{
		LocalDatabase db = dbWithStruct();
		ImageManager im = MainActivity.imageManager;
		assertTrue(im.getAttachments().isEmpty());
		// A name in the 40-hex-digit form that synced files take.
		String server = "0123456789abcdef0123456789abcdef01234567";
		File used = new File(im.getPhotosDir(), "2024-05-06-07-08-09.jpg");
		File unused = new File(im.getPhotosDir(), "2024-05-06-07-08-10.jpg");
		File foreign = new File(im.getPhotosDir(), "notes.txt");
		File serverCopy = new File(im.getAppDir(), ".server/" + server + ".3gp");
		File serverThumb = new File(im.getAppDir(), ".thumb_80x80/" + server + ".jpg");
		File staleThumb = new File(im.getAppDir(), ".thumb_80x80/old/" + server.replace('0', 'f') + ".jpg");
		for (File f : new File[]{used, unused, foreign, serverCopy, serverThumb, staleThumb})
		{
			f.getParentFile().mkdirs();
			// One byte is enough, since only whether a file exists is checked.
			Files.write(f.toPath(), new byte[]{1});
		}
		Record find = SyncServiceTest.saveFind(db, "Badger", used);
		// Field 221 refers to the server copy by name, so that copy and its 80×80 thumbnail count
		// as used.
		find.setString(db.getSampleRecordStruct(null).getField(221), server + ".3gp");
		find.save();

		// The used photo, the non-media file and the server copy with its thumbnail stay; the
		// unreferenced timestamped photo is deleted, and so is the whole "old" thumbnail folder.
		im.deleteUnusedFiles(MainActivity.pdb);
		assertTrue(used.exists() && foreign.exists() && serverCopy.exists() && serverThumb.exists());
		assertFalse(unused.exists());
		assertFalse(staleThumb.getParentFile().exists());
	}
}
