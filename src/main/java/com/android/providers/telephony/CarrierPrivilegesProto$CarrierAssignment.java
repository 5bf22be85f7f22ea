package com.android.providers.telephony;

import com.android.internal.telephony.protobuf.GeneratedMessageLite;
import com.android.internal.telephony.protobuf.GeneratedMessageLite$DefaultInstanceBasedParser;
import com.android.internal.telephony.protobuf.GeneratedMessageLite$MethodToInvoke;
import com.android.internal.telephony.protobuf.Internal$ProtobufList;
import com.android.internal.telephony.protobuf.MessageLiteOrBuilder;
import com.android.internal.telephony.protobuf.Parser;

import java.util.List;

public final class CarrierPrivilegesProto$CarrierAssignment extends GeneratedMessageLite implements MessageLiteOrBuilder {
    public static final int CARRIER_ID_FIELD_NUMBER = 1;
    /*
     * Carrier ID.
     *
     * optional int32 carrier_id = 1;
     */
    public boolean hasCarrierId() {
        return (this.bitField0_ & 1) != 0;
    }
    public int getCarrierId() {
        return this.carrierId_;
    }
    public static final int RULES_FIELD_NUMBER = 2;
    private Internal$ProtobufList rules_;
    /*
     * Whitelisted rules for a given carrier.
     */
    public List getRulesList() {
        return this.rules_;
    }
    public int getRulesCount() {
        return this.rules_.size();
    }
    private static volatile Parser PARSER;
    private int bitField0_;
    static final CarrierPrivilegesProto$CarrierAssignment DEFAULT_INSTANCE = new CarrierPrivilegesProto$CarrierAssignment();
    private int carrierId_;

    private CarrierPrivilegesProto$CarrierAssignment() {
        this.rules_ = GeneratedMessageLite.emptyProtobufList();
    }

    protected final Object dynamicMethod(GeneratedMessageLite$MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new CarrierPrivilegesProto$CarrierAssignment();
            case NEW_BUILDER:
                return new CarrierPrivilegesProto$CarrierAssignment$Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"bitField0_", "carrierId_", "rules_", CarrierPrivilegesProto$AppPrivilegeRule.class};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\u0001\0\u0001\u1004\0\u0002\u001b", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<CarrierPrivilegesProto$CarrierAssignment> parser = PARSER;
                if (parser == null) {
                    Class cls = CarrierPrivilegesProto$CarrierAssignment.class;
                    synchronized (cls) {
                        parser = PARSER;
                        if (parser == null) {
                            GeneratedMessageLite$DefaultInstanceBasedParser newParser = new GeneratedMessageLite$DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = newParser;
                            parser = newParser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf((byte) 1);
            default:
                throw null;
        }
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(CarrierPrivilegesProto$CarrierAssignment.class, DEFAULT_INSTANCE);
    }
}
