/*
 * Wraps a remote OAID service binder and speaks its parcel protocol, picking the interface
 * descriptor and transaction codes from DeviceChecks vendor tests. asInterface returns an
 * in-process OaidInterface if the binder has one registered under the chosen descriptor, and
 * otherwise builds a new stub around the binder. getDescriptor, getOaidCode and getLimitCode are
 * static and run the vendor tests again on each call, so for a given device the three of them stay
 * consistent. getOaid, isSupported and isTrackingLimited each write a request parcel, transact on
 * the remote binder, and read an exception header and then one value, logging failures instead of
 * throwing. onTransact answers the same codes when the stub itself is called as a binder.
 */
package cc.quicklogin.common.oaid;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import cc.quicklogin.common.util.Logger;
import cc.quicklogin.common.util.XorCodec;

/**
 * Manages provider-specific interactions for OAID identification services.
 */
public class IdServiceStub extends Binder implements OaidInterface {
    /**
     * Kept because DeviceChecks.isCoolpad needs a Context, and getDescriptor and the code lookups
     * are called with it on every request.
     */
    private final Context context;
    /**
     * The service binder that every outgoing transaction goes to; asBinder also returns it.
     */
    private final IBinder remote;
    /**
     * appId, appKey and appSecret are written only into the getOaid request, and only on the
     * isOppo/isRealme branch (all three) or the isCoolpad branch (appId alone).
     */
    private final String appId;
    private final String appKey;
    private final String appSecret;

