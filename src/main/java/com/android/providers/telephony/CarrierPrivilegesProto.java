package com.android.providers.telephony;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite.MethodToInvoke;
import com.google.protobuf.Internal.EnumLite;
import com.google.protobuf.Internal.EnumLiteMap;
import com.google.protobuf.Internal.EnumVerifier;
import com.google.protobuf.Internal.IntList;
import com.google.protobuf.Internal.ListAdapter;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.util.List;

public final class CarrierPrivilegesProto {

    private CarrierPrivilegesProto() {
    }

    /**
     * Allowed segments of carrier-privilege-gated methods.
     */
    public enum AllowedSegments implements EnumLite {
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

        private static final EnumLiteMap internalValueMap = new EnumLiteMap<AllowedSegments>() {
            public AllowedSegments findValueByNumber(int number) {
                return AllowedSegments.forNumber(number);
            }
        };
        private final int value;

        @Override
        public final int getNumber() {
            return this.value;
        }

        public static AllowedSegments forNumber(int value) {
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

        public static EnumVerifier internalGetVerifier() {
            return AllowedSegmentsVerifier.INSTANCE;
        }

        private static final class AllowedSegmentsVerifier implements EnumVerifier {
            static final EnumVerifier INSTANCE = new AllowedSegmentsVerifier();

            @Override
            public boolean isInRange(int number) {
                return internalValueMap.findValueByNumber(number) != null;
            }
        }

        private AllowedSegments(int value) {
            this.value = value;
        }

    }

    /**
     * Rule for a given application when used with a certain carrier's SIM card.
     *
     */
    public static final class AppPrivilegeRule extends GeneratedMessageLite implements MessageLiteOrBuilder {
        public static final int PACKAGE_NAME_FIELD_NUMBER = 1;
        /*
         * Android package for the app to whitelist.
         * e.g. "com.android.example"
         *
         * optional string package_name = 1;
         */
        public String getPackageName() {
            return this.packageName_;
        }
        public static final int CERTIFICATE_HASH_FIELD_NUMBER = 2;
        private ProtobufList certificateHash_;
        /*
         * Hashes of the app's signing certificate.
         */
        public List getCertificateHashList() {
            return this.certificateHash_;
        }
        public int getCertificateHashCount() {
            return this.certificateHash_.size();
        }
        public static final int ALLOWED_SEGMENTS_FIELD_NUMBER = 3;
        private static volatile Parser PARSER;
        // Unknown segment numbers map to READ_DEVICE_IDENTIFIERS.
        private static final ListAdapter.Converter allowedSegments_converter_;
        static {
            allowedSegments_converter_ = (ListAdapter.Converter) new ListAdapter.Converter<Integer, AllowedSegments>() {

                public AllowedSegments convert(Integer value) {
                    AllowedSegments result = AllowedSegments.forNumber(value);
                    if (result == null) {
                        return AllowedSegments.READ_DEVICE_IDENTIFIERS;
                    }
                    return result;
                }
            };
        }
        private IntList allowedSegments_;
        /*
         * Allowed permission segments assigned to the corresponding app.
         */
        public List getAllowedSegmentsList() {
            return new ListAdapter(this.allowedSegments_, allowedSegments_converter_);
        }
        public int getAllowedSegmentsCount() {
            return this.allowedSegments_.size();
        }
        private int bitField0_;
        static final AppPrivilegeRule DEFAULT_INSTANCE = new AppPrivilegeRule();
        private String packageName_ = "";

        private AppPrivilegeRule() {
            this.certificateHash_ = GeneratedMessageLite.emptyProtobufList();
            this.allowedSegments_ = GeneratedMessageLite.emptyIntList();
        }

        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new AppPrivilegeRule();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = new Object[]{"bitField0_", "packageName_", "certificateHash_", "allowedSegments_", AllowedSegments.internalGetVerifier()};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\u0002\0\u0001\u1008\0\u0002\u001c\u0003\u081e", objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<AppPrivilegeRule> parser = PARSER;
                    if (parser == null) {
                        Class cls = AppPrivilegeRule.class;
                        synchronized (cls) {
                            parser = PARSER;
                            if (parser == null) {
                                DefaultInstanceBasedParser newParser = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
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
            GeneratedMessageLite.registerDefaultInstance(AppPrivilegeRule.class, DEFAULT_INSTANCE);
        }

        public static final class Builder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {

            Builder() {
                super(AppPrivilegeRule.DEFAULT_INSTANCE);
            }
        }
    }

    public static final class CarrierAssignment extends GeneratedMessageLite implements MessageLiteOrBuilder {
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
        private ProtobufList rules_;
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
        static final CarrierAssignment DEFAULT_INSTANCE = new CarrierAssignment();
        private int carrierId_;

        private CarrierAssignment() {
            this.rules_ = GeneratedMessageLite.emptyProtobufList();
        }

        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new CarrierAssignment();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = new Object[]{"bitField0_", "carrierId_", "rules_", AppPrivilegeRule.class};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\u0001\0\u0001\u1004\0\u0002\u001b", objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<CarrierAssignment> parser = PARSER;
                    if (parser == null) {
                        Class cls = CarrierAssignment.class;
                        synchronized (cls) {
                            parser = PARSER;
                            if (parser == null) {
                                DefaultInstanceBasedParser newParser = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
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
            GeneratedMessageLite.registerDefaultInstance(CarrierAssignment.class, DEFAULT_INSTANCE);
        }

        /**
         * Privileges assignment for a given carrier.
         *
         */
        public static final class Builder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {

            Builder() {
                super(CarrierAssignment.DEFAULT_INSTANCE);
            }
        }
    }

    public static final class SegmentedCarrierPrivilegesConfig extends GeneratedMessageLite implements MessageLiteOrBuilder {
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
        private ProtobufList assignments_;
        /*
         * List of carrier assignments.
         */
        public List getAssignmentsList() {
            return this.assignments_;
        }
        private static volatile Parser PARSER;
        private int bitField0_;
        static final SegmentedCarrierPrivilegesConfig DEFAULT_INSTANCE = new SegmentedCarrierPrivilegesConfig();
        private int version_;

        private SegmentedCarrierPrivilegesConfig() {
            this.assignments_ = GeneratedMessageLite.emptyProtobufList();
        }

        public static SegmentedCarrierPrivilegesConfig parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return (SegmentedCarrierPrivilegesConfig) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new SegmentedCarrierPrivilegesConfig();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = new Object[]{"bitField0_", "version_", "assignments_", CarrierAssignment.class};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\u0001\0\u0001\u1004\0\u0002\u001b", objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<SegmentedCarrierPrivilegesConfig> parser = PARSER;
                    if (parser == null) {
                        Class cls = SegmentedCarrierPrivilegesConfig.class;
                        synchronized (cls) {
                            parser = PARSER;
                            if (parser == null) {
                                DefaultInstanceBasedParser newParser = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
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
            GeneratedMessageLite.registerDefaultInstance(SegmentedCarrierPrivilegesConfig.class, DEFAULT_INSTANCE);
        }

        public static final class Builder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {

            Builder() {
                super(SegmentedCarrierPrivilegesConfig.DEFAULT_INSTANCE);
            }
        }
    }
}
