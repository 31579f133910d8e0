package com.mellalin.ldmsagent;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class LDMSAgent extends Application
{
  public static Context appContext;

  public enum AFW_STATES
  {
    ENABLED, DISABLED, UNSUPPORTED
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    appContext = getApplicationContext();
  }

  /**
   * ENABLED when this app is profile owner or device owner; otherwise UNSUPPORTED on a device
   * that can have no managed profile, else DISABLED.
   */
  public static AFW_STATES getAndroidForWorkState(Context context)
  {
    String packageName = DeviceAdmin.getComponentName(context).getPackageName();
    DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    if (dpm.isProfileOwnerApp(packageName) || dpm.isDeviceOwnerApp(packageName))
    {
      return AFW_STATES.ENABLED;
    }
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS))
    {
      return AFW_STATES.UNSUPPORTED;
    }
    return AFW_STATES.DISABLED;
  }

  public static String getState(AFW_STATES state)
  {
    return state.name();
  }
}
