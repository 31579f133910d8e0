package com.mellalin.ldmsagent;

/**
 * Permission names are prefixed with the application id, afw.com.mellalin.ldmsagent.
 */
public final class Manifest
{

  public static final class permission 
  {
    public static final String C2D_MESSAGE = "afw.com.mellalin.ldmsagent.permission.C2D_MESSAGE";
    public static final String RECEIVERS = "afw.com.mellalin.ldmsagent.permission.RECEIVERS";
  }

}
