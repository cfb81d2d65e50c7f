/*
 * Resolves the launcher class from the launch intent by name, builds and sets up that activity,
 * and renders its decor view twice. write idles the main looper first, so pending layout and
 * posted work are done before the view is drawn into an ARGB bitmap and saved as PNG at full
 * quality. Between the two captures the menu is expanded and the looper runs for one second, so
 * its animation has settled.
 */
package de.telvalix.android.photoglitch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric, the host here, brings up the activity of the app's launcher
 * intent and draws its screen to target/screen.png, then, with the floating actions menu expanded,
 * to target/screen-menu-open.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        write(screen, "target/screen.png");
        activity.floatingActionsMenu.expand();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        write(screen, "target/screen-menu-open.png");
    }

    private static void write(View screen, String path) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmap takes the decor view's measured size, which setup has laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream needs the target directory to exist; otherwise it throws and nothing is
        // written.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + path);
    }
}
