package com.evdazo.hearing;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows file:///android_asset/<SRC>.html, the page that the intent's SRC extra names. Back
 * returns to the game.
 */
public class ModalActivity extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);

        // JavaScript and DOM storage on, as in the game, so all pages share one localStorage.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        String src = page();
        webView.loadUrl("file:///android_asset/" + src + ".html");

        // Once the instrument modal has been shown, MainActivity no longer opens it at start.
        if ("instruments-pro".equals(src)) {
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("levelShown", true)
                .apply();
        }
    }

    protected String page() {
        return getIntent().getStringExtra("SRC");
    }
}
