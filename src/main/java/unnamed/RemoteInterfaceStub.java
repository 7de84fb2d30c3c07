/*
 * Server-side base for a binder interface; it registers itself as the local implementation for its
 * descriptor and routes incoming calls.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteInterfaceStub extends Binder implements IInterface {
    private static BinderDelegate delegate;

	protected RemoteInterfaceStub(String str) {
        // attachInterface lets queryLocalInterface return this object directly to callers in the
        // same process.
        this.attachInterface(this, str);
    }

    protected boolean onFallbackTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled;
        // codes above the user range go to the system implementation
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            // enforceInterface throws SecurityException when the request's token does not match
            // this descriptor.
            data.enforceInterface(this.getInterfaceDescriptor());
            handled = false;
        }
        if (handled)
            return true;
        // Subclasses override onFallbackTransact to handle their own codes; the default returns
        // false, which reports the call as unhandled.
        return this.onFallbackTransact(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

}
