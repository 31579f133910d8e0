package com.mellalin.ldmsagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellalin.ldmsagent.activities.StartActivity;

/**
 * Starts StartActivity with "boot" = "true" after the device boots, so that work-profile
 * provisioning can resume.
 */
public class BootReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    Intent start = new Intent(context, StartActivity.class);
    start.putExtra("boot", "true");
    start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(start);
  }
}
