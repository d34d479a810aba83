/*
 * The app shell: one WebView on the CRM web app, or on the sales web app for "icm", opened at the
 * deep link that a notification's tap intent carries (Notifier.EXTRA_LINK and EXTRA_APP), or at
 * "/" when started from the launcher. A tap while the shell is open arrives in onNewIntent.
 */
package com.pelrevia.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/** Launcher activity and deep-link target. */
public class MainActivity extends Activity {
  private WebView web;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    setContentView(web);
    open(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    open(intent);
  }

  /** Loads the intent's link on the web app it names. */
  private void open(Intent intent) {
    String link = intent.getStringExtra(Notifier.EXTRA_LINK);
    boolean icm = "icm".equals(intent.getStringExtra(Notifier.EXTRA_APP));
    web.loadUrl(
        "https://"
            + (icm ? BuildConfig.ICM_WEB_HOST : BuildConfig.CRM_WEB_HOST)
            + (link == null ? "/" : link));
  }
}
