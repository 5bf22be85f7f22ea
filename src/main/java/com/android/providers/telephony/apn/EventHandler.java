package com.android.providers.telephony.apn;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * It makes to able to process event which are either received from broadcasting
 * intents or internal message.
 */
public class EventHandler extends Handler {

    /**
     * Binds to the Looper of the creating thread. Construction fails if that thread has none.
     */
    public EventHandler() {
        super();
    }

    public EventHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        ApnBroadcastReceiver.log("Start handleMessage msg=" + msg);
        ApnBroadcastReceiver.startProcessLog();

        // A new Event is built for each message, so the handler keeps no state between messages.
        Event mEvent = new Event(msg);
        mEvent.process(msg);

        ApnBroadcastReceiver.log("Finished handleMessage msg=" + msg);
        ApnBroadcastReceiver.stopProcessLog();
    }

}
