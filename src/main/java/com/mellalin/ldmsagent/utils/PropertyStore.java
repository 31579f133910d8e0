package com.mellalin.ldmsagent.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mellalin.ldmsagent.LDMSAgent;

/**
 * String values kept in the application's SharedPreferences; a key never set reads as "".
 */
public class PropertyStore
{
  private static SharedPreferences preferences()
  {
    return LDMSAgent.appContext.getSharedPreferences("PropertyStore", Context.MODE_PRIVATE);
  }

  public static String getItem(String key)
  {
    return preferences().getString(key, "");
  }

  public static void setItem(String key, String value)
  {
    preferences().edit().putString(key, value).commit();
  }
}
