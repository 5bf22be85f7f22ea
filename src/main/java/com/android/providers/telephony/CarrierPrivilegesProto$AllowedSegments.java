package com.android.providers.telephony;

import com.android.internal.telephony.protobuf.Internal$EnumLite;
import com.android.internal.telephony.protobuf.Internal$EnumLiteMap;
import com.android.internal.telephony.protobuf.Internal$EnumVerifier;

/**
 * Allowed segments of carrier-privilege-gated methods.
 */
public enum CarrierPrivilegesProto$AllowedSegments implements Internal$EnumLite {
    READ_DEVICE_IDENTIFIERS(1),
    READ_IMS_STATE(2),
    READ_TELEPHONY_STATE(3),
    READ_TELECOM_STATE(4),
    READ_SUBSCRIPTION_STATE(5),
    MODIFY_IMS_STATE(6),
    MODIFY_TELEPHONY_STATE(7),
    MODIFY_SUBSCRIPTION_STATE(8),
    CARRIER_SERVICE(9),
    SIM_PROVISIONING(10),
    SUBSCRIPTION_MANAGEMENT(11),
    ;

    private static final Internal$EnumLiteMap internalValueMap = new CarrierPrivilegesProto$AllowedSegments$1();
    private final int value;

    @Override
    public final int getNumber() {
        return this.value;
    }

    public static CarrierPrivilegesProto$AllowedSegments forNumber(int value) {
        switch (value) {
            case 1: return READ_DEVICE_IDENTIFIERS;
            case 2: return READ_IMS_STATE;
            case 3: return READ_TELEPHONY_STATE;
            case 4: return READ_TELECOM_STATE;
            case 5: return READ_SUBSCRIPTION_STATE;
            case 6: return MODIFY_IMS_STATE;
            case 7: return MODIFY_TELEPHONY_STATE;
            case 8: return MODIFY_SUBSCRIPTION_STATE;
            case 9: return CARRIER_SERVICE;
            case 10: return SIM_PROVISIONING;
            case 11: return SUBSCRIPTION_MANAGEMENT;
            default: return null;
        }
    }

    public static Internal$EnumVerifier internalGetVerifier() {
        return CarrierPrivilegesProto$AllowedSegments$AllowedSegmentsVerifier.INSTANCE;
    }

    private CarrierPrivilegesProto$AllowedSegments(int value) {
        this.value = value;
    }

}
