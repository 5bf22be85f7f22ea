/*
 * Stand-in for the MIUI SDK's batch of provider operations, which no registry serves:
 * gathers operations for one authority and applies them in one batch.
 */
package miui.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public class BatchOperation {
    private final ContentResolver mResolver;
    private final String mAuthority;
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<>();

    public BatchOperation(ContentResolver resolver, String authority) {
        mResolver = resolver;
        mAuthority = authority;
    }

    public void add(ContentProviderOperation operation) {
        mOperations.add(operation);
    }

    public int size() {
        return mOperations.size();
    }

    /** Applies the gathered operations and empties the batch; a failure is logged. */
    public void execute() {
        try {
            mResolver.applyBatch(mAuthority, mOperations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e("BatchOperation", "apply batch to " + mAuthority + " failed", e);
        } finally {
            mOperations.clear();
        }
    }
}
