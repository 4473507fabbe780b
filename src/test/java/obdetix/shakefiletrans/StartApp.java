/*
 * Starts the app the way a launcher does, by asking the package manager for the package's launch
 * intent, loading the named activity class and building it with that intent. The main looper is
 * idled so layout finishes, then the decor view is drawn into a bitmap with native graphics and
 * saved as a PNG named after the activity's simple class name. The only assertion is that the PNG
 * is non-empty.
 */
package obdetix.shakefiletrans;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone's launcher does (the MAIN/LAUNCHER activity of the manifest) under
 * Robolectric and writes what it shows to target/screens/. Left out of the plain test run; the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The class is taken from the launch intent rather than named here, so whatever activity
		// the manifest marks as launcher is the one started.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// Pending work on the main looper runs first so the decor view has its size; a zero width
		// or height would make createBitmap throw.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File out = new File(dir, launcher.getSimpleName() + ".png");
		FileOutputStream stream = new FileOutputStream(out);
		try {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		} finally {
			// Closed in finally so the file handle is released even if compression throws.
			stream.close();
		}
		System.out.println("Started " + launcher.getName() + ", screen written to " + out.getAbsolutePath());
		assertTrue(out.length() > 0);
	}
}
