/*
 * start prints the port of Host's server, launches the activity the manifest names as launcher,
 * waits until that activity is finishing, then launches the activity it started next. show builds
 * each activity through Robolectric's full setup, calls Host.waitFor once, and has screenshot draw
 * the window into a PNG numbered in order of appearance. NATIVE graphics mode makes drawing
 * produce real pixels.
 */
package com.renrivex.antidepression;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android does, under Robolectric with the replacement API server: the launcher
 * activity from the manifest, then whatever it hands on to. Each screen reached is written to
 * target/screens as a PNG. Run by the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("API server: http://127.0.0.1:" + Host.server().getPort());
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Activity splash = show(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg), 1);
        // Waits until the first activity calls finish; only then is its next started activity
        // read.
        Host.waitFor(splash::isFinishing);
        show(shadowOf(splash).getNextStartedActivity(), 2);
    }

    private static Activity show(Intent intent, int number) throws Exception {
        // Loads the class by the name in the intent's component, so the test needs no compile-time
        // reference to it.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Passes a condition that holds at once.
        Host.waitFor(() -> true);
        System.out.println("Showing " + type.getSimpleName() + ": " + screenshot(activity, number));
        return activity;
    }

    private static String screenshot(Activity activity, int number) throws IOException {
        View view = activity.getWindow().getDecorView();
        // Uses the decor view's size from setup; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For number 2 and EnterActivity this gives target/screens/2-EnterActivity.png, relative
        // to the working directory.
        File file = new File("target/screens/" + number + "-" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens the first time it is needed.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
