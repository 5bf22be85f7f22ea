package com.android.providers.telephony.apn;

import android.os.Message;

/**
 * Messages routed here are accepted and dropped without any side effect.
 */
public class EventNewFunction extends EventType {

    // Placeholder event type; nothing to process yet.
    @Override
    void process(Message msg) {
    }
}
