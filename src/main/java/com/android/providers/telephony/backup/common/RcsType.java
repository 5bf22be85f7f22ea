/*
 * Record kind choosing RcsMmsConverter's JSON keys and column sets.
 */
package com.android.providers.telephony.backup.common;

public enum RcsType {
    IM,
    FT,
}
