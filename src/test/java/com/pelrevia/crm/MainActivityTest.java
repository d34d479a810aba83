package com.pelrevia.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private static String loaded(MainActivity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
  }

  @Test
  public void deepLinksOpenTheirPageOnTheirWebApp() {
    Intent open = new Intent(app, MainActivity.class).putExtra(Notifier.EXTRA_LINK, "/leads/7");
    ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class, open).setup();
    assertEquals("https://crm.example/leads/7", loaded(shell.get()));
    shell.newIntent(new Intent(open).putExtra(Notifier.EXTRA_APP, "icm").putExtra(Notifier.EXTRA_LINK, "/deals"));
    assertEquals("https://sales.example/deals", loaded(shell.get()));
    assertEquals("https://crm.example/", loaded(Robolectric.setupActivity(MainActivity.class)));
  }
}
