/*
 * Decides at launch whether to open PagedActivity, start Android managed-profile provisioning, or
 * stop. Both deviceAdminLaunch and checkUserAcceptance read the work-profile state from LDMSAgent
 * and send the DISABLED case into provisionManagedProfile. That method checks the cached
 * "Provisioned.OK" flag against file-system probes, builds the provisioning intent, and then
 * finishes, asks the user to confirm, or starts provisioning. The encryption state is stored in
 * PropertyStore before each provisioning launch and compared on a later launch that carries the
 * "boot" extra. Provisioning results are handed to the base class through onActivityResult.
 */
package com.mellalin.ldmsagent.activities;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.LDMSAgent.AFW_STATES;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;

import java.io.File;

public class StartActivity extends AbstractStartActivity implements  ActivityCompat.OnRequestPermissionsResultCallback
{

  private static Logger logger = Logger.getLogger(StartActivity.class);

  /**
   * Returns the device-admin warning string on every API level; the M-and-later branch queries
   * device ownership but does not change the returned id.
   */
  @Override
  public int getOurWarnStringId()
  {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      ComponentName compName = DeviceAdmin.getComponentName(LDMSAgent.appContext);
      String packageName = compName.getPackageName();
      DevicePolicyManager dpm = (DevicePolicyManager)LDMSAgent.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

      dpm.isDeviceOwnerApp(packageName);
    }

