/*
 * Robolectric tests that start MainActivity and its modal screens and check what each step loads,
 * starts, stores or logs. State flows between steps through the default shared preferences:
 * startReturning seeds them so start-up skips the first-start draw and the instrument modal, and
 * later starts read what earlier ones wrote. The helper page calls the page's JavaScript bridge
 * off the main thread and then drains the main looper, because the bridge's effects are expected
 * only after the posted work runs. Ad and analytics behaviour is observed only through log lines
 * read per tag, in the order they were written.
 */
package com.evdazo.hearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the same store that MainActivity and ModalActivity read and write, so seeding it
     * here decides how the next started activity behaves.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A returning player: the happy-user draw is done, and the instrument modal was seen. */
    private static ActivityController<MainActivity> startReturning(boolean happyUser) {
        // commit writes synchronously, so the values are in place before setup runs onCreate;
        // levelShown true keeps the instrument modal from being started, so nextStarted later sees
        // only what the test itself triggers.
        prefs().edit().putBoolean("firstStart", false).putBoolean("happyUser", happyUser)
            .putBoolean("levelShown", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Calls the page's bridge, window.Android, as the page does: on a WebView background thread. */
    private static void page(MainActivity activity, String method, String... args) throws Exception {
        // The bridge object is reached only by the name it was registered under, so its methods
        // are found by reflection below.
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("Android");
        // Every bridge parameter is taken as a String, one per argument; for example, two args
        // look up nativeMessage(String, String).
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        ExecutorService webViewThread = Executors.newSingleThreadExecutor();
        try {
            // get() blocks until the call ends and rethrows any exception from the bridge wrapped
            // in an ExecutionException, so a failing bridge call fails the test.
            webViewThread.submit(() -> m.invoke(bridge, (Object[]) args)).get();
        } finally {
            webViewThread.shutdown();
        }
        // Anything the bridge posted to the main thread runs only here; without this idle, the
        // assertions that follow would see no started activity or dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> log(String tag) {
        List<String> messages = new ArrayList<>();
        // Only the message text is kept, because getLogsForTag has already filtered by tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    /** Clicks a button of the latest dialog; the dialog hears of it on the main looper. */
    private static void clickDialog(int which) {
        // which is one of the DialogInterface.BUTTON_ constants, such as BUTTON_POSITIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsGameFullScreenAndDrawsHappyUserOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("file:///android_asset/game.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Any line under this tag shows that start-up logged its timing.
        assertFalse(log("TIME PASS: ").isEmpty());
        assertFalse(prefs().getBoolean("firstStart", true));
        assertTrue(prefs().contains("happyUser"));

        // The stored draw is flipped and the app is started again; since firstStart is now false,
        // the flipped value must survive, which proves the draw happens only on a first start.
        boolean other = !prefs().getBoolean("happyUser", false);
        prefs().edit().putBoolean("happyUser", other).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(other, prefs().getBoolean("happyUser", !other));
    }

    @Test
    public void instrumentModalOpensUntilItHasBeenShown() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With empty preferences, levelShown is absent, so the first start is expected to open the
        // instrument modal.
        Intent modal = nextStarted(first);
        assertEquals(ModalActivity.class.getName(), modal.getComponent().getClassName());
        assertEquals("instruments-pro", modal.getStringExtra("SRC"));

        ModalActivity shown = Robolectric.buildActivity(ModalActivity.class, modal).setup().get();
        assertEquals("file:///android_asset/instruments-pro.html", shadowOf(shown.webView).getLastLoadedUrl());
        // ModalActivity sets levelShown itself when its page is instruments-pro, and the third
        // start below depends on that.
        assertTrue(prefs().getBoolean("levelShown", false));

        assertNull(nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void playAudioPlaysTheAssetAndReleasesThePlayer() throws Exception {
        // Every player reports a duration of 400 ms and a preparation delay of 0 ms, so playback
        // completes 400 ms after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(400, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each created shadow player is recorded, so the test can count the players and read their
        // states.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity activity = startReturning(true).get();

        page(activity, "playAudio", "./audio/piano.wav");
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // 500 ms is past the 400 ms duration, so completion fires and the player is expected to be
        // released, which ends it in END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void settingsOpenOnceUntilTheNextResume() throws Exception {
        ActivityController<MainActivity> controller = startReturning(true);
        MainActivity activity = controller.get();

        page(activity, "nativeMessage", "nativeSettings", "");
        Intent settings = nextStarted(activity);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Without a resume in between, the second request must start nothing.
        page(activity, "nativeMessage", "nativeSettings", "");
        assertNull(nextStarted(activity));

        // The pause-and-resume cycle re-arms the settings request.
        controller.pause().resume();
        page(activity, "nativeMessage", "nativeSettings", "");
        assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // SettingsActivity ignores the intent's SRC extra and always loads instruments-pro.
        SettingsActivity shown = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertEquals("file:///android_asset/instruments-pro.html", shadowOf(shown.webView).getLastLoadedUrl());
    }

    @Test
    public void statisticsThenInterstitialAndAFreshAdForAnUnhappyUser() throws Exception {
        ActivityController<MainActivity> controller = startReturning(false);
        MainActivity activity = controller.get();
        // An unhappy user gets an interstitial loaded at start; its posted load has already
        // completed once setup returns.
        assertEquals(Arrays.asList("onAdLoaded"), log("ADMOB"));

        page(activity, "nativeMessage", "nativeStatistics", "");
        Intent modal = nextStarted(activity);
        assertEquals("statistics", modal.getStringExtra("SRC"));
        ModalActivity shown = Robolectric.buildActivity(ModalActivity.class, modal).setup().get();
        assertEquals("file:///android_asset/statistics.html", shadowOf(shown.webView).getLastLoadedUrl());

        controller.pause().resume();
        // The interstitial's open and close are heard together during show, and the new load only
        // completes after this idle, giving the second onAdLoaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onAdLoaded", "onAdOpened", "onAdClosed", "onAdLoaded"), log("ADMOB"));

        // Only a return from the statistics counts.
        controller.pause().resume();
        // The count stays at 4 because this resume follows no statistics visit.
        assertEquals(4, log("ADMOB").size());
    }

    @Test
    public void happyUserGetsNoAds() throws Exception {
        ActivityController<MainActivity> controller = startReturning(true);

        page(controller.get(), "nativeMessage", "nativeStatistics", "");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // A happy user causes no ad event at all, not even the first load.
        assertTrue(log("ADMOB").isEmpty());
    }

    @Test
    public void heartAsksToRateAndRateOpensTheStore() throws Exception {
        MainActivity activity = startReturning(true).get();

        page(activity, "nativeMessage", "nativeHeart", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.ask_rate), shadowOf(dialog).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // The negative button only dismisses the dialog; nothing is started.
        assertNull(nextStarted(activity));

        page(activity, "nativeMessage", "nativeHeart", "");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent web = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Without the store app installed, the rating link falls back to the web page.
        assertEquals("https://play.google.com/store/apps/details?id=com.evdazo.hearing", web.getDataString());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Registering the package com.android.vending in the shadow package manager makes the
        // market URI the expected link.
        shadowOf(activity.getPackageManager()).installPackage(store);
        page(activity, "nativeMessage", "nativeHeart", "");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.evdazo.hearing", nextStarted(activity).getDataString());
    }

    @Test
    public void startGameLogsItsPowerOfTwoFromGameTwoOn() throws Exception {
        MainActivity activity = startReturning(true).get();

        // Game number 1 logs no analytics event.
        page(activity, "nativeMessage", "nativeStartGame", "gameNumber:1;instrument:piano");
        assertTrue(log("FirebaseAnalytics").isEmpty());

        // 13 maps to 8, the largest power of two not above it; each line lists its parameters
        // sorted by key, which is why content_type comes before item_id, and the two events swap
        // which parameter holds the instrument.
        page(activity, "nativeMessage", "nativeStartGame", "gameNumber:13;instrument:piano");
        assertEquals(Arrays.asList(
            "select_content content_type=piano item_id=GAMES - 8",
            "select_content content_type=GAMES - 8 item_id=piano"), log("FirebaseAnalytics"));
    }

    @Test
    public void deserOBJSplitsPairs() {
        MainActivity activity = startReturning(true).get();
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "1");
        expected.put("b", "2");
        // The input is split into pairs at ';', then into key and value at ':'.
        assertEquals(expected, activity.deserOBJ("a:1;b:2"));
    }
}