    /**
     * Initializes the stub with the remote binder and the values written into OAID requests.
     */
    public IdServiceStub(Context context, IBinder remote, String appId, String appKey, String appSecret) {
        this.context = context;
        this.remote = remote;
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    // Encoded interface descriptors of the vendor OAID services.
    public static final byte[] encodedHuaweiDescriptor = {105, 101, 103, 36, 127, 101, 110, 99, 121, 36, 101, 122, 111, 100, 110, 111, 124, 99, 105, 111, 36, 107, 99, 110, 102, 36, 69, 122, 111, 100, 78, 111, 124, 99, 105, 111, 67, 110, 111, 100, 126, 99, 108, 99, 111, 120, 89, 111, 120, 124, 99, 105, 111};

    /**
     * getDescriptor turns each array into a descriptor string with XorCodec.xorDecode each time it
     * is called; the decoded text is not stored.
     */
    public static final byte[] encodedSamsungDescriptor = {105, 101, 103, 36, 121, 107, 103, 121, 127, 100, 109, 36, 107, 100, 110, 120, 101, 99, 110, 36, 110, 111, 124, 99, 105, 111, 99, 110, 121, 111, 120, 124, 99, 105, 111, 36, 67, 78, 111, 124, 99, 105, 111, 67, 110, 89, 111, 120, 124, 99, 105, 111};

    public static final byte[] encodedDefaultDescriptor = {105, 101, 103, 36, 104, 127, 100, 36, 102, 99, 104, 36, 71, 121, 107, 67, 110, 67, 100, 126, 111, 120, 108, 107, 105, 111};

    public static final byte[] encodedFreemeDescriptor = {105, 101, 103, 36, 107, 100, 110, 120, 101, 99, 110, 36, 105, 120, 111, 107, 126, 101, 120, 36, 67, 110, 121, 89, 127, 122, 122, 102, 99, 111, 120};

    public static final byte[] encodedCoolpadDescriptor = {105, 101, 103, 36, 105, 101, 101, 102, 122, 107, 110, 36, 110, 111, 124, 99, 105, 111, 99, 110, 121, 127, 122, 122, 101, 120, 126, 36, 67, 78, 111, 124, 99, 105, 111, 67, 110, 71, 107, 100, 107, 109, 111, 120};

    public static final byte[] encodedAsusDescriptor = {105, 101, 103, 36, 107, 121, 127, 121, 36, 103, 121, 107, 36, 89, 127, 122, 122, 102, 111, 103, 111, 100, 126, 107, 120, 115, 78, 67, 78, 36, 67, 78, 99, 110, 75, 99, 110, 102, 67, 100, 126, 111, 120, 108, 107, 105, 111};

    public static final byte[] encodedOppoDescriptor = {105, 101, 103, 36, 98, 111, 115, 126, 107, 122, 36, 101, 122, 111, 100, 99, 110, 36, 67, 69, 122, 111, 100, 67, 78};

    public static final byte[] encodedSmartisanDescriptor = {105, 101, 103, 36, 112, 127, 99, 36, 110, 111, 124, 99, 105, 111, 99, 110, 121, 111, 120, 124, 99, 105, 111, 36, 67, 78, 111, 124, 99, 105, 111, 99, 110, 67, 100, 126, 111, 120, 108, 107, 105, 111};

    /**
     * Converts remote binder to OaidInterface instance, returning null if invalid.
     */
    public static OaidInterface asInterface(Context context, IBinder binder, String appId, String appKey, String appSecret) {
        // A null binder gives null rather than a stub, so callers must check the result before
        // use.
        if (binder == null) {
            return null;
        } else {
            String descriptor = getDescriptor(context);
            // An empty descriptor also gives null, because both queryLocalInterface and the
            // interface token need a name.
            if (TextUtils.isEmpty(descriptor)) {
                return null;
            } else {
                // queryLocalInterface finds an object only when the binder lives in this process
                // and registered that descriptor; for a service in another process it returns null
                // and a proxy stub is built.
                IInterface iInterface = binder.queryLocalInterface(descriptor);
                return iInterface instanceof OaidInterface ? (OaidInterface) iInterface : new IdServiceStub(context, binder, appId, appKey, appSecret);
            }
        }
    }

    /**
     * Retrieves the decoded descriptor based on the device manufacturer.
     */
    public static String getDescriptor(Context context) {
        // Tests run in a fixed order and the first match wins: isHuawei/isHonor, isSamsung,
        // isAsus, isOppo/isRealme, isSmartisan/isGionee, isCoolpad, isFreeme; a device matching
        // none gets the default descriptor.
        if (!DeviceChecks.isHuawei() && !DeviceChecks.isHonor()) {
            if (DeviceChecks.isSamsung()) {
                return XorCodec.xorDecode(encodedSamsungDescriptor);
            } else if (DeviceChecks.isAsus()) {
                return XorCodec.xorDecode(encodedAsusDescriptor);
            } else if (!DeviceChecks.isOppo() && !DeviceChecks.isRealme()) {
                return !DeviceChecks.isSmartisan() && !DeviceChecks.isGionee() ? (DeviceChecks.isCoolpad(context) ? XorCodec.xorDecode(encodedCoolpadDescriptor) : (DeviceChecks.isFreeme() ? XorCodec.xorDecode(encodedFreemeDescriptor) : XorCodec.xorDecode(encodedDefaultDescriptor))) : XorCodec.xorDecode(encodedSmartisanDescriptor);
            } else {
                return XorCodec.xorDecode(encodedOppoDescriptor);
            }
        } else {
            return XorCodec.xorDecode(encodedHuaweiDescriptor);
        }
    }

    /**
     * Gives the OAID transaction code: 1 for isHuawei/isHonor, isSamsung, isOppo/isRealme and
     * isSmartisan/isGionee; 2 for isCoolpad; 3 for all remaining devices.
     */
    public static int getOaidCode(Context context) {
        if (!DeviceChecks.isHuawei() && !DeviceChecks.isHonor()) {
            if (!DeviceChecks.isSamsung() && !DeviceChecks.isOppo() && !DeviceChecks.isRealme()) {
                if (!DeviceChecks.isSmartisan() && !DeviceChecks.isGionee()) {
                    if (DeviceChecks.isCoolpad(context)) {
                        return 2;
                    } else if (!DeviceChecks.isAsus() && DeviceChecks.isFreeme()) ;
                    return 3;
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * Gives the support-query code, or -1 when the vendor has none: -1 for isHuawei/isHonor,
     * isSamsung, isOppo/isRealme and isCoolpad; 1 for isAsus/isFreeme and the default; 3 for
     * isSmartisan/isGionee. isSupported reads -1 as "no query" and never sends it.
     */
    public static int getLimitCode(Context context) {
        if (!DeviceChecks.isHuawei() && !DeviceChecks.isHonor() && !DeviceChecks.isSamsung() && !DeviceChecks.isOppo() && !DeviceChecks.isRealme() && !DeviceChecks.isCoolpad(context)) {
            if (!DeviceChecks.isAsus() && !DeviceChecks.isFreeme()) {
                return !DeviceChecks.isSmartisan() && !DeviceChecks.isGionee() ? 1 : 3;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Retrieves the OAID by transacting with the remote service using provider-specific codes.
     */
    @Override
    public String getOaid() {
        // Both parcels start null so the finally block can tell whether obtain ran; result stays
        // null if any step throws.
        Parcel data = null;
        Parcel reply = null;
        String result = null;
        try {
            data = Parcel.obtain();
            reply = Parcel.obtain();
            int code = getOaidCode(this.context);
            // The token must be written first, because the service side checks it with
            // enforceInterface before it reads any argument.
            data.writeInterfaceToken(getDescriptor(this.context));
            // The extra arguments depend on the vendor: isOppo/isRealme send appId, appKey and
            // appSecret in that order, isCoolpad sends appId only, and the others send just the
            // token.
            if (!DeviceChecks.isOppo() && !DeviceChecks.isRealme()) {
                if (DeviceChecks.isCoolpad(this.context)) {
                    data.writeString(this.appId);
                }
            } else {
                data.writeString(this.appId);
                data.writeString(this.appKey);
                data.writeString(this.appSecret);
            }

            // Flag 0 makes this a synchronous call, so reply is filled before transact returns.
            this.remote.transact(code, data, reply, 0);
            // readException rethrows an exception that the service wrote into the reply, which the
            // catch then logs; the OAID string follows that header.
            reply.readException();
            result = reply.readString();
        } catch (Throwable throwable) {
            // Errors are logged and not rethrown, so the caller sees null on failure.
            Logger.logException(throwable);
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
        return result;
    }

    /**
     * Returns the wrapped remote binder rather than this stub, so anything the interface is passed
     * to reaches the real service.
     */
    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    /**
     * Checks if tracking is limited, applicable for Huawei/Honor devices.
     */
    @Override
    public boolean isTrackingLimited() {
        // Only the isHuawei/isHonor service is asked, on code 2; every other device reports not
        // limited without making a call.
        if (DeviceChecks.isHuawei() || DeviceChecks.isHonor()) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            // Starts false, so a failed transaction counts as not limited.
            boolean limited = false;
            try {
                data.writeInterfaceToken(getDescriptor(this.context));
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                int value = reply.readInt();
                // Any nonzero int means tracking is limited.
                limited = value != 0;
            } catch (Throwable throwable) {
                Logger.logException(throwable);
            } finally {
                reply.recycle();
                data.recycle();
            }
            return limited;
        } else {
            return false;
        }
    }

    /**
     * Asks the remote service whether OAID retrieval is supported; true when the vendor has no such query.
     */
    @Override
    public boolean isSupported() {
        // A code of -1 skips the call and reports supported; for example, an isSamsung device
        // never sends a support query.
        int code = getLimitCode(this.context);
        if (code != -1) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            // Starts true, so a failed transaction still counts as supported and fetchOaid goes on
            // to try getOaid.
            boolean supported = true;
            try {
                data.writeInterfaceToken(getDescriptor(this.context));
                this.remote.transact(code, data, reply, 0);
                reply.readException();
                int value = reply.readInt();
                supported = value != 0;
            } catch (Throwable throwable) {
                Logger.logException(throwable);
            } finally {
                reply.recycle();
                data.recycle();
            }
            return supported;
        } else {
            return true;
        }
    }

    /**
     * Handles incoming binder transactions for OAID and tracking limit queries.
     */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Interface descriptor query
        if (code == INTERFACE_TRANSACTION) {
            // The descriptor string alone is written, with no exception header, which is the
            // platform's format for a descriptor query.
            reply.writeString(getDescriptor(this.context));
            return true;
        } else if (!DeviceChecks.isHuawei() && !DeviceChecks.isHonor()) {
            // isSamsung, isOppo/isRealme and isCoolpad serve only the OAID code, and the other
            // branches also serve getLimitCode, answering with isSupported.
            if (!DeviceChecks.isSamsung() && !DeviceChecks.isOppo() && !DeviceChecks.isRealme() && !DeviceChecks.isCoolpad(this.context)) {
                if (!DeviceChecks.isAsus() && !DeviceChecks.isFreeme()) {
                    if (!DeviceChecks.isSmartisan() && !DeviceChecks.isGionee()) {
                        // The OAID code is checked first. For the default device the codes are
                        // OAID 3 and limit 1, for isSmartisan/isGionee they are OAID 1 and limit
                        // 3, and for isAsus/isFreeme OAID 3 and limit 1, so the two never clash.
                        if (code == getOaidCode(this.context)) {
                            this.replyOaid(data, reply);
                            return true;
                        } else if (code == getLimitCode(this.context)) {
                            this.replyTrackingLimited(data, reply);
                            return true;
                        }
                    } else {
                        if (code == getOaidCode(this.context)) {
                            this.replyOaid(data, reply);
                            return true;
                        } else if (code == getLimitCode(this.context)) {
                            this.replyTrackingLimited(data, reply);
                            return true;
                        }
                    }
                } else {
                    if (code == getOaidCode(this.context)) {
                        this.replyOaid(data, reply);
                        return true;
                    } else if (code == getLimitCode(this.context)) {
                        this.replyTrackingLimited(data, reply);
                        return true;
                    }
                }
            } else if (code == getOaidCode(this.context)) {
                this.replyOaid(data, reply);
                return true;
            }
        } else {
            // On isHuawei/isHonor, code 1 returns the OAID and code 2 returns the limit flag;
            // isTrackingLimited itself transacts code 2 on the remote service.
            if (code == getOaidCode(this.context)) {
                this.replyOaid(data, reply);
                return true;
            } else if (code == 2) {
                data.enforceInterface(getDescriptor(this.context));
                boolean limited = this.isTrackingLimited();
                reply.writeNoException();
                reply.writeInt(limited ? 1 : 0);
                return true;
            }
        }
        // Codes that match nothing fall through to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * Sends OAID response to remote caller.
     */
    private void replyOaid(Parcel data, Parcel reply) {
        // enforceInterface throws if the caller's token does not match this descriptor, so a
        // mismatched request never reaches getOaid.
        data.enforceInterface(getDescriptor(this.context));
        String oaid = this.getOaid();
        // writeNoException must come before the value, mirroring the readException-then-read order
        // in getOaid.
        reply.writeNoException();
        reply.writeString(oaid);
    }

    /**
     * Sends the support status to the remote caller.
     */
    private void replyTrackingLimited(Parcel data, Parcel reply) {
        data.enforceInterface(getDescriptor(this.context));
        // The int written comes from isSupported: 1 for supported and 0 for not.
        boolean supported = this.isSupported();
        reply.writeNoException();
        reply.writeInt(supported ? 1 : 0);
    }
}
