package com.android.providers.telephony;

import android.content.ContentProvider;
import android.os.Binder;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A provider called from its own process sees that process's package as the caller, as the
 * framework's local calls do; Robolectric's direct calls leave it unset.
 */
@Implements(ContentProvider.class)
public class ShadowLocalCaller {
    @RealObject
    private ContentProvider mProvider;

    @Implementation
    protected String getCallingPackage() {
        return Binder.getCallingUid() == Process.myUid()
                ? mProvider.getContext().getPackageName() : null;
    }
}
