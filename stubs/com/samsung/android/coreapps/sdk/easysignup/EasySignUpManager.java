/*
 * Plain stand-in for the maker's sign-up service SDK, which no registry serves and which is not
 * rebuilt: it answers that the asked feature is supported (0; a negative answer means unsupported).
 */
package com.samsung.android.coreapps.sdk.easysignup;

import android.content.Context;

public class EasySignUpManager {
    public static int getSupportedFeatures(Context context, int feature) {
        return 0;
    }
}
