/*
 * Robolectric tests of the start flow, each launching StartActivity and checking what it starts,
 * toasts, shows in a dialog or stores. ShadowDevicePolicyManager sets ownership and
 * storage-encryption status. The shadow package manager sets the managed-users feature and whether
 * the provisioning action resolves. PropertyStore keys are seeded before a launch and read
 * afterwards. Results are fed back with receiveResult, and after a dialog click the main looper is
 * idled before any start is checked.
 */
package com.mellalin.ldmsagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.mellalin.ldmsagent.activities.PagedActivity;
import com.mellalin.ldmsagent.activities.StartActivity;
import com.mellalin.ldmsagent.utils.PropertyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
  /**
   * The value of DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE; the registered intent
   * filter and every provisioning assertion match on it.
   */
  private static final String PROVISION = "android.app.action.PROVISION_MANAGED_PROFILE";

  private Application app;
  private ShadowDevicePolicyManager dpm;

  @Before
  public void setUp()
  {
    app = RuntimeEnvironment.getApplication();
    dpm = shadowOf((DevicePolicyManager)app.getSystemService(Context.DEVICE_POLICY_SERVICE));
    // Managed users are on by default, so with no owner getAndroidForWorkState yields DISABLED
    // rather than UNSUPPORTED; only the unsupported-device test turns this off.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
  }

  /** Starts the app as the launcher does: the launch intent of its package. */
  static Activity launch(Context context)
  {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // Fails if the manifest's launcher entry is not StartActivity; setup() then takes the activity
    // through create, start and resume, so the checks made in onCreate have already run.
    assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
  }

  /** Stands in for the system's provisioning activity. */
  private void registerProvisioning()
  {
    ComponentName provisioning = new ComponentName("com.android.managedprovisioning", "ProvisioningStandIn");
    IntentFilter filter = new IntentFilter(PROVISION);
    // CATEGORY_DEFAULT is needed for an implicit start to resolve to this filter; with no match,
    // OK toasts afw_device_provisioning_not_enabled instead of starting provisioning.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(provisioning);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(provisioning, filter);
  }

  private static void assertProvisioningStarted(Activity activity)
  {
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(PROVISION, started.getAction());
    // Request code 3 equals PROVISION_REQUEST in AbstractStartActivity, which onActivityResultBase
    // needs in order to record Provisioned.OK.
    assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    assertEquals(DeviceAdmin.getComponentName(activity),
                 started.getParcelableExtra("android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME"));
  }

  private static void assertPagedActivityOpened(Activity activity)
  {
    assertEquals(PagedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // The start screen must also be finishing, not left behind PagedActivity.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void managedProfileOrDeviceOpensPagedActivity()
  {
    dpm.setProfileOwner(DeviceAdmin.getComponentName(app));
    assertPagedActivityOpened(launch(app));

    // Clearing the profile owner first makes the second launch depend on device ownership alone.
    dpm.setProfileOwner(null);
    dpm.setDeviceOwner(DeviceAdmin.getComponentName(app));
    assertPagedActivityOpened(launch(app));
  }

  @Test
  public void deviceWithoutManagedUsersShowsStateAndCloses()
  {
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, false);
    Activity activity = launch(app);
    // The toast is the state name from getState, a space, then afw_bad_state, so it begins
    // "UNSUPPORTED ".
    assertEquals("UNSUPPORTED " + app.getString(R.string.afw_bad_state), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pagedActivityShowsAgentType()
  {
    Activity paged = Robolectric.buildActivity(PagedActivity.class).setup().get();
    // The label comes from AgentShared.getAgentTypeSystem.
    assertEquals("Android For Work", ((TextView)paged.findViewById(R.id.agent_type)).getText().toString());
  }

  @Test
  public void firstStartShowsWarningAndStartsNothing()
  {
    registerProvisioning();
    Activity activity = launch(app);
    assertEquals(app.getString(R.string.device_admin_warn),
                 ((TextView)activity.findViewById(R.id.warn_text)).getText().toString());
    assertEquals(app.getString(R.string.ok), ((TextView)activity.findViewById(R.id.ok_button)).getText().toString());
    // With provisioning available but no acknowledgement stored, the screen only waits for OK: it
    // starts nothing and is not finishing.
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void okStartsProvisioningOrToastsWhenUnavailable()
  {
    Activity activity = launch(app);
    activity.findViewById(R.id.ok_button).performClick();
    // The acknowledgement is stored before provisioning is tried, so it stays even when
    // provisioning cannot start.
    assertEquals("true", PropertyStore.getItem("Disclosure.Acknowledged"));
    assertEquals(app.getString(R.string.afw_device_provisioning_not_enabled), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());

    // On the same activity, once the action resolves a second click starts provisioning, and with
    // no encryption status set it records the encryption key as "false".
    registerProvisioning();
    activity.findViewById(R.id.ok_button).performClick();
    assertProvisioningStarted(activity);
    assertEquals("false", PropertyStore.getItem("AfwEncryptedAtStartOfWorkProfileCreation"));
  }

  @Test
  public void acknowledgedStartProvisionsOrAsksBeforeReprovisioning()
  {
    registerProvisioning();
    PropertyStore.setItem("Disclosure.Acknowledged", "true");
    // A stored acknowledgement skips the OK button: launching alone starts provisioning.
    assertProvisioningStarted(launch(app));

    PropertyStore.setItem("Provisioned.OK", "true");
    Activity activity = launch(app);
    // An earlier Provisioned.OK makes launch ask before reprovisioning, and nothing starts until a
    // button is pressed.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.afw_work_profile_delete_msg), shadowOf(dialog).getMessage().toString());
    assertNull(shadowOf(activity).getNextStartedActivity());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The click's effect runs through the main looper, which must be idled before the start and
    // finishing state show.
    shadowOf(Looper.getMainLooper()).idle();
    assertProvisioningStarted(activity);
    assertTrue(activity.isFinishing());

    activity = launch(app);
    // Negative closes the screen without starting provisioning.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void provisioningResultRecordsProvisioned()
  {
    registerProvisioning();
    PropertyStore.setItem("Disclosure.Acknowledged", "true");
    Activity activity = launch(app);
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // A cancelled result changes nothing, so Provisioned.OK still reads as PropertyStore's default
    // ""; RESULT_OK then stores "true" and finishes.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertEquals("", PropertyStore.getItem("Provisioned.OK"));
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    assertEquals("true", PropertyStore.getItem("Provisioned.OK"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void okWhenManagedOpensPagedActivityOrActivatesDeviceAdmin()
  {
    Activity activity = launch(app);
    // Ownership is granted after launch, so only the click sees it; as device owner the click goes
    // straight to PagedActivity.
    dpm.setDeviceOwner(DeviceAdmin.getComponentName(app));
    activity.findViewById(R.id.ok_button).performClick();
    assertPagedActivityOpened(activity);

    dpm.setDeviceOwner(null);
    activity = launch(app);
    // As profile owner the click instead asks for device-admin activation, with the warning as
    // explanation; an accepted result then opens PagedActivity.
    dpm.setProfileOwner(DeviceAdmin.getComponentName(app));
    activity.findViewById(R.id.ok_button).performClick();
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, started.intent.getAction());
    assertEquals(DeviceAdmin.getComponentName(app), started.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    assertEquals(app.getString(R.string.device_admin_warn), started.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    assertPagedActivityOpened(activity);
  }

  @Test
  public void bootResumesProvisioningOnlyWhenNowEncrypted()
  {
    registerProvisioning();
    PropertyStore.setItem("Disclosure.Acknowledged", "true");
    PropertyStore.setItem("AfwEncryptedAtStartOfWorkProfileCreation", "false");
    // BootReceiver gets the broadcast once the looper runs and starts StartActivity from the
    // application context, so the intent is read from the app's shadow.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    Intent boot = shadowOf(app).getNextStartedActivity();
    assertEquals(StartActivity.class.getName(), boot.getComponent().getClassName());

    // Started with the boot intent while storage is still unencrypted, the activity finishes
    // without starting anything.
    dpm.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
    Activity activity = Robolectric.buildActivity(StartActivity.class, boot).setup().get();
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(activity.isFinishing());

    // Once encryption is active, the same boot intent resumes provisioning.
    dpm.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
    assertProvisioningStarted(Robolectric.buildActivity(StartActivity.class, boot).setup().get());
  }

  @Test
  public void belowOreoCachedProvisionedIsCorrectedFromFileSystem()
  {
    registerProvisioning();
    PropertyStore.setItem("Disclosure.Acknowledged", "true");
    PropertyStore.setItem("Provisioned.OK", "true");
    int sdk = Build.VERSION.SDK_INT;
    // Forces API level 25, below Oreo; the finally block restores the real value so later tests
    // see the normal level.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
    try
    {
      assertProvisioningStarted(launch(app));
    }
    finally
    {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    // At this level the cached "true" is overwritten with "false", so launch went straight to
    // provisioning rather than the reprovision dialog.
    assertEquals("false", PropertyStore.getItem("Provisioned.OK"));
  }
}
