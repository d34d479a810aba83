/*
 * Tests of UpdateChecker. fetch reads the manifest the stub server currently serves, and store and
 * cached make a round trip through the app preferences. Tests that publish their own manifest rely
 * on the @After method to put the default back.
 */
package com.pelrevia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
  @After
  public void restoreManifest() throws Exception {
    // @After runs even when a test fails, so a changed manifest never reaches the next test.
    Stub.publish(null);
  }

  @Test
  public void fetchReadsTheManifestAndItIsNewer() {
    UpdateChecker.Info u = UpdateChecker.fetch();
    assertEquals(4, u.versionCode);
    assertEquals("1.0.3", u.versionName);
    assertTrue(UpdateChecker.isNewer(u));
  }

  @Test
  public void fetchRejectsAnHttpUrlOrAMissingVersionCode() throws Exception {
    // A manifest with an http URL, or with no versionCode, is expected to make fetch return null.
    Stub.publish(new JSONObject().put("versionCode", 5).put("url", "http://updates.example/a.apk"));
    assertNull(UpdateChecker.fetch());
    Stub.publish(new JSONObject().put("url", "https://updates.example/a.apk"));
    assertNull(UpdateChecker.fetch());
  }

  @Test
  public void cachedGivesBackTheStoredFindAndRejectsWhatFetchWould() {
    SharedPreferences p = Api.prefs(RuntimeEnvironment.getApplication());
    UpdateChecker.store(p, new UpdateChecker.Info(4, "1.0.3", "https://updates.example/a.apk", "n"));
    UpdateChecker.Info u = UpdateChecker.cached(p);
    assertEquals(4, u.versionCode);
    assertEquals("1.0.3", u.versionName);
    assertEquals("https://updates.example/a.apk", u.url);
    // store accepts the http URL; it is cached that rejects it on read, just as fetch does.
    UpdateChecker.store(p, new UpdateChecker.Info(5, "1.0.4", "http://updates.example/a.apk", ""));
    assertNull(UpdateChecker.cached(p));
  }
}
