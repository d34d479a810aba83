/*
 * Robolectric tests of MainActivity, all run through start(), which builds the activity, waits for
 * its start thread and then drains the main looper, so every effect of onCreate is in place before
 * a test asserts. The tests then read what the shell did: the URL its WebView last loaded, the
 * Bridge registered as AcmeCrm, the notifications the lead poll posted, and the dialogs it showed.
 * Lead alerts and the update manifest come from the stub server, fed through Stub.
 */
package com.pelrevia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The same application context that Api.prefs and Notifier use, so the tokens the Bridge stores
   * are the ones the next start reads.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** Starts the shell with {@code intent} (null: from the launcher) and lets its start work end. */
  private static MainActivity start(Intent intent) throws InterruptedException {
    // setup() runs onCreate, which loads the page and starts the "start" thread. With a null
    // intent the activity gets no link or app extras, so open loads "/".
    MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    // Only threads that are still alive are listed; joining each one named "start" makes the lead
    // poll and the update check finish first.
    for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("start")) t.join();
    // offer reaches the UI through runOnUiThread, so the dialog only exists after the main looper
    // has run what was posted.
    shadowOf(Looper.getMainLooper()).idle();
    return a;
  }

  private static ShadowWebView web(MainActivity a) {
    // onCreate's setContentView makes the WebView the first child of the content frame.
    ViewGroup content = a.findViewById(android.R.id.content);
    return shadowOf((WebView) content.getChildAt(0));
  }

  private static MainActivity.Bridge bridge(MainActivity a) {
    // Casting to Bridge lets the test call the methods that JavaScript would call.
    return (MainActivity.Bridge) web(a).getJavascriptInterface("AcmeCrm");
  }

  @Test
  public void deepLinksOpenTheirPageOnTheirWebApp() throws Exception {
    Intent open = new Intent(app, MainActivity.class).putExtra(Notifier.EXTRA_LINK, "/leads/7");
    MainActivity a = start(open);
    assertEquals("https://crm.example/leads/7", web(a).getLastLoadedUrl());
    // new Intent(open) copies the extras; the link is overridden and EXTRA_APP "icm" switches to
    // the sales host.
    a.onNewIntent(new Intent(open).putExtra(Notifier.EXTRA_APP, "icm").putExtra(Notifier.EXTRA_LINK, "/deals"));
    assertEquals("https://sales.example/deals", web(a).getLastLoadedUrl());
    assertEquals("https://crm.example/", web(start(null)).getLastLoadedUrl());
  }

  @Test
  public void aSessionFromTheWebAppLetsTheStartPostNewLeads() throws Exception {
    // The server keeps alerts for every token it has been sent, so a token unique to this run
    // makes sure only the two alerts added here match.
    String token = "device-" + System.nanoTime();
    Stub.addAlerts(token, 2);
    ShadowNotificationManager posted = shadowOf(app.getSystemService(NotificationManager.class));
    MainActivity a = start(null);
    // No tokens are stored yet, so the first start posts nothing.
    assertEquals(0, posted.size());
    bridge(a).session("session", token);
    // A second start polls with the stored tokens and posts both alerts.
    start(null);
    assertEquals(2, posted.size());
    // Passing null to putString removes the key, which is how sign-out clears the session.
    bridge(a).session(null, null);
    assertFalse(Api.prefs(app).contains("accessToken"));
  }

  @Test
  public void theAlertsPanelReadsNotifyBatteryAndPush() throws Exception {
    JSONObject status = new JSONObject(bridge(start(null)).alertStatus());
    assertTrue(status.getBoolean("notify"));
    // The test expects battery false and push false on a fresh Robolectric device.
    assertFalse(status.getBoolean("battery"));
    assertFalse(status.getBoolean("push"));
  }

  @Test
  public void aNewerUpdateIsOfferedAndInstallOpensItsUrl() throws Exception {
    MainActivity a = start(null);
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("1.0.3", shadowOf(offer).getTitle().toString());
    // From API 33 on, onCreate's permission request is the first activity started, ahead of the
    // install intent.
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
    offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent install = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("https://updates.example/crm-1.0.3.apk", install.getDataString());
    // With a manifest whose versionCode is 3, fetch succeeds, so the cache from the first start is
    // not consulted, and the test expects no second offer.
    Stub.publish(new JSONObject().put("versionCode", 3).put("url", "https://updates.example/a.apk"));
    try {
      start(null);
    } finally {
      // This runs in finally so that later tests get the default manifest even when start throws.
      Stub.publish(null);
    }
    assertEquals(1, ShadowDialog.getShownDialogs().size());
  }
}
