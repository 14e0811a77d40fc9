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

	private static final List<SyncNotificationListener> listeners = new CopyOnWriteArrayList<SyncNotificationListener>();
	private static Thread thread;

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
	public synchronized int onStartCommand(Intent intent, int flags, final int startId)
	{
		MainActivity.initGlobals(this);
		if (thread == null)
		{
			thread = new Thread("sync")
			{
				@Override
				public void run()
				{
					try
					{
						SyncNotification sn = new SyncDatabase(SyncService.this, MainActivity.getDb(), SyncService.this).sync();
						for (SyncNotificationListener l : listeners)
							l.onSyncNotify(sn);
					} catch (Exception e)
					{
						Log.e("SyncService", "sync failed", e);
					} finally
					{
						Server.clearHttpClient();
						thread = null;
						stopSelf(startId);
					}
				}
			};
			thread.start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void showProgress(String title, String message, int percent, boolean showInNotificationArea)
	{
		Log.i("SyncService", message + " " + percent + "%");
	}
}
