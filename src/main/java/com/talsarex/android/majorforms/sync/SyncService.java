package com.talsarex.android.majorforms.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.talsarex.android.majorforms.activity.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Syncs the default profile with the server in the background, one run at a time, and tells the
 * listeners what each run changed. Listeners are called from the sync thread.
 */
public class SyncService extends Service implements SyncDatabase.ProgressPublisher
{
	public interface SyncNotificationListener
	{
		void onSyncNotify(SyncNotification sn);
	}

	/**
	 * What one sync run changed, counted by kind.
	 */
	public static class SyncNotification
	{
		public int numStruct;
		/** The collections, samples and values sent to the server. */
		public int numCollections;
		public int numSamples;
		public int numValues;

		public int numTotal()
		{
			return numStruct + numCollections + numSamples + numValues;
		}
	}

	/**
	 * Copy-on-write, so listeners can be added or removed while the sync thread is calling them.
	 */
	private static final List<SyncNotificationListener> listeners = new CopyOnWriteArrayList<SyncNotificationListener>();
	private static Thread thread;
	private static boolean again;

	public static void addSyncNotificationListener(SyncNotificationListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static void removeSyncNotificationListener(SyncNotificationListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		MainActivity.initGlobals(this);
		// The class lock is also the lock of the static synchronized runAgain(), so thread and
		// again change together.
		synchronized (SyncService.class)
		{
			// A start during a run (after a login, say) makes that run go once more.
			if (thread != null)
			{
				again = true;
				return START_NOT_STICKY;
			}
			thread = new Thread("sync")
			{
				@Override
				public void run()
				{
					do
						try
						{
							// A failed run is only logged; a rerun that was asked for still
							// happens.
							SyncNotification sn = new SyncDatabase(SyncService.this, MainActivity.getDb(), SyncService.this).sync();
							for (SyncNotificationListener l : listeners)
								l.onSyncNotify(sn);
						} catch (Exception e)
						{
							Log.e("SyncService", "sync failed", e);
						}
					while (runAgain());
					Server.clearHttpClient();
					stopSelf(startId);
				}
			};
			thread.start();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Whether a start came during the run; if not, the run ends here.
	 */
	private static synchronized boolean runAgain()
	{
		boolean ret = again;
		again = false;
		if (!ret)
			thread = null;
		return ret;
	}

	@Override
	public void showProgress(String title, String message, int percent, boolean showInNotificationArea)
	{
		// Progress is only logged; nothing is shown to the user.
		Log.i("SyncService", message + " " + percent + "%");
	}
}
