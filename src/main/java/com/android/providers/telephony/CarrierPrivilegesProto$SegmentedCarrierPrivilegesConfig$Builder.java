package com.android.providers.telephony;

import com.android.internal.telephony.protobuf.GeneratedMessageLite$Builder;
import com.android.internal.telephony.protobuf.MessageLiteOrBuilder;

public final class CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig$Builder extends GeneratedMessageLite$Builder implements MessageLiteOrBuilder {

    CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig$Builder() {
        super(CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig.DEFAULT_INSTANCE);
    }
}
