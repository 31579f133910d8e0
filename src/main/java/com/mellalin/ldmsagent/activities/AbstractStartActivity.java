package com.mellalin.ldmsagent.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.utils.PropertyStore;

/**
 * The start screen: the warning text and an OK button. OK records the acknowledgement and, when
 * deviceAdminLaunch asks for it, requests device-admin activation.
 */
public abstract class AbstractStartActivity extends Activity
{
  protected static final int PROVISION_REQUEST = 3;
  private static final int DEVICE_ADMIN_REQUEST = 1;

  public abstract int getOurWarnStringId();

  protected abstract boolean deviceAdminLaunch(View v);

  protected abstract void checkUserAcceptance();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_start);
    final String warning = getString(getOurWarnStringId());
    ((TextView)findViewById(R.id.warn_text)).setText(warning);
    findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v)
        {
          PropertyStore.setItem("Disclosure.Acknowledged", "true");
          if (deviceAdminLaunch(v))
          {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, DeviceAdmin.getComponentName(v.getContext()));
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, warning);
            startActivityForResult(intent, DEVICE_ADMIN_REQUEST);
          }
        }
    });
    checkUserAcceptance();
  }

  /**
   * A finished work-profile provisioning records "Provisioned.OK" and closes; an accepted
   * device-admin activation opens PagedActivity. Any other result leaves the screen as it is.
   */
  protected void onActivityResultBase(int requestCode, int resultCode, Intent data)
  {
    if (resultCode != RESULT_OK)
    {
      return;
    }
    if (requestCode == PROVISION_REQUEST)
    {
      PropertyStore.setItem("Provisioned.OK", "true");
      finish();
    }
    else if (requestCode == DEVICE_ADMIN_REQUEST)
    {
      startActivity(new Intent(this, PagedActivity.class));
      finish();
    }
  }
}
