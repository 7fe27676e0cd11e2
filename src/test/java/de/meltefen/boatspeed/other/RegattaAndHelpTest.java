/*
 * Covers the regatta countdown and the help browser. The countdown test sets the time through the
 * options dialog and starts the count. It then advances the shadow main looper to check tap
 * adjustments, that a recreated screen keeps counting without an extra clock thread, and that
 * speech and the hand-off to SpeedActivity follow. The help test loads bundled pages through the
 * WebView client from the app assets host and checks which links stay in the view. It uses the
 * page-loaded JavaScript bridge and the options menu to switch topics, open online help and set
 * the language cookie.
 */
package de.meltefen.boatspeed.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.speed.SpeedActivity;

@RunWith(RobolectricTestRunner.class)
public class RegattaAndHelpTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void wait(int millis) {
        // Advances the paused main looper by this many milliseconds, running every task due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String shown(View speedView) throws Exception {
        java.lang.reflect.Field value = de.meltefen.boatspeed.speed.SpeedView.class.getDeclaredField("value");
        value.setAccessible(true);
        return (String) value.get(speedView);
    }

    private static void tap(View view) {
        // Down and up at the same point only 50 ms apart, so the view receives a short tap rather
        // than a long press.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Depth-first walk that collects every NumberPicker in layout order; that order decides which
     * picker is minutes and which is seconds.
     */
    private static List<NumberPicker> pickers(View view, List<NumberPicker> found) {
        if (view instanceof NumberPicker) {
            found.add((NumberPicker) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                pickers(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Returns the first CheckBox found depth-first, or null if the tree holds none.
     */
    private static CheckBox checkBox(View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                CheckBox box = checkBox(((android.view.ViewGroup) view).getChildAt(i));
                if (box != null) {
                    return box;
                }
            }
        }
        return null;
    }

    private static long clockThreads() {
        // Counts live threads with any stack frame in a nested or anonymous class of
        // RegattaActivity, which shows whether a clock thread outlives its screen.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(RegattaActivity.class.getName() + "$"))).count();
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET for the given URL with no headers; every other answer is fixed.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void countdownSettingsTapsSpeechAndStart() throws Exception {
        ActivityController<RegattaActivity> controller = Robolectric.buildActivity(RegattaActivity.class).setup();
        RegattaActivity activity = controller.get();
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test calls the init listener with SUCCESS itself, so speech counts as ready.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.countdown_menu));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<NumberPicker> pickers = pickers(shadowOf(dialog).getView(), new ArrayList<>());
        pickers.get(0).setValue(0);  // 0 minutes
        pickers.get(1).setValue(3);  // 45 seconds
        checkBox(shadowOf(dialog).getView()).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // wait(0) runs the tasks posted by the positive button before the stored setting "0:45" is
        // read.
        wait(0);
        assertEquals("0:45", PreferenceManager.getDefaultSharedPreferences(app).getString("setting_countdown", null));

        View countdown = activity.findViewById(R.id.timeView);
        activity.findViewById(R.id.button2).performClick();
        // Starting posts the first display update, which the zero wait runs before the button and
        // time are checked.
        wait(0);
        assertEquals(app.getString(R.string.stop), ((Button) activity.findViewById(R.id.button2)).getText().toString());
        assertEquals("0:45", shown(countdown));

        // the taps work on the wall clock: 0:45 left
        tap(countdown);
        // With 0:45 left, one tap moves the count to the full minute, 1:00; two taps 100 ms apart
        // restore 0:45.
        wait(400);
        assertEquals("rounded to the minute", "1:00", shown(countdown));
        tap(countdown);
        wait(100);
        tap(countdown);
        wait(100);
        assertEquals("undone", "0:45", shown(countdown));

        // a running countdown survives recreation; the old screen's clock stops
        long clocks = clockThreads();
        controller.recreate();
        activity = controller.get();
        Thread.sleep(1500);
        assertEquals(clocks, clockThreads());
        assertEquals(app.getString(R.string.stop), ((Button) activity.findViewById(R.id.button2)).getText().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_lock_screen));
        // Locking the screen creates a new speech engine, whose init listener must be called
        // again.
        tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A full minute of looper time runs the 0:45 count to zero, speaking "15" on the way and
        // the go word at the end.
        wait(60000);
        assertTrue(tts.getSpokenTextList().contains("15"));
        assertTrue(tts.getSpokenTextList().contains(app.getString(R.string.go)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Skips other started activities until the one for SpeedActivity, which must carry the
        // lock-screen choice as EXTRA_START_WITH_LOCKSCREEN.
        while (next != null && !SpeedActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertTrue(next.getBooleanExtra("EXTRA_START_WITH_LOCKSCREEN", false));
    }

    @Test
    public void helpPagesFromAssetsWithTopicMenu() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                new Intent(app, HelpActivity.class).putExtra("HELP_PAGE", "sailing.html")).setup().get();
        WebView web = help.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://appassets.androidplatform.net/assets/sailing.html", url);
        // The client serves the page for the assets URL, and the page must call the bridge with
        // its own path once loaded.
        String page = new String(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url)).getData().readAllBytes());
        assertTrue(page.contains("Android.pageLoaded(location.pathname)"));
        // own pages load in the view, other links in the browser
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/assets/wind.html")));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.org/")));
        assertEquals("https://example.org/", shadowOf(help).getNextStartedActivity().getDataString());

        Menu menu = new RoboMenu(help);
        help.onCreateOptionsMenu(menu);
        help.onOptionsItemSelected(menu.findItem(R.string.help_regatta));
        assertEquals("https://appassets.androidplatform.net/assets/regatta.html", shadowOf(web).getLastLoadedUrl());
        // The bridge is reached by reflection through its declared pageLoaded method; reporting
        // the regatta path disables that topic and leaves the sailing topic enabled.
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        java.lang.reflect.Method loaded = bridge.getClass().getDeclaredMethod("pageLoaded", String.class);
        loaded.setAccessible(true);
        loaded.invoke(bridge, "/assets/regatta.html");
        assertFalse(menu.findItem(R.string.help_regatta).isEnabled());
        assertTrue(menu.findItem(R.string.help_sailing).isEnabled());

        help.onOptionsItemSelected(menu.findItem(R.string.help_view_online));
        assertEquals("https://homepage.example/help/", shadowOf(help).getNextStartedActivity().getDataString());
        int reloads = shadowOf(web).getReloadInvocations();
        // Choosing the original language reloads the view exactly once and sets a
        // language=original cookie for the assets path.
        help.onOptionsItemSelected(menu.findItem(R.string.help_show_original_language));
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        assertTrue(CookieManager.getInstance().getCookie("https://appassets.androidplatform.net/assets/").contains("language=original"));

        // Tapping the version text opens the homepage address.
        help.findViewById(R.id.textVersion).performClick();
        assertEquals("https://homepage.example", shadowOf(help).getNextStartedActivity().getDataString());
    }
}
