package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side binder base: holds the remote binder handle and the interface
 * descriptor, and sends requests to it.
 */
public abstract class RemoteProxy implements IInterface {

    /** The remote stub's binder handle. */
    private final IBinder remote;

    /** The remote interface descriptor string. */
    private final String descriptor;

    /**
     * @param remote The remote stub's binder handle.
     * @param descriptor The remote interface descriptor.
     */
    protected RemoteProxy(final IBinder remote, final String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Starts a request parcel already carrying this interface's token.
     *
     * @return A parcel the caller fills with arguments and passes
     * to {@link #transactChecked} or {@link #transactOneway}.
     */
    protected final Parcel obtainRequest() {
        // The token written first must equal the stub's descriptor, or the stub's enforceInterface
        // rejects the call.
        final Parcel result = Parcel.obtain();

        result.writeInterfaceToken(descriptor);

        return result;
    }

    /**
     * Transacts a two-way call and rethrows any exception carried in the reply.
     * The request is recycled afterwards.
     *
     * @param code The transaction code.
     * @param request The request parcel.
     */
    protected final void transactChecked(final int code, final Parcel request) throws RemoteException {
        // The reply parcel lives only for this call; the request belongs to this method once
        // passed in and must not be reused.
        final Parcel reply = Parcel.obtain();

        try {
            remote.transact(code, request, reply, 0);
            // Rethrows any exception the remote side wrote into the reply, so it surfaces here
            // rather than being read as data.
            reply.readException();
        } finally {
            request.recycle();
            reply.recycle();
        }
    }

    /**
     * Transacts a one-way call with the given transaction code.
     * The request is recycled afterwards.
     *
     * @param code The transaction code.
     * @param request The request parcel.
     */
    protected final void transactOneway(final int code, final Parcel request) throws RemoteException {
        try {
            // A one-way call returns no reply and does not wait for the remote side, so no reply
            // parcel is needed.
            remote.transact(code, request, null, IBinder.FLAG_ONEWAY);
        } finally {
            request.recycle();
        }
    }
}
