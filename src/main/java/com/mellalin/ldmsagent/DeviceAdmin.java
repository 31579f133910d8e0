/*
 * Device-admin receiver whose component name identifies this app to DevicePolicyManager in
 * ownership checks and admin activation.
 */
package com.mellalin.ldmsagent;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

public class DeviceAdmin extends DeviceAdminReceiver
{
  public static ComponentName getComponentName(Context context)
  {
    return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
  }
}
