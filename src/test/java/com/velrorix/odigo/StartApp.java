package com.velrorix.odigo;

import android.graphics.Bitmap;
import android.view.View;

import com.velrorix.toolkit.ui.Frag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the app against the stand-in server, a PNG of each screen it shows in
 * target/screens/; the intro is skipped as a first-time user does. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		MainActivity a = Harness.launch();
		Class shown = null;
		int n = 0;
		for (long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000; System.currentTimeMillis() < end; ) {
			Harness.run(500);
			Frag f = a.getActiveFrag();
			if (f != null && f.getClass() != shown && f.getView() != null && f.getView().getWidth() > 0) {
				shown = f.getClass();
				shot(a.getWindow().getDecorView(), new File(dir, (n++) + "-" + shown.getSimpleName() + ".png"));
			}
			// a first-time user skips the intro
			View skip = a.findViewById(R.id.skipButton);
			if (skip != null && skip.isShown()) skip.performClick();
		}
		shot(a.getWindow().getDecorView(), new File(dir, n + "-last.png"));
	}

	static void shot(View v, File f) throws Exception {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		try (FileOutputStream out = new FileOutputStream(f)) {b.compress(Bitmap.CompressFormat.PNG, 100, out);}
		System.out.println("screen: " + f);
	}
}
