/*
 * Hosts a full-screen WebView game loaded from the app's assets and exposes an "Android"
 * JavaScript bridge through which the page plays asset audio, opens native settings, statistics
 * and rating screens, and reports started games to Firebase Analytics. On first start a random
 * draw stores whether the user is a "happy user"; that flag, read once in onCreate, decides
 * whether interstitial ads are set up and shown. The statistics bridge call sets a flag that
 * onResume consumes: when the activity comes back and the level flag is stored, an ad is shown,
 * then the per-visit flags are cleared and the game page is reloaded.
 */
package com.evdazo.hearing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    WebView webView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private InterstitialAd mInterstitialAd;
    /**
     * Read once in onCreate after initFirstStart; both initAD and actionAds return early when it
     * is true.
     */
    private Boolean isHappyUser;
    /**
     * Blocks repeated settings launches until the next onResume resets it.
     */
    private Boolean moduleSettingsShown = false;
    /**
     * Set by the statistics bridge call and consumed and cleared in onResume.
     */
    private Boolean moduleStatisticsShown = false;
    /**
     * Mirrors the stored "levelShown" preference, re-read in onCreate and in each onResume.
     */
    private Boolean moduleLevelShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before happyUser is read so the very first launch sees the value it just wrote;
        // commit writes synchronously.
        initFirstStart();

        this.isHappyUser = PreferenceManager
            .getDefaultSharedPreferences(this)
            .getBoolean("happyUser", false)
        ;

        if (isHappyUser) {
            Log.d("USER", "Happy user here!");
        }

        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { WebView.setWebContentsDebuggingEnabled(true); }

        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        webView = findViewById(R.id.webView);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null );

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);

        // Together with clearCache(true) below, the page and its assets are loaded fresh on each
        // load instead of from the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // A fixed 100 percent zoom keeps page text at the same size whatever the system font scale
        // is.
        webView.getSettings().setTextZoom(100);

        webView.clearCache(true);

        webView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorBackground, null));
        // The object is visible to page script as window.Android; only methods marked
        // @JavascriptInterface can be called, and WebView calls them on its own background thread
        // rather than the UI thread.
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void playAudio(String src) {

                Log.d("AUDIO", "Try to playAudio");

                AssetManager am = getAssets();

                // Page paths are made relative to the assets root, e.g. "./sounds/a.mp3" becomes
                // "sounds/a.mp3"; every "./" in the string is removed.
                src = src.replace("./", "");

                AssetFileDescriptor audioFile = null;

                try {
                    audioFile = am.openFd(src);

                    // A new player is made per call, so overlapping sounds can play at once; each
                    // one releases itself in the completion listener.
                    final MediaPlayer mp = new MediaPlayer();
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    mp.setDataSource(audioFile.getFileDescriptor(), audioFile.getStartOffset(), audioFile.getLength());

                    audioFile.close();

                    mp.setVolume(1f,1f);

                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            player.start();
                        }
                    });

                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.stop();
                            player.release();
                        }
                    });

                    // Prepares synchronously; playback starts from the prepared listener, and any
                    // of the caught exceptions is printed and the call returns without sound.
                    mp.prepare();

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @JavascriptInterface
            public void nativeMessage(String message, String description) {

                Log.d("MESSAGE", "ACTION: " + message);

                // Unknown messages and "nativeReady" do nothing; description is only read for
                // "nativeStartGame".
                switch (message) {
                    case "nativeSettings":
                        actionSettings();
                        break;
                    case "nativeReady":
                        break;
                    case "nativeStatistics":
                        actionStatistics();
                        // Set after the modal starts so the next onResume can decide whether to
                        // show an ad.
                        moduleStatisticsShown = true;
                        break;
                    case "nativeHeart":
                        // The rate dialog has to be built and shown on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                actionHeart();
                            }
                        });
                        break;
                    case "nativeStartGame":
                        // Expects a description such as "gameNumber:5;instrument:x"; without a
                        // gameNumber entry parseDouble gets null and throws.
                        Map<String, String> dat = deserOBJ(description);

                        double gameN = Double.parseDouble(dat.get("gameNumber"));

                        // The first game, and anything below 2, is not logged.
                        if (gameN < 2) return;

                        // Largest power of two not above the game number
                        long level = Math.round( Math.pow(2, Math.floor(Math.log(gameN) / Math.log(2) ) ) );

                        String finalActiveInstrument = dat.get("instrument");

                        final String levelName = "GAMES - " + level;

                        Bundle param =  new Bundle();
                        param.putString(FirebaseAnalytics.Param.ITEM_ID, levelName);
                        param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, finalActiveInstrument);
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);

                        // The same pair is logged again with item and content type swapped, so
                        // reports can be grouped by level bucket or by instrument.
                        Bundle param2 =  new Bundle();
                        param2.putString(FirebaseAnalytics.Param.ITEM_ID, finalActiveInstrument);
                        param2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, levelName);
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param2);

                        break;
                    default:
                        break;
                }
            }
        }, "Android");

        this.moduleLevelShown = PreferenceManager
            .getDefaultSharedPreferences(this)
            .getBoolean("levelShown", false)
        ;

        // The instruments modal opens on every create until the stored "levelShown" flag becomes
        // true.
        if (!this.moduleLevelShown) {
            actionInstrument();
        }

        initAD();
    }

    /**
     * Runs its body only on the first launch, then stores firstStart as false so later launches
     * return at once.
     */
    public void initFirstStart(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean first_start = prefs.getBoolean("firstStart", true);

        if (!first_start) {
            return;
        }

        SharedPreferences.Editor prefEditor = prefs.edit();

        prefEditor.putBoolean("happyUser", false);

        // A draw of 0.5 on Lollipop or newer stores false; a draw above 0.8 stores true, and on
        // older versions the user is always stored as happy.
        if (!(Math.random() > 0.8) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            prefEditor.putBoolean("happyUser", false);
        } else {
            prefEditor.putBoolean("happyUser", true);
        }

        prefEditor.putBoolean("firstStart", false);

        prefEditor.commit();
    }

    public void initAD(){
        // Happy users never get an InterstitialAd, so the field stays null; actionAds relies on
        // the same early return before touching it.
        if (this.isHappyUser) return;

        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.d("ADMOB", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.d("ADMOB", "onAdFailedToLoad");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.d("ADMOB", "onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Log.d("ADMOB", "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                Log.d("ADMOB", "onAdClosed");
                // A fresh ad is requested after each close so the next actionAds call can show
                // one.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Splits "k1:v1;k2:v2" on semicolons, then each item on colons; text after a second colon is
     * dropped, a repeated key keeps its last value, and an item without a colon, an empty string
     * included, throws ArrayIndexOutOfBoundsException.
     */
    public Map<String, String> deserOBJ(String strOBJ) {

        Map<String, String> map = new HashMap<String, String>();

        String[] list = strOBJ.split(";");

        for (String item : list) {

            String[] keyVal = item.split(":");

            map.put(keyVal[0], keyVal[1]);
        }

        return map;
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.moduleLevelShown = PreferenceManager
            .getDefaultSharedPreferences(this)
            .getBoolean("levelShown", false)
        ;

        // An ad is shown only when the statistics modal was opened since the last resume and the
        // level flag is stored.
        if (moduleStatisticsShown && moduleLevelShown) actionAds();

        // Clearing these makes each flag apply to one visit away from this screen.
        moduleSettingsShown = false;
        moduleStatisticsShown = false;

        // The game page reloads on every resume, including the first one right after onCreate.
        webView.loadUrl("file:///android_asset/game.html");

        Context context = getApplicationContext();

        // Stays 0 when the package lookup fails, so the logged value is then milliseconds since
        // the epoch.
        long firstInstallTime = 0;
        try {
            firstInstallTime = getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        }
        catch (PackageManager.NameNotFoundException e) {
            // keep the default install time
        }

        // Logs milliseconds elapsed since the app was first installed.
        Log.d("TIME PASS: ", "TIME PASS" + (Calendar.getInstance().getTimeInMillis() - firstInstallTime));
    }

    public void actionSettings() {
        Intent settings;

        // Skips a second launch while a settings screen is already open from this visit.
        if (moduleSettingsShown) return;

        moduleSettingsShown = true;
        settings = new Intent( MainActivity.this, SettingsActivity.class);
        startActivity( settings );
    }

    public void actionStatistics() {
        Intent modalStat = new Intent(this, ModalActivity.class);
        modalStat.putExtra("SRC", "statistics");
        startActivity(modalStat);
    }

    public void actionInstrument() {
        Intent modalLevel = new Intent(this, ModalActivity.class);
        modalLevel.putExtra("SRC", "instruments-pro");
        startActivity(modalLevel);
    }

    public void actionAds() {
        if (this.isHappyUser) return;

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * The heart action is only a route to the rating dialog.
     */
    public void actionHeart() {
        actionRate();
    }

    public void actionRate() {

        final Context context = this;

        new AlertDialog.Builder(this)
            .setMessage( getString(R.string.ask_rate) )
            .setPositiveButton( getString(R.string.rate_button), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {

                    final String appName = context.getPackageName();

                    try {
                        // Checks that the Play Store app is installed; if the lookup or the market
                        // intent throws, the catch opens the store's web page instead.
                        getPackageManager().getPackageInfo("com.android.vending", 0);
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                    } catch (Exception e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                    }
                }
            })
            .setNegativeButton( getString(R.string.cancel_button), null)
            .show();
    }

}
