package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of a binder interface; subclasses handle codes in onFallbackTransact.
 */
public class RemoteInterfaceStub extends Binder implements IInterface {
    private static BinderDelegate delegate;

	protected RemoteInterfaceStub(String str) {
        this.attachInterface(this, str);
    }

    protected boolean onFallbackTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        return false;
    }

    @Override
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        boolean a;
        // codes above the user range go to the system implementation
        if (i > 16777215) {
            a = super.onTransact(i, parcel, parcel2, i2);
        } else {
            // Throws SecurityException if the caller's interface token differs from this
            // descriptor.
            parcel.enforceInterface(this.getInterfaceDescriptor());
            a = false;
        }
        if (a)
            return true;
        return this.onFallbackTransact(i, parcel, parcel2, i2);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

}
