/*
 * Starts MainActivity and lets the main looper run through main_delay_milliseconds, so that any
 * start it posts with that delay happens first. Then it follows the chain of started activities
 * and builds each one from the intent that started it, until the top one starts nothing else. The
 * loop never ends if the activities keep starting each other.
 */
package arki.freddy.myanmartalkrevolution;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the app as the launcher does, follows each started activity,
 * delivers service intents, then prints the screen on top and saves it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		Activity top = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(top.getResources().getInteger(R.integer.main_delay_milliseconds)));
		Intent next;
		while ((next = shadowOf(top).getNextStartedActivity()) != null) {
			// Passing the intent keeps its extras. The class is found by the component's name, and
			// asSubclass fails if that class is not an Activity.
			top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			settle(1000);
		}
		View window = top.getWindow().getDecorView();
		System.out.println("On top: " + top.getClass().getSimpleName());
		print(window);
		// At mdpi one dp is one pixel, so the bitmap takes the size of the 320×480 dp window set
		// in @Config.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}

	private static void print(View view) {
		// A view that is not visible is skipped along with all its children, so hidden text is
		// never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
