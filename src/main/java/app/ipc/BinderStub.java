package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server-side binder base: registers itself under an interface descriptor and
 * hands each checked incoming call to {@link #dispatchTransact}.
 */
public abstract class BinderStub extends Binder implements IInterface {

    /**
     * @param descriptor The interface descriptor this stub answers to.
     */
    protected BinderStub(final String descriptor) {
        // Registers this object as the local interface for the descriptor, so a same-process
        // queryLocalInterface call returns it without a binder round trip.
        attachInterface(this, descriptor);
    }

    /**
     * @return this object, which is its own binder.
     */
    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Codes above {@link IBinder#LAST_CALL_TRANSACTION} go to {@link Binder}'s own
     * handling; any other call must carry this interface's token and is then passed
     * on to {@link #dispatchTransact}.
     */
    @Override
    public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
        boolean result = false;

        // Codes above the user range are system transactions, such as the interface-descriptor
        // query, and are left to Binder.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            result = super.onTransact(code, data, reply, flags);
        } else {
            // Throws SecurityException if the caller's token differs from this descriptor, so
            // unchecked calls never reach dispatchTransact.
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        if (result || dispatchTransact(code, data, reply, flags)) {
            return true;
        }

        return false;
    }

    /**
     * Handles a call of this interface.
     *
     * @return whether the call was handled.
     */
    protected abstract boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags);
}
