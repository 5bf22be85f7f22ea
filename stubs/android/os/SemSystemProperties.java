/*
 * Stand-in for the phone maker's addition to android.os: it hands on to the framework's SystemProperties.
 */
package android.os;

public class SemSystemProperties {
    public static boolean getBoolean(String key, boolean defaultValue) {
        return SystemProperties.getBoolean(key, defaultValue);
    }
}
