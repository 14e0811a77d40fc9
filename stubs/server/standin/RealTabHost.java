// Host piece: lets Robolectric run the framework's own TabHost and TabSpec, so that
// CollectionTabsActivity's tabs work as on a device. Robolectric's legacy shadows of them keep the
// tab specs in a list and neither show their indicators nor start their activities. The tabs'
// activities start through ActivityThread.startActivityNow, whose check for SDK sandbox
// activities needs a system context that Robolectric's ActivityThread has not: that check (an
// aconfig flag) is turned off while a TabHost is made.
package standin;

import android.widget.TabHost;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup
{
	public RealTabHost()
	{
		final FeatureFlags flags = new FeatureFlagsImpl();
		// sandboxActivitySdkBasedContext always reads false here, whatever the real aconfig flag
		// holds.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(FeatureFlags.class.getClassLoader(),
				new Class<?>[]{FeatureFlags.class},
				(proxy, method, args) -> method.getName().equals("sandboxActivitySdkBasedContext") ? Boolean.FALSE : method.invoke(flags, args)));
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec
	{
	}
}
