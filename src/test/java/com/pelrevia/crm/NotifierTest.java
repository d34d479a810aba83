/*
 * Robolectric tests of Notifier. signIn writes the tokens into the same preferences that Notifier
 * reads, and Stub stores alerts on the server under this test's token. checkNewLeads or show then
 * posts notifications, which the tests inspect through the shadow NotificationManager. Each
 * notification's tap intent carries the deep link as an extra.
 */
package com.pelrevia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = Api.prefs(app);
  private final NotificationManager manager = app.getSystemService(NotificationManager.class);
  private final ShadowNotificationManager posted = shadowOf(manager);
  /**
   * The server keeps every alert it is sent, so a token unique to each run keeps other tests'
   * alerts out of this test's polls.
   */
  private final String token = "device-" + System.nanoTime();

  private void signIn(String alertToken) {
    prefs.edit().putString("alertToken", alertToken).putString("accessToken", "session").apply();
  }

  private static Intent tap(Notification n) {
    // The shadow hands back the Intent wrapped by the notification's PendingIntent.
    return shadowOf(n.contentIntent).getSavedIntent();
  }

  private Set<String> links() {
    // Collecting the links in a set lets them be compared with Set.of, whatever order they were
    // posted in.
    Set<String> links = new TreeSet<>();
    for (Notification n : posted.getAllNotifications()) links.add(tap(n).getStringExtra(Notifier.EXTRA_LINK));
    return links;
  }

  @Test
  public void checkNewLeadsPostsEachNewAlertOnce() throws Exception {
    signIn(token);
    Stub.addAlerts(token, 3);
    Notifier.checkNewLeads(app);
    assertEquals(Set.of("/leads/1", "/leads/2", "/leads/3"), links());
    // A second poll finds nothing new, so the count stays at 3 and no alert is posted twice.
    Notifier.checkNewLeads(app);
    assertEquals(3, posted.size());
  }

  @Test
  public void moreThanThreeAlertsPostOneSummary() throws Exception {
    signIn(token);
    Stub.addAlerts(token, 5);
    // Five alerts, more than three, are expected to collapse into one summary that is titled with
    // the count and opens the lead list.
    Notifier.checkNewLeads(app);
    Notification n = posted.getAllNotifications().get(0);
    assertEquals(1, posted.size());
    assertEquals("5 new leads", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("/leads", tap(n).getStringExtra(Notifier.EXTRA_LINK));
  }

  @Test
  public void checkNewLeadsNeedsBothTokensAndKeepsTheCursorOnFailure() throws Exception {
    Stub.addAlerts(token, 1);
    prefs.edit().putString("alertToken", token).apply();
    // With only the alert token stored, the poll is expected to skip the request and leave
    // leadAlertAt unset.
    Notifier.checkNewLeads(app);
    assertFalse(prefs.contains("leadAlertAt"));
    signIn(""); // the backend refuses an empty device token
    prefs.edit().putLong("leadAlertAt", 1234).apply();
    // The server answers an empty p_token with 400, so the RPC throws; the test expects the cursor
    // to stay at 1234 and nothing to be posted.
    Notifier.checkNewLeads(app);
    assertEquals(1234, prefs.getLong("leadAlertAt", 0));
    assertEquals(0, posted.size());
  }

  @Test
  public void showPostsOnTheChannelWithATapIntoTheShell() {
    // The five-argument call names the web app, which reaches the tap intent as EXTRA_APP.
    Notifier.show(app, "Ann Lee", "Wants a demo", "/leads/9", "icm");
    Notification n = posted.getAllNotifications().get(0);
    assertEquals("Ann Lee", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Wants a demo", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(Notifier.CHANNEL, n.getChannelId());
    assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
    assertEquals("/leads/9", tap(n).getStringExtra(Notifier.EXTRA_LINK));
    assertEquals("icm", tap(n).getStringExtra(Notifier.EXTRA_APP));
  }

  @Test
  public void showFallsBackFromForeignLinksAndSkipsWhenNotificationsAreOff() {
    Notifier.show(app, "a", "b", "//evil.example/leads");
    Notifier.show(app, "c", "d", "https://evil.example/", "icm");
    // Neither given link is kept; the test expects the fallbacks "/" and "/leads", and the set
    // does not say which call produced which.
    assertEquals(Set.of("/", "/leads"), links());
    posted.setNotificationsEnabled(false);
    // Once notifications are disabled, show posts nothing, so the count stays at 2.
    Notifier.show(app, "e", "f", "/leads/1");
    assertEquals(2, posted.size());
  }

  @Test
  public void putAlertStatusReportsABlockedChannelAndAStoredPushToken() throws Exception {
    // The channel has to exist before getNotificationChannel can return it.
    Notifier.ensureChannel(app);
    NotificationChannel channel = manager.getNotificationChannel(Notifier.CHANNEL);
    channel.setImportance(NotificationManager.IMPORTANCE_NONE);
    JSONObject status = new JSONObject();
    Notifier.putAlertStatus(app, status);
    // The test expects notify to read false once the channel's importance is IMPORTANCE_NONE.
    assertFalse(status.getBoolean("notify"));
    assertFalse(status.getBoolean("push"));
    prefs.edit().putString("pushToken", "fcm-1").apply();
    // Calling put again overwrites the same key, so push turns true once a pushToken is stored.
    Notifier.putAlertStatus(app, status);
    assertTrue(status.getBoolean("push"));
  }
}
