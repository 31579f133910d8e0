/*
 * Static helpers that return fixed values and never read any device or runtime state.
 */
package com.mellalin.ldmsagent.utils;

public class AgentShared {
    public static boolean isAndroidForWork() {
        return true;
    }

    public static String getAgentTypeSystem() {
        return "Android For Work";
    }
}
