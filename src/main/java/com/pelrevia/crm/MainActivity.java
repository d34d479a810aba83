/*
 * The app shell: one WebView on the CRM web app, or on the sales web app for "icm", opened at the
 * deep link that a notification's tap intent carries (Notifier.EXTRA_LINK and EXTRA_APP), or at
 * "/" when started from the launcher. A tap while the shell is open arrives in onNewIntent. The
 * web app hands its session to the shell through the AcmeCrm bridge. Each start polls lead alerts
 * and offers a newer update, on one background thread.
 */
package com.pelrevia.crm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/** Launcher activity and deep-link target. */
public class MainActivity extends Activity {
  private WebView web;

  /** What the web app may call, as window.AcmeCrm. */
  final class Bridge {
    /** Stores the signed-in session and the device's alert token; nulls remove them (sign-out). */
    @JavascriptInterface
    public void session(String accessToken, String alertToken) {
      Api.prefs(MainActivity.this)
          .edit()
          .putString("accessToken", accessToken)
          .putString("alertToken", alertToken)
          .apply();
    }

    /** The Alerts panel's readout: notify, battery and push. */
    @JavascriptInterface
    public String alertStatus() {
      JSONObject o = new JSONObject();
      Notifier.putAlertStatus(MainActivity.this, o);
      return o.toString();
    }
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new Bridge(), "AcmeCrm");
    setContentView(web);
    open(getIntent());
    // Without it, areNotificationsEnabled is false from API 33 on and Notifier posts nothing.
    if (Build.VERSION.SDK_INT >= 33)
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
    new Thread(this::startWork, "start").start();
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

  /** Network, on the start thread: the lead poll, then the update check. */
  private void startWork() {
    Notifier.checkNewLeads(this);
    SharedPreferences p = Api.prefs(this);
    UpdateChecker.Info found = UpdateChecker.fetch();
    if (found == null) found = UpdateChecker.cached(p);
    else if (UpdateChecker.isNewer(found)) UpdateChecker.store(p, found);
    UpdateChecker.Info u = found;
    if (UpdateChecker.isNewer(u)) runOnUiThread(() -> offer(u));
  }

  /** Offers the update; Install opens its APK url. */
  private void offer(UpdateChecker.Info u) {
    new AlertDialog.Builder(this)
        .setTitle(u.versionName)
        .setMessage(u.notes)
        .setPositiveButton(
            "Install", (d, w) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u.url))))
        .setNegativeButton("Later", null)
        .show();
  }
}
