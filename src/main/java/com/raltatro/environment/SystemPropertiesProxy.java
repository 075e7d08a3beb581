package com.raltatro.environment;

import android.os.SystemProperties;

/**
 * Reads the platform's system properties; a missing one gives the default.
 */
public class SystemPropertiesProxy {

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }
}
