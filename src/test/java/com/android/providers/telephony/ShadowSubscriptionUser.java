package com.android.providers.telephony;

import android.os.UserHandle;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSubscriptionManager;

/**
 * Answers for the subscription service that Robolectric lacks when a provider asks whether a
 * subscription belongs to the caller's user: on a phone without a work profile, every one does.
 * Named in robolectric.properties, so every test and the Shell see it.
 */
@Implements(SubscriptionManager.class)
public class ShadowSubscriptionUser extends ShadowSubscriptionManager {
    @Implementation
    protected boolean isSubscriptionAssociatedWithUser(int subscriptionId, UserHandle userHandle) {
        return true;
    }
}
