/*
 * Runs MainActivity in Robolectric with a real service binder behind bindService. It then prints
 * every text in the view tree and draws the screen to a PNG under target. Native graphics mode
 * makes the drawing produce real pixels.
 */
package com.dralatro.mp3recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: `mvn test -Dtest=LaunchApp`. It plays the
 * device's part only: it registers servicerecorder's binder for MainActivity's bindService,
 * starts MainActivity, prints the texts on its screen and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		servicerecorder service = Robolectric.buildService(servicerecorder.class).create().get();
		// Registered before the activity is built, since onCreate binds at once; the intent must
		// match the one onCreate builds.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new android.content.Intent(application, servicerecorder.class),
				new ComponentName(application, servicerecorder.class), service.onBind(null));
		// setup() takes the activity through to visible, so the decor view has a size for the
		// bitmap.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		// try-with-resources closes the stream even if compress throws.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	/**
	 * Depth-first in child order; Button and CheckBox are TextViews, so their labels print too.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
