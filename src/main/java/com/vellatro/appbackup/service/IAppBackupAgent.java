/*
 * Server-side Binder dispatch for a backup agent: Stub receives a transaction, checks the
 * interface token, reads the arguments in the fixed order the caller wrote them, calls the
 * matching abstract method and writes a no-exception header followed by the result. Transaction
 * codes 1 to 8 map to the eight interface methods in declaration order. Implementors subclass Stub
 * and supply those methods, which the Binder thread calls directly.
 */
package com.vellatro.appbackup.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IAppBackupAgent extends IInterface {
    public static abstract class Stub extends Binder implements IAppBackupAgent {
        /**
         * Registering under the descriptor lets a same-process lookup by that descriptor return
         * this object instead of a proxy.
         */
        public Stub() {
            this.attachInterface(this, "com.vellatro.appbackup.service.IAppBackupAgent");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Never changes, so every code handled here reports true; only unknown codes defer to
            // Binder.
            boolean handled = true;
            List<Account> list = null;
            IAppBackupRepository iAppBackupRepository = null;
            IAppBackupRestoreObserver iAppBackupRestoreObserver = null;
            switch (code) {
                default: {
                    // Codes outside 1 to 8 and the descriptor query fall through to Binder's own
                    // handling.
                    return super.onTransact(code, data, reply, flags);
                }
                // Answers the descriptor query before any interface check.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("com.vellatro.appbackup.service.IAppBackupAgent");
                    return handled;
                }
                case 1: {
                    // Checks the token the caller wrote first; a mismatch throws before any
                    // argument is read.
                    data.enforceInterface("com.vellatro.appbackup.service.IAppBackupAgent");
                    // Reads must follow the caller's write order exactly: repository binder,
                    // observer binder, user id, then the accounts list.
                    iAppBackupRepository = com.vellatro.appbackup.service.IAppBackupRepository.Stub.asInterface(data.readStrongBinder());
                    iAppBackupRestoreObserver = com.vellatro.appbackup.service.IAppBackupRestoreObserver.Stub.asInterface(data.readStrongBinder());
                    int userId = data.readInt();
                    List<com.vellatro.appbackup.service.Account> accounts = data.createTypedArrayList(Account.CREATOR);
                    // The code parameter is reused to hold the int result.
                    code = this.onBackup(iAppBackupRepository, iAppBackupRestoreObserver, userId, accounts);
                    // The no-exception header must come before the result, because the caller
                    // reads the exception status first.
                    reply.writeNoException();
                    reply.writeInt(code);
                    return handled;
                }
                case 2: {
                    data.enforceInterface("com.vellatro.appbackup.service.IAppBackupAgent");
                    iAppBackupRepository = com.vellatro.appbackup.service.IAppBackupRepository.Stub.asInterface(data.readStrongBinder());
                    iAppBackupRestoreObserver = com.vellatro.appbackup.service.IAppBackupRestoreObserver.Stub.asInterface(data.readStrongBinder());
                    int userId = data.readInt();
                    code = this.onRestore(iAppBackupRepository, iAppBackupRestoreObserver, userId);
                    reply.writeNoException();
                    reply.writeInt(code);
                    return handled;
                }
                case 3: {
                    data.enforceInterface("com.vellatro.appbackup.service.IAppBackupAgent");
                    code = this.onCancel(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(code);
                    return handled;
                }
                case 4: {
                    data.enforceInterface("com.vellatro.appbackup.service.IAppBackupAgent");
                    String backupInfo = this.getBackupInfo(com.vellatro.appbackup.service.IAppBackupRepository.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeString(backupInfo);
                    return handled;
                }
                case 5: {
                    data.enforceInterface("com.vellatro.appbackup.service.IAppBackupAgent");
                    boolean enabled = this.isEnabled(data.readInt());
                    reply.writeNoException();
                    // The boolean travels as an int, so true is sent as 1 and false as 0.
                    code = enabled ? 1 : 0;
                    reply.writeInt(code);
                    return handled;
                }
                case 6: {
                    data.enforceInterface("com.vellatro.appbackup.service.IAppBackupAgent");
                    Category[] categoryArray = this.getCategory();
                    reply.writeNoException();
                    // This flag tells each element it is written as a return value.
                    reply.writeTypedArray(categoryArray, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return handled;
                }
                case 7: {
                    data.enforceInterface("com.vellatro.appbackup.service.IAppBackupAgent");
                    list = this.getAccounts(data.readInt());
                    reply.writeNoException();
                    // The list goes back as a typed list, which the caller reads with the same
                    // element creator.
                    reply.writeTypedList(list);
                    return handled;
                }
                // Code 8 has no body and leaves the switch, so the statements after it run; every
                // other case returns first, so that block serves only code 8.
                case 8:
            }
            data.enforceInterface("com.vellatro.appbackup.service.IAppBackupAgent");
            iAppBackupRestoreObserver = com.vellatro.appbackup.service.IAppBackupRestoreObserver.Stub.asInterface(data.readStrongBinder());
            // The observer binder is read before the int id, matching the caller's write order.
            code = this.onDeduplicate(iAppBackupRestoreObserver, data.readInt());
            reply.writeNoException();
            reply.writeInt(code);
            return handled;
        }
    }

    /**
     * The int result is passed back to the caller unchanged after the no-exception header.
     */
    public int onBackup(IAppBackupRepository repository, IAppBackupRestoreObserver observer, int userId, List<Account> accounts) throws RemoteException;

    public int onRestore(IAppBackupRepository repository, IAppBackupRestoreObserver observer, int userId) throws RemoteException;

    public int onCancel(int id) throws RemoteException;

    public String getBackupInfo(IAppBackupRepository repository) throws RemoteException;

    public boolean isEnabled(int id) throws RemoteException;

    public Category[] getCategory() throws RemoteException;

    public List<Account> getAccounts(int id) throws RemoteException;

    /**
     * Takes only an observer and an id, with no repository, unlike backup and restore.
     */
    public int onDeduplicate(IAppBackupRestoreObserver observer, int id) throws RemoteException;
}
