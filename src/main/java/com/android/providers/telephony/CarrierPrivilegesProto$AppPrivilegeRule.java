package com.android.providers.telephony;

import com.android.internal.telephony.protobuf.GeneratedMessageLite;
import com.android.internal.telephony.protobuf.GeneratedMessageLite$DefaultInstanceBasedParser;
import com.android.internal.telephony.protobuf.GeneratedMessageLite$MethodToInvoke;
import com.android.internal.telephony.protobuf.Internal$IntList;
import com.android.internal.telephony.protobuf.Internal$IntListAdapter;
import com.android.internal.telephony.protobuf.Internal$IntListAdapter$IntConverter;
import com.android.internal.telephony.protobuf.Internal$ProtobufList;
import com.android.internal.telephony.protobuf.MessageLiteOrBuilder;
import com.android.internal.telephony.protobuf.Parser;

import java.util.List;

/**
 * Rule for a given application when used with a certain carrier's SIM card.
 *
 */
public final class CarrierPrivilegesProto$AppPrivilegeRule extends GeneratedMessageLite implements MessageLiteOrBuilder {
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
    private Internal$ProtobufList certificateHash_;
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
    private static final Internal$IntListAdapter$IntConverter allowedSegments_converter_;
    static {
        allowedSegments_converter_ = (Internal$IntListAdapter$IntConverter) new Internal$IntListAdapter$IntConverter<CarrierPrivilegesProto$AllowedSegments>() {

            public CarrierPrivilegesProto$AllowedSegments convert(int value) {
                CarrierPrivilegesProto$AllowedSegments result = CarrierPrivilegesProto$AllowedSegments.forNumber(value);
                if (result == null) {
                    return CarrierPrivilegesProto$AllowedSegments.READ_DEVICE_IDENTIFIERS;
                }
                return result;
            }
        };
    }
    private Internal$IntList allowedSegments_;
    /*
     * Allowed permission segments assigned to the corresponding app.
     */
    public List getAllowedSegmentsList() {
        return new Internal$IntListAdapter(this.allowedSegments_, allowedSegments_converter_);
    }
    public int getAllowedSegmentsCount() {
        return this.allowedSegments_.size();
    }
    private int bitField0_;
    static final CarrierPrivilegesProto$AppPrivilegeRule DEFAULT_INSTANCE = new CarrierPrivilegesProto$AppPrivilegeRule();
    private String packageName_ = "";

    private CarrierPrivilegesProto$AppPrivilegeRule() {
        this.certificateHash_ = GeneratedMessageLite.emptyProtobufList();
        this.allowedSegments_ = GeneratedMessageLite.emptyIntList();
    }

    protected final Object dynamicMethod(GeneratedMessageLite$MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new CarrierPrivilegesProto$AppPrivilegeRule();
            case NEW_BUILDER:
                return new CarrierPrivilegesProto$AppPrivilegeRule$Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"bitField0_", "packageName_", "certificateHash_", "allowedSegments_", CarrierPrivilegesProto$AllowedSegments.internalGetVerifier()};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\u0002\0\u0001\u1008\0\u0002\u001c\u0003\u081e", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<CarrierPrivilegesProto$AppPrivilegeRule> parser = PARSER;
                if (parser == null) {
                    Class cls = CarrierPrivilegesProto$AppPrivilegeRule.class;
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
        GeneratedMessageLite.registerDefaultInstance(CarrierPrivilegesProto$AppPrivilegeRule.class, DEFAULT_INSTANCE);
    }
}
