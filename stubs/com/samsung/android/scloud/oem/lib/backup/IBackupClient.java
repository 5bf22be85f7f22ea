/*
 * Stand-in for the cloud app's backup client SDK, which no registry serves: only the result
 * callback that a client's initialize() answers through.
 */
package com.samsung.android.scloud.oem.lib.backup;

public interface IBackupClient {
    interface ResultListener {
        void onSuccess();

        void onError(int code);
    }
}
