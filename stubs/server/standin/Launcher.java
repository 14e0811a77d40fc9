// The launcher of the README (mvn -B test -Prun -Dactivity=MainActivity -Dextras=key=value,...):
// the host's part only. It boots Robolectric, starts the stand-in servers, starts one activity,
// runs the services it starts, idles the looper, prints the texts of the window's views (and of
// a dialog on top) and writes a PNG of the window to target/<activity>.png.
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.talsarex.android.majorforms.sync.Local;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	@Test
	public void launch() throws Exception
	{
		StandInServer.start();
		Local.testServer = true;
		Host.bindMarket();
		String name = System.getProperty("activity", "MainActivity");
		if (name.isEmpty())
			name = "MainActivity";
		Class<?> cls = Class.forName(name.contains(".") ? name : "com.talsarex.android.majorforms.activity." + name);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		String extras = System.getProperty("extras", "");
		for (String kv : extras.split(","))
			if (kv.contains("="))
			{
				// "12L" is a long (as the ids of records), "1.5" a double, "true"/"false" a boolean, else a string
				String key = kv.substring(0, kv.indexOf('=')), value = kv.substring(kv.indexOf('=') + 1);
				if (value.matches("-?\\d+L"))
					intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
				else if (value.matches("-?\\d+\\.\\d+"))
					intent.putExtra(key, Double.parseDouble(value));
				else if (value.equals("true") || value.equals("false"))
					intent.putExtra(key, Boolean.parseBoolean(value));
				else
					intent.putExtra(key, value);
			}
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
		Host.runStartedServices();
		Host.settle(3000);
		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + cls.getSimpleName() + " ===");
		printTexts(root, "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("=== dialog ===");
			printTexts(dialog.getWindow().getDecorView(), "");
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		String png = "target/" + cls.getSimpleName() + ".png";
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("=== window written to " + png + " ===");
	}

	private static void printTexts(View v, String indent)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
