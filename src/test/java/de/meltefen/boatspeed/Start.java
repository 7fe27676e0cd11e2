/*
 * Launches the app under Robolectric as a device would and captures the result. start() cuts the
 * network, chooses either the launcher activity or the class named by the screen property, passes
 * it to show(), prints the final class and renders that screen's decor view to a PNG. show() is
 * also used by other tests to follow forwarding chains.
 */
package de.meltefen.boatspeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the phone would: the manifest's launcher activity (or the screen class given
 * as -Dscreen=...), following where each screen forwards, with the device offline. Prints the
 * class of the screen shown and saves a PNG of it (-Dpng=..., default target/screen.png).
 * Run by the README's start command; surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes connectivity checks see the device as offline before any
        // screen is created.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent intent;
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            intent = launcher.setClassName(context, info.activityInfo.name);
        } else {
            // The screen property must be a full class name; an unknown name surfaces as
            // ClassNotFoundException from show().
            intent = new Intent().setClassName(context, screen);
        }
        Activity shown = show(intent);
        System.out.println("Screen shown: " + shown.getClass().getName());
        View decor = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap rejects a zero width
        // or height, so this relies on the view having been sized through setup().
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless and ignores the quality argument. The relative default path resolves
            // against the working directory, whose target folder must already exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved: " + png.getAbsolutePath());
    }

    /** Starts the intent's activity and, while it forwards to another, that one. */
    static Activity show(Intent intent) throws ClassNotFoundException {
        Activity activity = null;
        // Each screen is built with the intent that named it, set up and the looper drained, and
        // the intent it started becomes the next one. An implicit or absent intent ends the loop,
        // which returns the last screen built, or null if the first intent had no component.
        while (intent != null && intent.getComponent() != null) {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }
}
