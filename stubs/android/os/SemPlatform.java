/*
 * Stand-in for the platform version number that the phone maker's framework adds to
 * Build.VERSION (SEM_PLATFORM_INT), which android-all lacks. Read from the system property
 * "ro.build.version.sem_platform_int"; 0 when unset.
 */
package android.os;

public class SemPlatform {
    public static final int SEM_PLATFORM_INT =
            SystemProperties.getInt("ro.build.version.sem_platform_int", 0);
}
