/*
 * Stand-in for the old mime4j DecoderUtil that the framework used to carry; hands on to the decoder
 * of org.apache.james:apache-mime4j-core.
 */
package org.mime4j.decoder;

import org.apache.james.mime4j.codec.DecodeMonitor;

public class DecoderUtil {
    public static String decodeEncodedWords(String text) {
        return org.apache.james.mime4j.codec.DecoderUtil.decodeEncodedWords(text, DecodeMonitor.SILENT);
    }
}
