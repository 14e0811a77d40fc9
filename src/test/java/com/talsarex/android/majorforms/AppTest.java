package com.talsarex.android.majorforms;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.sync.Local;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;
import standin.StandInServer;

/**
 * Base of the app's tests: the stand-in servers run, the app talks to the test server, and the
 * app's globals start afresh in each test's new application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	@Before
	public void startApp() throws Exception
	{
		StandInServer.start();
		Local.testServer = true;
		MainActivity.clearDb();
		// Statics outlive the application Robolectric gives each test, so they are reset here.
		MainActivity.pdb = null;
		// initGlobals installs the crash-report handler anew, over JUnit's none
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * The default profile's database with the stand-in's structure, as a sync leaves it.
	 */
	protected static LocalDatabase dbWithStruct() throws Exception
	{
		// The globals come first so that getDb has this application's database to return.
		MainActivity.initGlobals(org.robolectric.RuntimeEnvironment.getApplication());
		MainActivity.getDb().applyStruct(AppServer.readJson("struct.json"));
		return MainActivity.getDb();
	}
}
