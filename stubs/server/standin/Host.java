// Plays the device and the OS for the runs under Robolectric: runs the services that the app
// started, binds the market's billing stand-in, and idles the main looper while the app's
// background threads finish.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import com.android.vending.billing.MarketBillingService;

import java.util.function.BooleanSupplier;

public class Host
{
	/**
	 * Creates and starts each service that the app asked to start since the last call.
	 */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		int startId = 1;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (intent.getComponent() == null)
				continue; // bound by its action (Robolectric lists bound services too): bindMarket plays it
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Each intent builds a new service instance, unlike Android, which creates a running
			// service once and delivers later starts to that same instance.
			Robolectric.buildService(cls, intent).create().startCommand(0, startId++);
		}
	}

	/**
	 * Plays the device's market app: its billing service's intent binds the stand-in.
	 */
	public static void bindMarket()
	{
		Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", MarketBillingService.class.getName()),
				Robolectric.setupService(MarketBillingService.class).onBind(intent));
	}

	/**
	 * Idles the main looper until the condition holds; fails after the timeout.
	 */
	public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/**
	 * Idles the main looper for a while, for background work that no condition tells the end of.
	 */
	public static void settle(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
