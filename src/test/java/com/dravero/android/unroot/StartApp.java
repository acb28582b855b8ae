package com.dravero.android.unroot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher does, with Robolectric as its host: `mvn test -Dtest=StartApp`.
 * Prints what the screen says and draws it to target/screen.png. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Starts MainActivity as the launcher does and waits until the device check, if it runs, has reported. */
	static MainActivity launch() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button btn = activity.findViewById(R.id.unrootButton);
		// The device check runs on a thread of its own; until it reports, the button shows, disabled.
		waitWhile(() -> btn.getVisibility() == View.VISIBLE && !btn.isEnabled());
		return activity;
	}

	/** Runs the main looper, for at most 30 seconds, while a root shell thread has yet to report. */
	static void waitWhile(BooleanSupplier pending) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (pending.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		Button btn = activity.findViewById(R.id.unrootButton);
		System.out.println("Status: " + ((TextView) activity.findViewById(R.id.textView1)).getText());
		System.out.println("Unroot button: " + (btn.getVisibility() == View.VISIBLE ? "shown, " : "hidden, ")
				+ (btn.isEnabled() ? "enabled" : "disabled"));

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}
}
