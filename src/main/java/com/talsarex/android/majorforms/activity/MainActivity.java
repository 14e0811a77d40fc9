/*
 * Lists the default profile's collections and opens one in CollectionTabsActivity, on a tap or,
 * for a new one, through onNewCollection. The static fields are process-wide state that other
 * screens read. initGlobals fills them, and it has to run before getDb, which only returns the
 * database that initGlobals opened. onResume reloads the id list and registers for sync
 * notifications, which post a reload whenever a sync reports any records; onPause unregisters.
 * Every row loads its photos on one single-thread executor, which is shut down with the activity.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.db.ProfileDatabase;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sensor.GPSManager;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.util.ImageManager;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start screen: the collections of the default profile, each with its sample count and
 * photos. It also holds the app's globals, which every screen makes sure of through initGlobals.
 */
public class MainActivity extends Activity implements SyncService.SyncNotificationListener
{
	public static int app_id;
	public static ProfileDatabase pdb;
	public static Typeface font;
	public static ImageManager imageManager;
	public static GPSManager gpsManager;
	public static String dataDir;
	public static String svnRevision;
	/**
	 * Private, so only initGlobals and clearDb set it. It is null after clearDb until the next
	 * initGlobals.
	 */
	private static LocalDatabase db;

	private final Handler handler = new Handler();
	/**
	 * One background thread shared by the photo views of all rows, so their loads run one after
	 * another.
	 */
	private final ExecutorService loaderThread = Executors.newSingleThreadExecutor();
	/**
	 * The ids the adapter shows, in the order of getCollectionIds. refresh replaces them in place,
	 * so the adapter and the click listener always index the same list.
	 */
	private final List<LocalId> collectionIds = new ArrayList<LocalId>();
	private BaseAdapter adapter;

