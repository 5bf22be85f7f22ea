package com.android.providers.telephony;

import com.android.internal.telephony.protobuf.GeneratedMessageLite;
import com.android.internal.telephony.protobuf.GeneratedMessageLite$DefaultInstanceBasedParser;
import com.android.internal.telephony.protobuf.GeneratedMessageLite$MethodToInvoke;
import com.android.internal.telephony.protobuf.Internal$ProtobufList;
import com.android.internal.telephony.protobuf.MessageLiteOrBuilder;
import com.android.internal.telephony.protobuf.Parser;

import java.io.InputStream;
import java.util.List;

public final class CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig extends GeneratedMessageLite implements MessageLiteOrBuilder {
    public static final int VERSION_FIELD_NUMBER = 1;
    /*
     * Version of the config.
     *
     * optional int32 version = 1;
     */
    public int getVersion() {
        return this.version_;
    }
    public static final int ASSIGNMENTS_FIELD_NUMBER = 2;
    private Internal$ProtobufList assignments_;
    /*
     * List of carrier assignments.
     */
    public List getAssignmentsList() {
        return this.assignments_;
    }
    private static volatile Parser PARSER;
    private int bitField0_;
    static final CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig DEFAULT_INSTANCE = new CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig();
    private int version_;

    private CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig() {
        this.assignments_ = GeneratedMessageLite.emptyProtobufList();
    }

    public static CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig parseFrom(InputStream input) {
        return (CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    protected final Object dynamicMethod(GeneratedMessageLite$MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig();
            case NEW_BUILDER:
                return new CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig$Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"bitField0_", "version_", "assignments_", CarrierPrivilegesProto$CarrierAssignment.class};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\u0001\0\u0001\u1004\0\u0002\u001b", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig> parser = PARSER;
                if (parser == null) {
                    Class cls = CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig.class;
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
        GeneratedMessageLite.registerDefaultInstance(CarrierPrivilegesProto$SegmentedCarrierPrivilegesConfig.class, DEFAULT_INSTANCE);
    }
}
