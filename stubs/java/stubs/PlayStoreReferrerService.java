// Stand-in for the Play Store's install referrer service (GetInstallReferrerService): a Binder
// that answers the referrer client's one call with the referrer it was given, or fails given none.
package stubs;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

public class PlayStoreReferrerService extends Binder
{
    private final String mReferrer;

    public PlayStoreReferrerService(String referrer)
    {
        mReferrer = referrer;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        data.enforceInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
        if (mReferrer == null) {
            throw new RemoteException();
        }
        Bundle referrer = new Bundle();
        referrer.putString("install_referrer", mReferrer);
        reply.writeNoException();
        reply.writeInt(1);
        referrer.writeToParcel(reply, 0);
        return true;
    }
}
