package gp.activitys;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: launches KDS as the host does and looks at what it shows.
 */
public class AppRun {

	public static ActivityController<KDS> controller;

	public static KDS start() {
		controller = Robolectric.buildActivity(KDS.class).setup();
		idle();
		return KDS.activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String title() {
		return ((android.widget.TextView) KDS.activity.findViewById(R.id.textTitle)).getText().toString();
	}

	/** Draws the window into a PNG under target/ and returns its file. */
	public static File snap(String name) throws Exception {
		View v = KDS.activity.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(bm));
		File f = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
