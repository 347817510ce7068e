package tr.com.ea.a.a.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app here, not a test (the build's test run leaves it out by its name): Robolectric
 * launches the activity the manifest names for the launcher, as the platform would, and a picture
 * of its screen is written to target/menu.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File out = new File("target/menu.png").getAbsoluteFile();
		out.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println(cls.getSimpleName() + " started; its screen: " + out);
	}
}
