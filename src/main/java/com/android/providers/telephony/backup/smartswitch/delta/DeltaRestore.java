/*
 * Abstract base type for delta restore, with no members of its own.
 */
package com.android.providers.telephony.backup.smartswitch.delta;

public abstract class DeltaRestore {
}
