package com.android.providers.telephony;

import com.android.internal.telephony.protobuf.GeneratedMessageLite$Builder;
import com.android.internal.telephony.protobuf.MessageLiteOrBuilder;

public final class CarrierPrivilegesProto$AppPrivilegeRule$Builder extends GeneratedMessageLite$Builder implements MessageLiteOrBuilder {

    CarrierPrivilegesProto$AppPrivilegeRule$Builder() {
        super(CarrierPrivilegesProto$AppPrivilegeRule.DEFAULT_INSTANCE);
    }
}
