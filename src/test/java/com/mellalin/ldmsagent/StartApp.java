package com.mellalin.ldmsagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric hosts the app on a device that can have a work
 * profile, starts it from the launcher and prints what the start screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
  @Test
  public void start()
  {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
    Activity activity = StartActivityTest.launch(app);
    System.out.println("Start screen: " + ((TextView)activity.findViewById(R.id.warn_text)).getText());
    Intent next = shadowOf(activity).getNextStartedActivity();
    System.out.println("Started next: " + (next == null ? "nothing" : next));
  }
}
