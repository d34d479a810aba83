/*
 * Polls the server for lead alerts, posts them as system notifications, and reports whether those
 * notifications can reach the user. checkNewLeads reads a time cursor and the device and session
 * tokens from the shared preferences, makes one anonymous RPC, and hands each row, or a single
 * summary, to show. show makes sure the alerts channel exists, checks the deep link, builds a tap
 * intent into MainActivity and stamps the same cursor through markShown. The large-icon bitmap is
 * cached in a static field for the life of the process.
 */
package com.pelrevia.crm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.PowerManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local lead notifications: pulls {@code device_lead_alerts} and posts them on the alerts
 * channel.
 */
final class Notifier {
  /**
   * Channel id shared by ensureChannel, the builder in show and the lookup in putAlertStatus, so
   * all three must keep agreeing.
   */
  static final String CHANNEL = "new_leads";
  /** MainActivity reads these to deep-link into the app shell. */
  static final String EXTRA_LINK = "link";
  /**
   * Carries either "icm" or "crm", as decided in show.
   */
  static final String EXTRA_APP = "app";

  private static final int BRAND = Color.rgb(0x07, 0x55, 0x1D);
  /**
   * Process-wide cache filled by largeIcon(Context); while it is still null, every call tries the
   * decode again.
   */
  private static Bitmap largeIcon;
  /** Next notification id: seeded from the clock, then counted so no two posts share one. */
  private static final AtomicInteger nextId =
      new AtomicInteger((int) (System.currentTimeMillis() & 0xfffffff));

  private Notifier() {}

