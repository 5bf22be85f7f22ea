package com.android.providers.telephony;

import com.android.internal.telephony.protobuf.GeneratedMessageLite$Builder;
import com.android.internal.telephony.protobuf.MessageLiteOrBuilder;

/**
 * Privileges assignment for a given carrier.
 *
 */
public final class CarrierPrivilegesProto$CarrierAssignment$Builder extends GeneratedMessageLite$Builder implements MessageLiteOrBuilder {

    CarrierPrivilegesProto$CarrierAssignment$Builder() {
        super(CarrierPrivilegesProto$CarrierAssignment.DEFAULT_INSTANCE);
    }
}
