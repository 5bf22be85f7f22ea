/*
 * Wraps a Message and picks its EventType from msg.what at construction; process hands a message
 * to that type.
 */
package com.android.providers.telephony.apn;

import android.os.Message;

public class Event {
    private Message msg;
    private EventType eventType;

    public Event(Message msg) {
        setType(msg.what);
        this.msg = msg;
    }

    private void setType(int event) {
        eventType = EventType.create(event);
    }

    public void process(Message msg) {
        this.eventType.process(msg);
    }
}