    return R.string.device_admin_warn;
  }

  /**
   * Returns true only when the state is ENABLED on M or later and this package is not device
   * owner. Every other path returns false after provisioning, redirecting or doing nothing.
   */
  @Override
  protected boolean deviceAdminLaunch(View v) 
  {
    boolean startResult= false;
    AFW_STATES currState = LDMSAgent.getAndroidForWorkState(this);
    logger.debug("Detected AfW State in StartActivity prelaunch: " + currState);
    // A DISABLED state starts provisioning directly, without the disclosure check that
    // checkUserAcceptance applies.
    if (currState == AFW_STATES.DISABLED)
    {
      provisionManagedProfile();
    }
    else if (currState == AFW_STATES.ENABLED && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
    {
      logger.debug("Checking if device owner");
      ComponentName compName = DeviceAdmin.getComponentName(v.getContext());
      String packageName = compName.getPackageName();
      DevicePolicyManager dpm = (DevicePolicyManager)v.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
      // For a device owner, work-profile provisioning is skipped and the paged UI opens in place
      // of this activity.
      if (dpm.isDeviceOwnerApp(packageName))
      {
        logger.debug("Is device owner, launching PagedActivity");
        startActivity(new Intent(this, PagedActivity.class));
        finish();
      }
      else
      {
        startResult = true;
      }
    }
    return startResult;
  }

  /**
   * ENABLED goes straight to PagedActivity. DISABLED provisions only after the disclosure was
   * acknowledged, and otherwise leaves this activity open. Any other state shows a toast and
   * closes.
   */
  @Override
  protected void checkUserAcceptance()
  {
    AFW_STATES currState = LDMSAgent.getAndroidForWorkState(this);
    logger.debug("Detected AfW State in StartActivity: " + currState);
    if (currState == AFW_STATES.DISABLED)
    {
      String disclosureAcknowledged = PropertyStore.getItem("Disclosure.Acknowledged");
      // The stored value must be exactly "true"; any other text leaves provisioning unstarted.
      if (disclosureAcknowledged.equals("true"))
      {
        provisionManagedProfile();
      }
    }
    else if (currState == AFW_STATES.ENABLED)
    {
      startActivity(new Intent(this, PagedActivity.class));
      finish();
    }
    else
    {
      // The toast combines LDMSAgent's text for the state with the bad-state message, for example
      // "<state text> <afw_bad_state>".
      Toast.makeText(this, String.format("%s %s", LDMSAgent.getState(currState),
                                    getString(R.string.afw_bad_state)), Toast.LENGTH_LONG).show();
      finish();
    }
  }

    /**
     * Which branch runs depends on two flags. The first is boot, the "boot" extra equal to "true".
     * The second is whether provisioning is still needed. For example, a boot launch on an
     * unencrypted device finishes, and a normal launch with Provisioned.OK true shows the recreate
     * dialog.
     */
    private void provisionManagedProfile()
    {
        String provisionBoot = getIntent().getStringExtra("boot");
        boolean boot = (provisionBoot != null && "true".equals(provisionBoot));
        String provisionOKStr = PropertyStore.getItem("Provisioned.OK");
        logger.debug("Provisioned value is " + provisionOKStr);
        boolean provisionOK = provisionOKStr.equals("true");
        // Below API O the stored flag is overwritten by the file-system probe, so a stale cached
        // value cannot decide whether the dialog or provisioning runs.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) //Keep the older API work for provisioning LESS than "O"
        {
            if (isProfileFound())
            {
                if (!provisionOK)
                {
                    logger.debug("Alternate method says provisioning has occurred. Overriding our cached value which claims it has not occurred.");
                    provisionOK = true;
                    PropertyStore.setItem("Provisioned.OK", "true");
                }
            }
            else if (provisionOK)
            {
                logger.debug("Alternate method says provisioning has probably not occurred. Overriding our cached value which claims it has occurred.");
                provisionOK = false;
                PropertyStore.setItem("Provisioned.OK", "false");
            }
        }
        // resolveActivity returns null when no activity on the device handles the provisioning
        // action, and the code then shows the toast branch.
        final Intent intent = createWorkProfileIntent(this);

        ComponentName componentName = intent.resolveActivity(getPackageManager());
        if (componentName != null)
        {
            boolean doProvisioning = !provisionOK;
            if (!doProvisioning)
            {
                logger.debug("Already provisioned. Not creating or allowing user to delete profile.");
            }
            
            String wasEncryptedStr = PropertyStore.getItem("AfwEncryptedAtStartOfWorkProfileCreation");
            boolean wasEncrypted = wasEncryptedStr.equals("true");
            boolean nowEncrypted = isEncryptionActive();

            // True only when a value was recorded earlier, that value was not "true", and storage
            // is encrypted now. An empty stored string therefore never counts as a change to
            // encrypted.
            boolean changeToNowEncrypted = (!wasEncrypted && nowEncrypted && wasEncryptedStr.length() > 0);

            if (boot)
                logger.debug(String.format("Encryption state: Prev:%s PrevCompute:%b Curr:%b ChangeCompute:%b",
                                           wasEncryptedStr, wasEncrypted, nowEncrypted, changeToNowEncrypted));

            // On a boot launch provisioning is repeated only after a switch to encryption since
            // the last attempt. This branch runs whether or not a profile already exists.
            if (boot && !changeToNowEncrypted)
            {
                logger.debug("Will not create profile after reboot because it was not requested");
                finish();
            }
            else if (!boot && !doProvisioning)
            {
                // An existing profile on a normal launch is not recreated silently: OK restarts
                // provisioning and closes this activity, and Cancel only closes it.
                String alertStr = getString(R.string.afw_work_profile_delete_msg);
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(getString(R.string.afw_work_profile_delete_title));
                alert.setMessage(alertStr);
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            logger.debug("About to start work profile activity from dialog");
                            startWorkProfileProvisioningActivity(intent);
                            finish();
                        }
                });
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
             });
                alert.create().show();
            }
            else if (doProvisioning)
            {
                logger.debug("About to start intent activity for " + componentName.toString());
                startWorkProfileProvisioningActivity(intent);
            }
            else
            {
                // Reached only on a boot launch with a change to encrypted while already
                // provisioned, so provisionOK is true here and the activity always finishes.
                logger.debug("Won't start provisioning because we have an existing work profile for this app");
                if(provisionOK)
                    finish();
            }
        }
        else
        {
            // The activity stays open in this case, with only the toast as feedback.
            logger.debug("Failed calling intent for device provisioning");
            Toast.makeText(this, R.string.afw_device_provisioning_not_enabled, Toast.LENGTH_SHORT).show();
        }
    
    }
    
    /**
     * Records the encryption state first so a later boot launch can detect a change to encrypted.
     * PROVISION_REQUEST comes back through onActivityResult.
     */
    private void startWorkProfileProvisioningActivity(final Intent provisioningIntent)
    {
        PropertyStore.setItem("AfwEncryptedAtStartOfWorkProfileCreation",
                              (isEncryptionActive() ? "true" : "false"));
        startActivityForResult(provisioningIntent, PROVISION_REQUEST);
    }
    
    /**
     * Any status other than INACTIVE or UNSUPPORTED counts as active, including an in-progress
     * state.
     */
    private boolean isEncryptionActive()
    {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        int encryptionStatus = devicePolicyManager.getStorageEncryptionStatus();

        boolean isActive = !(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE ||
               encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED);

        return isActive;
    }

    /**
     * From M on the admin is named by full component; older levels pass only the package name
     * under the matching extra key.
     */
    private Intent createWorkProfileIntent(Context context)
    {
    
        Intent intent = new Intent("android.app.action.PROVISION_MANAGED_PROFILE");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            intent.putExtra("android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME", DeviceAdmin.getComponentName(context));
        }
        else
        {
            intent.putExtra("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME", context.getApplicationContext().getPackageName());
        }
    
        return intent;
    }

    /**
     * Every result, including PROVISION_REQUEST, goes to the shared handler in the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      onActivityResultBase(requestCode, resultCode, data);
    }

    /**
     * Any exception during the probe is logged and reported as not found, which below O resets
     * Provisioned.OK to "false".
     */
    private boolean isProfileFound()
    {
        boolean retExists = false;
        try
        {
            final String mainProfilePath = "/data/user/0/" + DeviceAdmin.getComponentName(this).getPackageName();
            final File mainProfile = new File(mainProfilePath);

            if (mainProfile.exists())
            {
                int workProfileId = getCurrWorkProfileId();

                // Ids under 10 are treated as no profile; getCurrWorkProfileId returns 0 when
                // nothing matches.
                if (workProfileId >= 10)
                {
                    // Only the first "/0/" is replaced, e.g. "/data/user/0/<pkg>" with id 10
                    // becomes "/data/user/10/<pkg>".
                    String altProfilePath = mainProfilePath.replaceFirst("/0/", String.format("/%d/", workProfileId));
                    File altProfile = new File(altProfilePath);

                    if (altProfile.exists())
                    {
                        logger.debug(String.format("Found matching work profile for ID %d", workProfileId));
                        retExists = true;
                    }
                    else
                    {
                        logger.debug(String.format("Work profile doesn't exist for ID %d", workProfileId));
                    }
                }
                else
                {
                    logger.debug("No profiles found");
                }
            }
            else
            {
                logger.debug("File doesn't exist: " + mainProfile.getAbsolutePath());
            }
        }
        catch(Exception exc)
        {
            logger.error(exc);
        }

        return retExists;
    }
    
    /**
     * Scans /acct for directories whose path splits on "_" into exactly two parts with a numeric
     * tail. Of those with an id of at least 1000000, the most recently modified one gives the
     * result.
     */
    private int getCurrWorkProfileId() {
        final File acctDir = new File("/acct");
        File[] dirList = acctDir.listFiles();
        long latestModified = 0;
        int latestId = 0;

        if (dirList != null)
        {
            for (File thisDir : dirList)
            {
                if (thisDir.isDirectory())
                {
                    String dirName = thisDir.getAbsolutePath();
                    // The split runs on the whole absolute path, so an underscore anywhere in the
                    // path, including the /acct part, changes the part count.
                    String[] parts = dirName.split("_");

                    if (parts.length == 2)
                    {
                        String strId = parts[1];
                        // The digit check keeps out signs and blanks, while the catch still
                        // handles digit strings too long for an int.
                        if (strId.matches("^\\d+$"))
                        {
                            try
                            {
                                int id = Integer.parseInt(strId);

                              /* Only ids of at least 1000000 are considered; the
                               * most recently modified one gives the profile id
                               */
                                if (id >= 1000000)
                                {
                                    long thisModified = thisDir.lastModified();
                                    if (thisModified > latestModified)
                                    {
                                        latestModified = thisModified;
                                        // Integer division keeps the leading digits: a directory
                                        // "/acct/uid_1010123" gives 1010123 / 100000 = 10.
                                        latestId = id / 100000;
                                    }
                                }
                            }
                            catch (NumberFormatException e)
                            {}
                        }
                    }
                }
            }
        }

        // 0 when /acct cannot be listed or no entry qualifies, which isProfileFound treats as no
        // profile.
        return latestId;
    }
}
