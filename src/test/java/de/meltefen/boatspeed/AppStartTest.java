/*
 * Checks which screen a launcher start ends on. launch() asserts that the manifest's first
 * launcher activity is SplashActivity, then follows its forwards through Start.show and returns
 * the final screen's class.
 */
package de.meltefen.boatspeed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.meltefen.boatspeed.other.RegattaActivity;
import de.meltefen.boatspeed.other.SplashActivity;
import de.meltefen.boatspeed.speed.SpeedActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Class<?> launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // get(0) takes the first match; with no launcher activity it throws and the test fails.
        String name = context.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(SplashActivity.class.getName(), name);
        return Start.show(launcher.setClassName(context, name)).getClass();
    }

    /**
     * With no screen recorded yet in a fresh app, the splash must forward to SpeedActivity.
     */
    @Test
    public void freshInstallOpensSpeedScreen() throws Exception {
        assertEquals(SpeedActivity.class, launch());
    }

    @Test
    public void launcherReopensLastScreen() throws Exception {
        // each screen records itself as the last one on creation
        assertEquals(RegattaActivity.class, Start.show(new Intent(context, RegattaActivity.class)).getClass());
        // After Regatta has recorded itself, the launcher start must end there instead of on the
        // speed screen.
        assertEquals(RegattaActivity.class, launch());
    }
}
