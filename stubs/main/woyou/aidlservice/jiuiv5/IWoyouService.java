/*
 * Stub registers itself under DESCRIPTOR at construction, so asInterface finds it through
 * queryLocalInterface; unlike generated AIDL stubs, it has no onTransact dispatch.
 */
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Sunmi printer service's AIDL interface, with the methods SunmiPrinterManager calls.
 * In-process only: asInterface returns the local Stub; there is no Parcel marshalling.
 */
public interface IWoyouService extends IInterface {
    String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

    void printerInit(ICallback callback) throws RemoteException;

    void enterPrinterBuffer(boolean clean) throws RemoteException;

    void printText(String text, ICallback callback) throws RemoteException;

    void printerFeedLines(int lines, ICallback callback) throws RemoteException;

    void cutPaper(ICallback callback) throws RemoteException;

    void exitPrinterBuffer(boolean commit) throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWoyouService) return (IWoyouService) local;
            throw new UnsupportedOperationException("IWoyouService stand-in: only an in-process Stub is supported, got " + obj);
        }

        @Override public IBinder asBinder() { return this; }
    }
}
