package com.android.providers.telephony.backup.smartswitch.file;

import android.content.Context;

import com.android.providers.telephony.backup.smartswitch.dbreplace.DbReplaceRestoreProgress;
import com.android.providers.telephony.seccommon.MessageFeature;

/**
 * The RCS file restore's progress, weighed as DbReplaceRestoreProgress weighs chat and
 * file-transfer rows, and sent under the file restore's action.
 */
public class RcsFileRestoreProgress extends DbReplaceRestoreProgress {
    public RcsFileRestoreProgress(Context context, String srcPkgName) {
        super(context, srcPkgName);
    }

    /**
     * A count of -1 is absent: the chat and file-transfer counts are used when both are given,
     * else the RCS total counts as chats. Where AM is preloaded, each row is restored a second
     * time as MMS.
     */
    public void setRestoreProgressValue(Context context, long fileSize, int imCount, int ftCount,
            int rcsCount) {
        boolean split = imCount >= 0 && ftCount >= 0;
        int times = MessageFeature.isAmPreloaded(context) ? 2 : 1;
        setRestoreProgressValue(fileSize, 0, 0, 0, 0,
                times * (split ? imCount : Math.max(0, rcsCount)), times * (split ? ftCount : 0));
    }

    @Override
    protected String getIntentAction() {
        return "com.samsung.android.intent.action.PROGRESS_RESTORE_MESSAGE";
    }
}
