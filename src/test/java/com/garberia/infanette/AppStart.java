/*
 * Robolectric test that starts the launcher activity against the local test server and follows the
 * first activity it starts, if there is one. It then prints the visible texts of that screen and
 * renders its window to a PNG. Native graphics and a fixed 360x640 dp xhdpi screen give the image
 * real pixels and a stable size.
 */
package com.garberia.infanette;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garberia.infanette.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn test -Dtest=AppStart): starts the app from its launcher against the server
 * stand-in, follows the launcher to the screen it opens, prints that screen's texts and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		// Must run before any activity is built, so that HttpClient reads the test server's base
		// address.
		TestServer.start();
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Only the first started activity is followed; if none was started, the launcher itself is
		// the screen reported.
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null)
		{
			// Built from the recorded Intent's class name and given that Intent, so its extras
			// reach the new activity.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		System.out.println("First screen: " + screen.getClass().getSimpleName());
		View root = screen.getWindow().getDecorView();
		printTexts(root);
		// setup has laid out the decor view, so its size is the configured screen: 720x1280 px at
		// xhdpi.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
	}

	private static void printTexts(View view)
	{
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			// Empty text falls back to the hint. A missing hint becomes "null" through
			// String.valueOf and is then left out.
			String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
			if (!"null".equals(shown)) System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
