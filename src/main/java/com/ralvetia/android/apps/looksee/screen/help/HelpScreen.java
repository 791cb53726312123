/*
 * Shows a help page from the app's assets in a WebView. The page path, an optional title and an
 * optional template path come in as intent extras. onCreate reads the extras and closes the screen
 * when no path is given. Otherwise loadContentFrom reads the template and the page from the help
 * asset folder, puts the page in place of the template's content marker, and loads the result. Any
 * read failure is logged and closes the screen.
 */
package com.ralvetia.android.apps.looksee.screen.help;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.ralvetia.android.apps.looksee.common.R;
import com.ralvetia.android.lib.util.Streams;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Help or doc viewer screen
 *
 */
public class HelpScreen extends Activity {
    public static final String EXTRA_PATH = "extra.path";
    public static final String EXTRA_TITLE = "extra.title";
    public static final String EXTRA_TEMPLATE_PATH = "extra.template.path";

    private static final String DEFAULT_URL = "http://help.example";
    private static final String DEFAULT_TEMPLATE = "base_template.html";
    private static final String BASE_HELP_DIR = "help";

    public static final String DEFAULT_LANGID = Locale.ENGLISH.getLanguage();

    private static final String TAG = HelpScreen.class.getSimpleName();

    WebView mWebView;
    String mTemplate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_screen);

        Intent intent = getIntent();
        String path = intent.getStringExtra(EXTRA_PATH);
        String title = intent.getStringExtra(EXTRA_TITLE);
        mTemplate = intent.getStringExtra(EXTRA_TEMPLATE_PATH);

        // With no template extra, base_template.html from the help folder is used.
        if (mTemplate == null) {
            mTemplate = DEFAULT_TEMPLATE;
        }

        // A path that is null or only whitespace ends the screen before the WebView is looked up,
        // so loadContentFrom never runs without a view.
        if (path == null || path.trim().length() == 0) {
            finish();
        } else {
            mWebView = (WebView) findViewById(R.id.webview);

            if (title != null) {
                setTitle(title);
            }

            loadContentFrom(path);
        }
    }

    public void onCloseButtonClick(View v) {
        finish();
    }

    private void loadContentFrom(String path) {
        try {
            AssetManager assmgr = getAssets();
            final String basePath = String.format("%s", BASE_HELP_DIR);

            // Both assets are read fully into memory as strings; toString on the byte stream
            // decodes with the default charset.
            String template = Streams.copyAndClose(assmgr.open(String.format("%s/%s", basePath, mTemplate)),
                        new ByteArrayOutputStream()).toString();
            String content  = Streams.copyAndClose(assmgr.open(String.format("%s/%s", basePath, path)),
                        new ByteArrayOutputStream()).toString();
            // Every "${content}" marker in the template is replaced. For a template
            // "<body>${content}</body>" and a page "<p>Hi</p>", the result is
            // "<body><p>Hi</p></body>".
            String text = template.replace("${content}", content);

            // DEFAULT_URL is both the base URL and the history URL, so relative links in the page
            // resolve against it.
            mWebView.loadDataWithBaseURL(DEFAULT_URL, text, "text/html", "utf-8", DEFAULT_URL);
        } catch (Exception ex) {
            Log.e(TAG, String.format("Cannot open %s: %s", path, ex.getMessage()));
            finish();
        }
    }

}
