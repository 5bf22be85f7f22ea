package com.android.providers.telephony;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric's resolver lacks the notification to one or all users that a system app may send; this
 * device has one user, so it is the plain notification. Named in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class ShadowNotifyAllUsers extends ShadowContentResolver {
    @Implementation
    protected void notifyChange(Uri uri, ContentObserver observer, boolean syncToNetwork, int userHandle) {
        notifyChange(uri, observer, syncToNetwork);
    }
}
