package com.talsarex.android.majorforms.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.talsarex.android.majorforms.AppTest;
import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.record.Record;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import standin.Host;
import standin.StandInServer;

public class SyncServiceTest extends AppTest
{
	/** Logs the default profile in (as LoginActivity saves it) and gives the database with the structure. */
	public static LocalDatabase loggedIn(String name, String password) throws Exception
	{
		LocalDatabase db = dbWithStruct();
		// Sets the credentials on the default profile held by the static MainActivity.pdb, as the
		// login screen would.
		Profile p = MainActivity.pdb.load();
		p.loginname = name;
		p.pwd = password;
		MainActivity.pdb.save(RuntimeEnvironment.getApplication(), p);
		return db;
	}

	/** A site with a find that has a title and the photo, saved. */
	public static Record saveFind(LocalDatabase db, String title, File photo)
	{
		Record site = db.getCollectionRecordStruct().newRecord();
		// Field 101 of the collection structure holds the site name, and field 220 of the sample
		// holds the photo's local path until sync.
		site.setString(db.getCollectionRecordStruct().getField(101), "North meadow");
		site.save();
		RecordStruct rs = db.getSampleRecordStruct(null);
		Record find = rs.newRecord();
		find.collectionId = site.localId;
		find.setString(rs.getField(201), title);
		find.setString(rs.getField(220), photo.getPath());
		find.save();
		return find;
	}

	/** A new photo of the camera, width x height. */
	public static File takePhoto(int width, int height) throws Exception
	{
		// Writes a black RGB JPEG of the given size to a new photo file from the image manager.
		File photo = MainActivity.imageManager.newPhotoFile(RuntimeEnvironment.getApplication());
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		return photo;
	}

	/** Runs the sync services that were started (or starts one) and gives what the run notified. */
	public static SyncService.SyncNotification runSync() throws Exception
	{
		final List<SyncService.SyncNotification> got = new ArrayList<SyncService.SyncNotification>();
		// The notification listener list is static, so the listener is removed again after the run
		// to keep it from collecting notifications in later tests.
		SyncService.SyncNotificationListener listener = got::add;
		SyncService.addSyncNotificationListener(listener);
		Application app = RuntimeEnvironment.getApplication();
		// Starts a service only when none is already queued, so a sync started by the app is not
		// doubled.
		if (org.robolectric.Shadows.shadowOf(app).peekNextStartedService() == null)
			app.startService(new Intent(app, SyncService.class));
		Host.runStartedServices();
		// Waits up to 20 s for the first notification.
		Host.waitFor(() -> !got.isEmpty(), 20000);
		SyncService.removeSyncNotificationListener(listener);
		// Joins threads named "sync" for up to 5 s each, so later database reads do not race the
		// end of the run.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("sync"))
				t.join(5000);
		return got.get(0);
	}

	@Test
	public void syncSendsNewRecordsWithPhotoAndKeepsServerIds() throws Exception
	{
		LocalDatabase db = loggedIn("anna", "meadow7");
		File photo = takePhoto(40, 20);
		Record find = saveFind(db, "Oak gall", photo);

		SyncService.SyncNotification sn = runSync();
		assertEquals(1, sn.numStruct);
		assertEquals(1, sn.numCollections);
		assertEquals(1, sn.numSamples);
		assertEquals(3, sn.numValues);
		// numTotal is the sum of the four counts: 1 + 1 + 1 + 3 = 6.
		assertEquals(6, sn.numTotal());
		String path = db.getCachedSample(find.localId, null).getString(db.getSampleRecordStruct(null).getField(220), null);
		// After upload the photo field holds a 40-hex-digit name with .jpg, and the local file is
		// gone.
		assertTrue(path, path.matches("[0-9a-f]{40}\\.jpg"));
		assertFalse(photo.exists());
		assertEquals(2L, (long) db.getQueryValueLong("select count(*) from share_group", null));

		JSONObject stored = new JSONObject(read(new File(StandInServer.STORE, "data/member_501.json")));
		String sampleId = db.getQueryValueString("select server_id from sample where id=?", find.id.toString());
		JSONObject title = stored.getJSONObject("field_value").getJSONObject(
				db.getQueryValueString("select server_id from field_value where app_field_id=201 and sample_id=?", find.id.toString()));
		assertEquals("Oak gall", title.getString("text_value"));
		assertEquals(sampleId, title.getString("sample_id"));
		assertEquals(db.getQueryValueString("select server_id from collection"), stored.getJSONObject("sample").getJSONObject(sampleId).getString("collection_id"));
	}

	@Test
	public void nextSyncSendsOnlyWhatChanged() throws Exception
	{
		LocalDatabase db = loggedIn("bert", "oak-tree");
		Record find = saveFind(db, "Pine cone", takePhoto(30, 30));
		runSync();
		String serverId = db.getQueryValueString("select server_id from sample where id=?", find.id.toString());
		// Backdating the first sync's rows leaves the edited sample as the only changed one, so
		// the structure and the collection report 0.
		db.execSQL("update sample set modified='2000-01-01 00:00:00'", null);
		db.execSQL("update collection set modified='2000-01-01 00:00:00'", null);

		Record loaded = db.getCachedSample(find.localId, null);
		loaded.setString(db.getSampleRecordStruct(null).getField(206), "Under the old pine");
		loaded.save();
		SyncService.SyncNotification sn = runSync();
		assertEquals(0, sn.numStruct);
		assertEquals(0, sn.numCollections);
		assertEquals(1, sn.numSamples);
		assertEquals(3, sn.numValues);
		// The changed sample keeps its server id, so the second sync updates the stored record
		// rather than creating a new one.
		assertEquals(serverId, db.getQueryValueString("select server_id from sample where id=?", find.id.toString()));
	}

	@Test
	public void crashReportsGoThroughTheDefaultHandlerAndReachServerWithDatabase() throws Exception
	{
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Installs a recorder as default handler before dbWithStruct; whatever handler is default
		// afterwards must pass the crash on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		try
		{
			dbWithStruct();
			// The nanoTime in the message tells this report apart from any earlier ones in the
			// crash folder.
			IllegalStateException crash = new IllegalStateException("crash " + System.nanoTime());
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, passedOn.get(0));

			Server.sendCrashreport(crash, true);
			File dir = new File(StandInServer.STORE, "crash");
			// Creating the folder keeps listFiles from returning null before the first report
			// arrives.
			dir.mkdirs();
			File[] report = new File[1];
			Host.waitFor(() -> {
				for (File f : dir.listFiles())
					if (f.getName().endsWith(".json") && read(f).contains(crash.getMessage()))
						report[0] = f;
				return report[0] != null;
			}, 10000);
			JSONObject sent = new JSONObject(read(report[0]));
			assertEquals(IllegalStateException.class.getName(), sent.getString("name"));
			assertTrue(sent.getString("stacktrace").contains("crashReportsGoThroughTheDefaultHandler"));
			byte[] header = new byte[15];
			// The database copy sits next to the report as .db.gz; its first 15 bytes must be the
			// SQLite header text.
			new GZIPInputStream(new FileInputStream(report[0].getPath().replace(".json", ".db.gz"))).read(header);
			assertEquals("SQLite format 3", new String(header, "US-ASCII"));
		} finally
		{
			// Restores the handler that was default before, even if the test fails.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/**
	 * Rethrows I/O errors unchecked so the method can be called inside lambdas.
	 */
	private static String read(File file)
	{
		try
		{
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
