package com.mellalin.ldmsagent.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.utils.AgentShared;

/**
 * The agent's main screen once it manages the profile or device.
 */
public class PagedActivity extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_paged);
    ((TextView)findViewById(R.id.agent_type)).setText(AgentShared.getAgentTypeSystem());
  }
}
