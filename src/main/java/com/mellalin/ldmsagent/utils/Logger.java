/*
 * Wraps android.util.Log and tags each line with the simple name of the class given to getLogger;
 * error also passes the throwable, so its stack trace is logged.
 */
package com.mellalin.ldmsagent.utils;

import android.util.Log;

public class Logger
{
  private final String tag;

  private Logger(String tag)
  {
    this.tag = tag;
  }

  public static Logger getLogger(Class<?> cls)
  {
    return new Logger(cls.getSimpleName());
  }

  public void debug(String message)
  {
    Log.d(tag, message);
  }

  public void error(Throwable throwable)
  {
    Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
  }
}