	/**
	 * Opens the profile database (making the default profile on first start) and the default
	 * profile's local database, once; the latter again after clearDb.
	 */
	public static synchronized void initGlobals(Context context)
	{
		// The application context outlives this activity, so the managers and databases built from
		// it do not hold on to the calling screen.
		Context app = context.getApplicationContext();
		// pdb marks the first call. Because the method is synchronized, this block runs once per
		// process.
		if (pdb == null)
		{
			app_id = app.getResources().getInteger(R.integer.app_id);
			dataDir = app.getApplicationInfo().dataDir;
			try
			{
				// svnRevision holds the package's versionName, and is null if the package can't be
				// found.
				svnRevision = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e)
			{
				svnRevision = null;
			}
			font = Typeface.DEFAULT;
			imageManager = new ImageManager(app, true);
			gpsManager = new GPSManager(app);
			pdb = new ProfileDatabase(app);
			// Uncaught exceptions are reported to the server, then handled as before (printed
			// when there was no handler).
			final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
			{
				@Override
				public void uncaughtException(Thread thread, Throwable e)
				{
					Server.sendCrashreport(e);
					if (previous != null)
						previous.uncaughtException(thread, e);
					else
						e.printStackTrace();
				}
			});
			// On first start there is no default profile, so one is made here before the local
			// database below asks for its id.
			if (pdb.getDefaultProfileId() == null)
				pdb.createDefaultProfile(System.currentTimeMillis());
		}
		// Checked apart from pdb, because this is the part that runs again after clearDb.
		if (db == null)
			db = new LocalDatabase(app, pdb.getDefaultProfileId(), true);
	}

	/**
	 * Neither synchronized nor initializing: it returns null before initGlobals and after clearDb.
	 */
	public static LocalDatabase getDb()
	{
		return db;
	}

	/**
	 * Closes and drops the local database. A screen that calls getDb before the next initGlobals
	 * gets null.
	 */
	public static synchronized void clearDb()
	{
		if (db != null)
			db.close();
		db = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initGlobals(this);
		setContentView(R.layout.activity_main);
		adapter = new CollectionsAdapter();
		ListView list = (ListView) findViewById(R.id.collectionList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes collectionIds, the same list that getCount reports.
				openCollection(collectionIds.get(position));
			}
		});
		// Runs on every creation. Calling startService on a service that is already running only
		// delivers one more start to it.
		startService(new Intent(this, SyncService.class));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Called again here, since clearDb may have dropped the database while another screen was
		// in front.
		initGlobals(this);
		// The listener is kept only while this screen is in front.
		SyncService.addSyncNotificationListener(this);
		refresh();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		SyncService.removeSyncNotificationListener(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		loaderThread.shutdownNow();
	}

	private void refresh()
	{
		collectionIds.clear();
		collectionIds.addAll(getDb().getCollectionIds());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSyncNotify(SyncService.SyncNotification sn)
	{
		// The reload is posted through handler, made on the main thread, so the list changes
		// there. A notification with a numTotal of 0 is dropped.
		if (sn.numTotal() > 0)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					refresh();
				}
			});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, R.string.menu_calendar, 0, R.string.menu_calendar);
		menu.add(0, R.string.menu_map, 0, R.string.menu_map);
		menu.add(0, R.string.menu_login, 0, R.string.menu_login);
		menu.add(0, R.string.menu_donate, 0, R.string.menu_donate);
		return true;
	}

	/**
	 * Each menu entry opens its screen; the items' ids are their titles' string ids.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// An id that matches none of the four gives null and goes to the default handling.
		Class<?> screen = item.getItemId() == R.string.menu_calendar ? CalendarActivity.class
				: item.getItemId() == R.string.menu_map ? MapViewActivity.class
				: item.getItemId() == R.string.menu_login ? LoginActivity.class
				: item.getItemId() == R.string.menu_donate ? DonateActivity.class : null;
		if (screen == null)
			return super.onOptionsItemSelected(item);
		startActivity(new Intent(this, screen));
		return true;
	}

	public void onNewCollection(View v)
	{
		// The new collection is auto-filled and saved before it is opened, so it has the localId
		// the tabs load it by.
		Record collection = getDb().getCollectionRecordStruct().newRecord();
		collection.autoFill();
		collection.save();
		openCollection(collection.localId);
	}

	private void openCollection(LocalId collectionId)
	{
		Intent intent = new Intent(this, CollectionTabsActivity.class);
		Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
		startActivity(intent);
	}

	/**
	 * One row a collection: its text (or the collection label and number), its sample count and
	 * its photos.
	 */
	private class CollectionsAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return collectionIds.size();
		}

		@Override
		public Object getItem(int position)
		{
			return collectionIds.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return collectionIds.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LocalId id = collectionIds.get(position);
			// A fresh row on each call, since convertView is not reused, so every row builds its
			// own photo view.
			LinearLayout row = new LinearLayout(MainActivity.this);
			row.setOrientation(LinearLayout.VERTICAL);
			TextView label = new TextView(MainActivity.this);
			label.setTypeface(font, Typeface.BOLD);
			label.setTextColor(getResources().getColor(R.color.app_font_color));
			String text = getDb().getCachedCollection(id).toString(MainActivity.this);
			// Empty text means the collection shows no value. For id 7 with the label
			// "Collection", the text becomes "Collection 7".
			if (text.length() == 0)
				text = getDb().getCollectionLabel(getString(R.string.default_collection_label)) + " " + id.id;
			// The count follows in brackets. For example, text "Collection 7", 12 samples and the
			// label "Sample" give "Collection 7 (12 Sample)".
			label.setText(text + " (" + getDb().getSampleCount(id, null) + " "
					+ getDb().getSampleLabel(getString(R.string.default_sample_label)) + ")");
			row.addView(label);
			CollectionView photos = new CollectionView(MainActivity.this);
			// Photos load on loaderThread, shared by all rows.
			photos.setCollection(id, loaderThread);
			row.addView(photos, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					(int) (80 * getResources().getDisplayMetrics().density)));
			return row;
		}
	}
}