  /** Full-color brand logo for the large icon slot, decoded once. Null on any failure. */
  private static Bitmap largeIcon(Context ctx) {
    if (largeIcon == null) {
      try {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decode without density scaling.
        o.inScaled = false;
        largeIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_large_logo, o);
      } catch (Exception ignored) {
        // Left null; posts go out without a large icon.
      }
    }
    return largeIcon;
  }

  /**
   * Runs before every post; creating a channel whose id already exists does not reset the
   * importance the user chose, so repeating it is cheap.
   */
  static void ensureChannel(Context ctx) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    NotificationChannel ch =
        new NotificationChannel(CHANNEL, "Alerts", NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("New leads, messages and updates from Acme CRM");
    ch.enableVibration(true);
    nm.createNotificationChannel(ch);
  }

  /** Post one notification opening {@code link} (default /leads). */
  static void show(Context ctx, String title, String body, String link) {
    show(ctx, title, body, link, null);
  }

  /**
   * Post one notification opening {@code link}. Never throws: any failure is logged and
   * swallowed.
   */
  static void show(Context ctx, String title, String body, String link, String app) {
    try {
      ensureChannel(ctx);
      // "icm" opens the sales shell; anything else opens the CRM.
      boolean icm = "icm".equals(app);
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      if (nm == null) {
        Log.w("AcmeCrm", "notification skipped: no NotificationManager");
        return;
      }
      // A global deny drops every notify() silently, so skip and log it instead.
      if (!nm.areNotificationsEnabled()) {
        Log.w("AcmeCrm", "notification skipped: notifications are off for the app");
        return;
      }
      // Allowlist the deep link: anything that isn't a same-origin path falls back.
      if (link == null || !link.startsWith("/") || link.startsWith("//"))
        link = icm ? "/" : "/leads";
      Intent open = new Intent(ctx, MainActivity.class)
          .putExtra(EXTRA_LINK, link)
          .putExtra(EXTRA_APP, icm ? "icm" : "crm")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Counted id, used both as notification id and request code, so each post keeps its own
      // PendingIntent extras.
      int id = nextId.getAndIncrement() & 0xfffffff;
      // FLAG_UPDATE_CURRENT replaces extras only on a PendingIntent with the same request code, so
      // the distinct id keeps older notifications pointing at their own link.
      PendingIntent pi =
          PendingIntent.getActivity(
              ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder b =
          new Notification.Builder(ctx, CHANNEL)
              .setSmallIcon(R.drawable.ic_stat_lead)
              .setContentTitle(title == null || title.isEmpty() ? "New lead" : title)
              .setContentText(body)
              .setStyle(new Notification.BigTextStyle().bigText(body))
              .setCategory(Notification.CATEGORY_MESSAGE)
              .setColor(BRAND)
              .setAutoCancel(true)
              .setContentIntent(pi);
      Bitmap large = largeIcon(ctx);
      if (large != null) b.setLargeIcon(large);
      nm.notify(id, b.build());
      // Shares the leadAlertAt cursor with checkNewLeads, so a post from any caller also moves the
      // start of the next poll.
      markShown(ctx);
      Log.i("AcmeCrm", "notification posted id=" + id + " title=" + title);
    } catch (Exception e) {
      Log.e("AcmeCrm", "notification failed: " + title, e);
    }
  }

  /** Reliability readout for the Alerts panel. */
  static void putAlertStatus(Context ctx, JSONObject o) {
    try {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      boolean notify = nm != null && nm.areNotificationsEnabled();
      if (notify) {
        NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
        if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) notify = false;
      }
      o.put("notify", notify);
      PowerManager pm = ctx.getSystemService(PowerManager.class);
      o.put(
          "battery",
          pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
      o.put("push", !prefs(ctx).getString("pushToken", "").isEmpty());
    } catch (Exception ignored) {
      // status flags that weren't written yet stay unset
    }
  }

  /** Stamp the time of the last posted notification. */
  static void markShown(Context ctx) {
    prefs(ctx).edit().putLong("leadAlertAt", System.currentTimeMillis()).apply();
  }

  private static SharedPreferences prefs(Context ctx) {
    // Same preference store that holds the tokens and the cursor read by checkNewLeads.
    return Api.prefs(ctx);
  }

  /** Pull new leads since the last check and post. Network runs on the caller's thread. */
  static void checkNewLeads(Context ctx) {
    SharedPreferences p = prefs(ctx);
    String tok = p.getString("alertToken", null);
    // No device registration or no session: nothing to poll.
    if (tok == null || p.getString("accessToken", null) == null) return;
    long last = p.getLong("leadAlertAt", 0);
    long now = System.currentTimeMillis();
    // No stamp yet, or one older than a day: look back 20 minutes instead.
    long margin = 20L * 60 * 1000;
    // Example: with a stamp 30 hours old, since becomes now minus 20 minutes, so alerts older than
    // that are never fetched.
    if (last == 0 || now - last > 24L * 60 * 60 * 1000) last = now - margin;
    try {
      SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      iso.setTimeZone(TimeZone.getTimeZone("UTC"));
      JSONObject body = new JSONObject();
      body.put("p_token", tok);
      // Sent as UTC with whole seconds, so milliseconds are dropped: a cursor at 30.9 s goes out
      // as 30 s.
      body.put("p_since", iso.format(new Date(last)));
      String json = Api.rpcAnon(ctx, "device_lead_alerts", body);
      JSONArray rows = new JSONArray(json);
      // More than three rows collapse into one summary notification.
      if (rows.length() > 3) {
        // Example: five rows post one notification titled "5 new leads" that opens /leads.
        show(ctx, rows.length() + " new leads", "Tap to open your leads", "/leads");
      } else {
        for (int i = 0; i < rows.length(); i++) {
          JSONObject r = rows.getJSONObject(i);
          // The "/leads" default applies only when the key is absent; any other value still goes
          // through the link check in show.
          show(ctx, r.optString("title"), r.optString("body"), r.optString("link", "/leads"));
        }
      }
      // Writes now, taken before the request, over the later stamps markShown left while posting,
      // so leads created during the request fall inside the next window. An empty result still
      // advances the cursor.
      p.edit().putLong("leadAlertAt", now).apply();
    } catch (Exception ignored) {
      // Transient network/parse: retry next tick without advancing the cursor.
    }
  }
}
