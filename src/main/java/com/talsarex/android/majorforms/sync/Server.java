/*
 * Sends JSON requests to the sync server as multipart HTTP posts and parses each reply as JSON.
 * sendRequestSlowFiles does the blocking post, using one HTTP client per thread. authorize logs in
 * through CreateNewSession and keeps the profile and session in static fields guarded by
 * sessionLock; the session is renewed after 30 seconds without use. The async senders run a
 * request on an executor or a new thread and pass the reply or exception to the handler,
 * optionally through an Android Handler. CheckJSONError turns a non-success errorcode into
 * SyncDatabaseError.
 */
package com.talsarex.android.majorforms.sync;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.Profile;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.db.ProfileDatabase;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Server
{
	private final static boolean DEBUG_SERVER = false;
	private final static boolean DEBUG_SERVER_2 = false;
	
	/**
	 * Each thread has its own client, created lazily by getHttpClient and discarded by
	 * clearHttpClient; neither touches another thread's client.
	 */
	private static ThreadLocal<DefaultHttpClient> defaultHttpClient = new ThreadLocal<DefaultHttpClient>();
		
	/**
	 * Time of the last successful authorized use. Example: last used at 100000 ms; at 130001 ms,
	 * 100000+30000 < 130001, so authorize logs in again.
	 */
	private static long session_last_used = 0;
	private final static long SESSION_TIMEOUT = 30*1000; /* Timeout in miliseconds */
	/**
	 * Together with thread, this allows at most one unforced crash report per process.
	 */
	private static boolean crashSent = false;
	/**
	 * The running crash report thread, or null when none is running.
	 */
	private static Thread thread;
	// Authorized session. Do not attempt to login if session exists.
	private static SyncSession session;
	private static Profile profile;
	
	/**
	 * Guards profile, session and session_last_used in authorize and touchAuthorizedSession.
	 */
	private static ReentrantLock sessionLock = new ReentrantLock();

	// Async interface
	public interface AsyncResponseHandler
	{
		/**
		 * On error: if failed for any reason, or the server sent back and error packet
		 */
		void onException(Exception e);
		/**
		 * On success: this method is called if the server sent us a JSON respons.
		 * If the responseThread is specified, then this handler is invoked from that thread.
		 * Otherwise, the handler is called from the background thread.
		 */
		void onResponse(JSONObject response);
	}

	public static JSONObject sendRequestSlow(JSONObject request) throws IOException, SyncDatabaseError
	{
		return sendRequestSlowFiles(request,false);
	}

	public synchronized static DefaultHttpClient getHttpClient()
	{
		// The first call on a thread creates that thread's client; later calls on the same thread
		// reuse it.
		if(defaultHttpClient.get()==null)
		{
			defaultHttpClient.set(new DefaultHttpClient());
		}
		return defaultHttpClient.get();
	};

	public synchronized static void clearHttpClient()
	{		
		// Closes the connections of this thread's client before dropping it, so the next
		// getHttpClient builds a fresh client.
		if (defaultHttpClient.get()!=null)
			defaultHttpClient.get().getConnectionManager().shutdown();
		defaultHttpClient.remove();
	}
	
	public static JSONObject sendRequestSlowFiles(JSONObject request, boolean gzipFiles, Pair<String,File>... files) throws IOException, SyncDatabaseError
	{
		// send the request
		HttpPost httpPost = new HttpPost(Local.getApiUrl());
		MultipartEntity mpe = new MultipartEntity();
		ContentBody body;

		// The JSON goes in a UTF-8 text part named "request"; each file becomes an extra part
		// named by the pair's first element.
		mpe.addPart("request", new StringBody(request.toString(),Charset.forName("UTF-8")));
		// Null arrays, null pairs, null files and files that do not exist are skipped without
		// error.
		if (files!=null)
			for (Pair<String,File> file : files)
				if (file!=null && file.second!=null && file.second.exists())
				{
					// When gzipped, the whole compressed file is held in memory and sent as bytes
					// under the part name; otherwise the file is sent from disk.
					if (gzipFiles)
					{						
					    ByteArrayOutputStream baos = new ByteArrayOutputStream();
					    GZIPOutputStream gzos = new GZIPOutputStream(baos);
					    FileInputStream in = new FileInputStream(file.second);
					    try
					    {
						    byte[] buffer = new byte[8192];
						    int len;
					        while ((len = in.read(buffer)) != -1)
					        	gzos.write(buffer, 0, len);
					        gzos.flush();
					        // Closing writes the gzip trailer, so the byte array is read only
					        // after this line.
					        gzos.close();
					    }
					    finally
					    {
					    	in.close();
					    }
					    body = new ByteArrayBody(baos.toByteArray(),file.first);						
					}
					else
					{
						body = new FileBody(file.second);
					}
					mpe.addPart(file.first,body);
				}		
	
		httpPost.setEntity(mpe);
		
		// Blocks until the server answers; network IOExceptions propagate to the caller.
		HttpResponse response = getHttpClient().execute(httpPost);
		
		InputStream in = response.getEntity().getContent();
		// The body is read fully as text first, so that a non-JSON reply can be quoted in the
		// error below.
		String responseStr = Util.inputStreamToString(in, "UTF-8");
		try
		{
			return new JSONObject(responseStr);
		}
		catch (JSONException e)
		{
			throw new SyncDatabaseError(-1,"Invalid message from server:\n" + responseStr);
		}
	}

	/**
	 * Re-authorizes with saved credentials of the local, default profile.
	 * The authorized session is cached in static variable and reused on later requests.
	 * @param activity Must pass actual activity.
	 * @throws Exception
	 */
	public static void authorize(final Activity activity) throws Exception
	{
		sessionLock.lock();
		try
		{
			// The profile is loaded once, by the app_id resource, and reused on later calls.
			if (profile==null)
			{
				// Make sure main activity's global things are initialized.
				MainActivity.initGlobals(activity);
				// Load the profile of this app
				ProfileDatabase pdb = new ProfileDatabase(activity);
				try 
				{
					profile = pdb.load(activity.getResources().getInteger(R.integer.app_id));		
				}
				finally 
				{
					pdb.close();
				}
			}
			// Check timeout. If timeouted, then create a new session. 
			long now = System.currentTimeMillis();
			// The first call has no session, so it always logs in.
			if (session==null || (session_last_used+SESSION_TIMEOUT)<now)
			{
				// Logs in with no progress display; login errors propagate out of authorize after
				// the lock is released.
				session = CreateNewSession(profile,activity,null,false);
				session_last_used = now;
			}
		}
		finally
		{
			sessionLock.unlock();
		}
	}
	
	public static void touchAuthorizedSession()
	{
		sessionLock.lock();
		try
		{
			// Called after each successful authorized request, so a session in steady use keeps
			// its 30-second window.
			session_last_used = System.currentTimeMillis();
		}
		finally
		{
			sessionLock.unlock();
		}
	}
	
	public static void sendAuthorizedRequestAsync(final Activity activity, final JSONObject request, final AsyncResponseHandler responseHandler, Executor requestThred, final Handler responseThread)
	{
		Runnable command = new Runnable() {
			
			@Override
			public void run() {
				try 
				{
					authorize(activity);
					// Adds the session id and language code to the caller's request object itself.
					session.CreateRequest(request);
					final JSONObject response = sendRequestSlow(request);
					// An error code in the reply reaches onException just like a network failure;
					// the session is touched only on success.
					CheckJSONError(response);
					touchAuthorizedSession();
					// With a Handler, callbacks run on its thread; without one, they run on the
					// worker thread.
					if (responseThread!=null)
					{
						responseThread.post(new Runnable()
						{
							@Override
							public void run() { responseHandler.onResponse(response); }
						});						
					}
					else
						responseHandler.onResponse(response);
				} 
				catch (final Exception e) 
				{
					if (responseThread!=null)
					{
						responseThread.post(new Runnable()
						{
							@Override
							public void run() { responseHandler.onException(e); }
						});
					}
					else
						responseHandler.onException(e);
				}				
			}
		};
		
		// Without an executor, every call starts its own thread.
		if (requestThred!=null)
			requestThred.execute(command);
		else
			new Thread(command).start();
	}
	
	/**
	 * Sends a request in the background.
	 * It does not do any server-side authorization. 
	 * May be used for requests that do not require authorization. 
	 */
	public static void sendRequestAsync(final JSONObject request, final AsyncResponseHandler responseHandler, Executor requestThred, final Handler responseThread)
	{
		Runnable command = new Runnable() {
			
			@Override
			public void run() {
				try 
				{
					// No session fields are added and no CheckJSONError call is made, so server
					// error replies reach onResponse and the handler must check errorcode.
					final JSONObject response = sendRequestSlow(request);
					if (responseThread!=null)
					{
						responseThread.post(new Runnable()
						{
							@Override
							public void run() { responseHandler.onResponse(response); }
						});
					}
					else
						responseHandler.onResponse(response);
				} 
				catch (final Exception e) 
				{
					if (responseThread!=null)
					{
						responseThread.post(new Runnable()
						{
							@Override
							public void run() { responseHandler.onException(e); }
						});
					}
					else
						responseHandler.onException(e);
				}
			}
		};
		
		if (requestThred!=null)
			requestThred.execute(command);
		else
			new Thread(command).start();
	};
	
	
	/**
	 * Sends crash report to the server, in a background thread.
	 * 
	 * @param throwable
	 *            - the exception / throwable to report
	 */
	public static void sendCrashreport(final Throwable throwable)
	{
		sendCrashreport(throwable,false);
	}

	public static void sendCrashreport(final Throwable throwable, boolean forceSending)
	{
		// If in test mode, then it makes no sense to send exeception reports.
		if (forceSending || (!Local.testServer && !crashSent && thread == null))
		{
			thread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						// Mark that exception was sent
						crashSent = true;

						JSONObject request = new JSONObject();
						request.put("crash_report", true);

						// stack trace(s)
						String st = "";
						Throwable current = throwable;
						// Walks the cause chain, writing each throwable's frames one per line with
						// a blank line between throwables.
						while (current != null)
						{
							StackTraceElement[] arr = current.getStackTrace();
							for (StackTraceElement elem : arr)
							{
								st += elem.toString() + "\n";
							}
							st += "\n";
							current = current.getCause();
						}
						request.put("version", Build.VERSION.SDK_INT);
						request.put("model", Build.MODEL);
						request.put("name", throwable.getClass().getName());
						request.put("message", throwable.getMessage());
						request.put("revision", MainActivity.svnRevision);
						request.put("stacktrace", st);
						
						// Database to send, gzipped on upload
						String basedir = MainActivity.dataDir+"/databases/majorforms_"+MainActivity.pdb.load().id;
						
						// Send crash report.
						sendRequestSlowFiles(request, true, new Pair<String, File>("database",new File(basedir)));
						// Just ignore any server response. We don't want crash reports to throw another exception.
					}
					catch (Throwable e)
					{
						// Just ignore any error. No output (we don't want another crash)
						return;
					}
					finally
					{
						// Clearing this lets later reports start.
						thread = null;
					}
				}
			};
			// Daemon, so the thread does not keep the process alive.
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Fails with a login error before any network call when loginname is null or empty.
	 */
	public static SyncSession CreateNewSession(Profile profile, Context context, SyncDatabase.ProgressPublisher pp, boolean showInNotificationArea) throws IOException, JSONException, SyncDatabaseError
	{
		JSONObject request = new JSONObject();
		JSONObject response;

		if (profile.loginname == null || profile.loginname.equals(""))
			throw new SyncDatabaseError(Consts.SYNC_ERROR_LOGIN_FAILED, context.getString(R.string.this_operation_requires_registration));

		request.put("action", "login");
		request.put("app_id", context.getResources().getInteger(R.integer.app_id));
		request.put("profile_id", profile.id);
		request.put("loginname", profile.loginname);
		request.put("pwd", profile.pwd);
		request.put("servicepw", profile.servicepw);
		request.put("langcode", Locale.getDefault().toString());

		if (pp!=null)
			pp.showProgress(null, context.getString(R.string.logging_in), 0, showInNotificationArea);
		response = sendRequestSlow(request);

		CheckJSONError(response);

		// profile, its sync_started, sync_finished and member_id, and sessionid are required, so a
		// missing one throws JSONException; the three optional fields default to false or null.
		JSONObject remoteProfile = response.getJSONObject("profile");
		Calendar sync_started = Util.stringToCalendar(remoteProfile.getString("sync_started"));
		Calendar sync_finished = Util.stringToCalendar(remoteProfile.getString("sync_finished"));
		String sessionid = response.getString("sessionid");
		Long member_id = remoteProfile.getLong("member_id");
		Boolean adremoval_paid = false;
		String message_text = null;
		String message_url = null;
		// Any nonzero value counts as paid.
		if (response.has("adremoval_paid"))
			adremoval_paid = response.getInt("adremoval_paid")!=0;
		if (response.has("message_text"))
			message_text = response.getString("message_text");
		if (response.has("message_url"))
			message_url= response.getString("message_url");
		return new SyncSession(profile,sessionid,member_id,adremoval_paid,sync_started, sync_finished, message_text, message_url);
	}

	public static void CheckJSONError(JSONObject response) throws SyncDatabaseError
	{
		// A missing errorcode is reported as code -1; any code other than success is thrown with
		// the server's message, or an empty string if there is none.
		if (!response.has("errorcode"))
		{
			throw new SyncDatabaseError(-1,"Internal server error: no errorcode in response.");
		}
		if (response.optInt("errorcode")!=Consts.SYNC_ERROR_SUCCESS)
		{
			throw new SyncDatabaseError(response.optInt("errorcode"),response.optString("errormessage"));
		}
	}
	
}
