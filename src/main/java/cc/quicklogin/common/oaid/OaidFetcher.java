/*
 * Finds the device's OAID by branching on DeviceChecks vendor tests and reports it through an
 * OaidCallback. fetchOaid first decides whether the vendor's mechanism is present, usually by
 * looking up a service package and filling in an Intent. For binder-based vendors it binds, waits
 * up to three seconds for the connection callback to pass the IBinder through a one-slot queue,
 * wraps it with IdServiceStub, and asks for support, the limit flag and the OAID. Vendors read
 * through content providers, KeyguardManager reflection or a platform class go to readProviderOaid
 * instead. Errors are logged, and most paths end by handing an empty string to the callback.
 */
package cc.quicklogin.common.oaid;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import cc.quicklogin.common.util.Logger;
import cc.quicklogin.common.util.XorCodec;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Retrieves OAID (Advertising ID) from devices using vendor-specific mechanisms and services.
 */
class OaidFetcher {
    // Encoded string fragments used in the vendor lookups.
    private static final byte[] encodedMethodName = {109, 111, 126, 69, 75, 67, 78};

    /**
     * Each fragment is decoded with XorCodec.xorDecode where it is used and joined to plain
     * literals; nothing decoded is cached.
     */
    private static final byte[] encodedMeizuSelectionArg = {101, 107, 99, 110};

    private static final byte[] encodedVivoIdPath = {69, 75, 67, 78};

    private static final byte[] encodedVivoPropertySuffix = {121, 127, 122, 122, 101, 120, 126, 111, 110};

    private static final byte[] encodedHeytapSegment = {101, 122, 111, 100, 99, 110};

    private static final byte[] encodedKeyguardMethodSuffix = {69, 107, 99, 110};

    private final Context context;
    /**
     * Capacity 1: onServiceConnected puts the bound IBinder here, and fetchOaid polls it with a
     * timeout, passing the binder to the thread that is waiting in fetchOaid.
     */
    private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

    /**
     * Initializes the fetcher with the application context.
     */
    OaidFetcher(Context context) {
        this.context = context;
    }

    /**
     * fetchOaid passes this same object to bindService and to unbindService; unbinding needs the
     * instance that was bound.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Gives the service binder to the poll in fetchOaid.
                binderQueue.put(service);
            } catch (Throwable throwable) {
                Logger.logException(throwable);
            }
        }
        // Disconnection is ignored; the binder already taken by fetchOaid is used until its calls
        // return or fail.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Builds the SHA-1 of the app's first signing certificate as 40 lowercase hex characters, or
     * returns null if the package info, the signatures or the digest is unavailable; fetchOaid
     * passes it as the stub's appKey.
     */
    private String getAppSignatureHash() {
        String hash = null;
        try {
            Signature[] signatures;
            // API 28 and above read the signers from SigningInfo.getApkContentsSigners, and older
            // releases read the deprecated signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = signingInfo.getApkContentsSigners();
            } else {
                signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures != null && signatures.length > 0) {
                byte[] signatureBytes = signatures[0].toByteArray();
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    byte[] digest = md.digest(signatureBytes);
                    StringBuilder builder = new StringBuilder();
                    int length = digest.length;
                    for (int i = 0; i < length; ++i) {
                        // OR-ing with 256 forces three hex digits so that substring(1, 3) keeps a
                        // leading zero: byte 0x0a becomes 0x10a, then "10a", then "0a".
                        builder.append(Integer.toHexString(digest[i] & 255 | 256).substring(1, 3));
                    }
                    hash = builder.toString();
                } catch (Throwable throwable) {
                    Logger.logException(throwable);
                }
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable);
        }
        return hash;
    }

    /**
     * A null callback is skipped, so callers may pass null.
     */
    private void notifyCallback(OaidCallback callback, String oaid) {
        if (callback != null) {
            callback.onOaidResult(oaid);
        }

    }

    /**
     * Does all its work on the calling thread. On the main thread the poll would block the thread
     * that delivers onServiceConnected, so the wait would run out; OaidManager calls this from a
     * new thread.
     */
    @SuppressLint("PrivateApi")
    void fetchOaid(OaidCallback callback) {
        // Stays empty on every unsupported or failed path that reaches notifyCallback.
        String oaid = "";
        Intent intent = new Intent();
        try {
            PackageManager packageManager = this.context.getPackageManager();
            // Starts true; branches that only need a content provider, a property or a class check
            // leave intent unset.
            boolean isSupported = true;
            if (DeviceChecks.isVivo()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // isVivo is supported only on API 28 and above, and only when this system
                    // property reads "1"; the default "0" is used when the property is absent.
                    String property = DeviceChecks.getSystemProperty("persist.sys.identifierid." + XorCodec.xorDecode(encodedVivoPropertySuffix), "0");
                    isSupported = property.equals("1");
                } else {
                    isSupported = false;
                }
            } else {
                String servicePackage;
                if (!DeviceChecks.isOppo() && !DeviceChecks.isRealme()) {
                    // isOnePlus, isSsui and isAndroidIdPlatform count as supported only if the
                    // platform class loads; the value itself is read later in readProviderOaid.
                    if (!DeviceChecks.isOnePlus() && !DeviceChecks.isSsui() && !DeviceChecks.isAndroidIdPlatform()) {
                        if (!DeviceChecks.isHuawei() && !DeviceChecks.isHonor()) {
                            if (DeviceChecks.isSamsung()) {
                                servicePackage = "com.samsung.android.deviceidservice";
                                // A missing package makes getPackageInfo throw
                                // NameNotFoundException, which the outer catch logs, so on that
                                // path the callback is not called.
                                isSupported = packageManager.getPackageInfo(servicePackage, 0) != null;
                                if (isSupported) {
                                    intent.setClassName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService");
                                }
                            } else if (DeviceChecks.isAsus()) {
                                servicePackage = "com.asus.msa.SupplementaryDID";
                                isSupported = packageManager.getPackageInfo(servicePackage, 0) != null;
                                if (isSupported) {
                                    intent.setAction("com.asus.msa.action.ACCESS_DID");
                                    intent.setComponent(new ComponentName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService"));
                                }
                            } else if (DeviceChecks.isFreeme()) {
                                servicePackage = "com.android.creator";
                                isSupported = packageManager.getPackageInfo(servicePackage, 0) != null;
                            } else if (!DeviceChecks.isSmartisan() && !DeviceChecks.isGionee()) {
                                if (DeviceChecks.isMeizu()) {
                                    // Supported when the provider authority resolves; the value is
                                    // read later through readProviderOaid.
                                    isSupported = packageManager.resolveContentProvider("com.meizu.flyme.openidsdk", 0) != null;
                                } else if (DeviceChecks.isNubia()) {
                                    // isNubia support is assumed from API 29 on, without any
                                    // lookup.
                                    isSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                                } else if (DeviceChecks.isCoolpad(this.context)) {
                                    servicePackage = "com.coolpad.deviceidsupport";
                                    isSupported = packageManager.getPackageInfo(servicePackage, 0) != null;
                                    if (isSupported) {
                                        intent.setComponent(new ComponentName("com.coolpad.deviceidsupport", "com.coolpad.deviceidsupport.DeviceIdService"));
                                    }
                                } else if (DeviceChecks.isKeyguardOaid()) {
                                    // Becomes true only if KeyguardManager declares a no-argument
                                    // isSupported method and invoking it returns non-null; any
                                    // reflection failure leaves it false.
                                    isSupported = false;
                                    KeyguardManager keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
                                    if (keyguardManager != null) {
                                        try {
                                            Method isSupportedMethod = keyguardManager.getClass().getDeclaredMethod("isSupported");
                                            isSupported = isSupportedMethod.invoke(keyguardManager) != null;
                                        } catch (Exception ignored) {
                                        }

                                    }
                                } else {
                                    // Used by every vendor the earlier tests miss: it first starts
                                    // a companion service, as a foreground start on API 26 and
                                    // above, then aims the bind intent at a second service in the
                                    // same package, and tags both intents with this app's package
                                    // name.
                                    servicePackage = "com.mdid.msa";
                                    isSupported = packageManager.getPackageInfo(servicePackage, 0) != null;
                                    if (isSupported) {
                                        Intent msa = new Intent("com.bun.msa.action.start.service");
                                        msa.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaKlService");
                                        msa.putExtra("com.bun.msa.param.pkgname", this.context.getPackageName());
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                            this.context.startService(msa);
                                        } else {
                                            this.context.startForegroundService(msa);
                                        }

                                        intent.setAction("com.bun.msa.action.bindto.service");
                                        intent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService");
                                        intent.putExtra("com.bun.msa.param.pkgname", this.context.getPackageName());
                                    }

                                }
                            } else {
                                servicePackage = "com.zui.deviceidservice";
                                isSupported = packageManager.getPackageInfo(servicePackage, 0) != null;
                                if (isSupported) {
                                    intent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
                                }
                            }
                        } else {
                            // Checks the listed packages in order and uses the first one that
                            // getPackageInfo finds; the intent carries only the action and the
                            // package, so the platform resolves the component.
                            String candidate = "com.huawei.hwid";
                            if (packageManager.getPackageInfo(candidate, 0) != null) {
                                servicePackage = candidate;
                            } else {
                                candidate = "com.huawei.hwid.tv";
                                if (packageManager.getPackageInfo(candidate, 0) != null) {
                                    servicePackage = candidate;
                                } else {
                                    servicePackage = "com.huawei.hms";
                                    isSupported = packageManager.getPackageInfo(servicePackage, 0) != null;
                                }
                            }
                            if (isSupported) {
                                intent.setAction("com.uodis.opendevice.OPENIDS_SERVICE");
                                intent.setPackage(servicePackage);
                            }
                        }
                    } else {
                        try {
                            Class.forName("com.android.id.impl.IdProviderImpl");
                        } catch (Exception e) {
                            isSupported = false;
                        }
                    }
                } else {
                    // The package, action and component for isOppo/isRealme are all built from the
                    // same decoded segment.
                    servicePackage = "com.heytap." + XorCodec.xorDecode(encodedHeytapSegment);
                    isSupported = packageManager.getPackageInfo(servicePackage, 0) != null;
                    if (isSupported) {
                        intent.setAction("action.com.heytap." + XorCodec.xorDecode(encodedHeytapSegment) + ".OPEN_ID_SERVICE");
                        intent.setComponent(new ComponentName(servicePackage, "com.heytap." + XorCodec.xorDecode(encodedHeytapSegment) + ".IdentifyService"));
                    }
                }
            }

            // An unsupported device gets the empty string at once.
            if (!isSupported) {
                this.notifyCallback(callback, oaid);
            } else if (!DeviceChecks.isOnePlus() && !DeviceChecks.isSsui() && !DeviceChecks.isAndroidIdPlatform() && !DeviceChecks.isVivo() && !DeviceChecks.isMeizu() && !DeviceChecks.isNubia() && !DeviceChecks.isKeyguardOaid()) {
                try {
                    // On isHuawei (not isHonor) with API 24 and above, a non-empty "pps_oaid"
                    // global setting is reported as the OAID directly, skipping the service.
                    if (DeviceChecks.isHuawei() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            String ppsOaid = Settings.Global.getString(this.context.getContentResolver(), "pps_oaid");
                            if (!TextUtils.isEmpty(ppsOaid)) {
                                this.notifyCallback(callback, ppsOaid);
                                return;
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    if (this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE)) {
                        // Waits at most 3 seconds for onServiceConnected; if none arrives it
                        // returns without calling the callback.
                        IBinder binder = this.binderQueue.poll(3L, TimeUnit.SECONDS);
                        if (binder != null) {
                            String signatureHash = this.getAppSignatureHash();
                            String packageName = this.context.getPackageName();
                            // The stub's appId, appKey and appSecret become the package name, the
                            // signing hash (which may be null) and the literal "OUID".
                            OaidInterface oaidService = IdServiceStub.asInterface(this.context, binder, packageName, signatureHash, "OUID");
                            // The OAID is read only when the service reports supported and not
                            // limited; otherwise the result is empty.
                            if (oaidService != null && oaidService.isSupported() && !oaidService.isTrackingLimited()) {
                                oaid = oaidService.getOaid();
                            } else {
                                oaid = "";
                            }
                        } else {
                            return;
                        }
                    } else {
                        oaid = "";
                    }
                } catch (Throwable throwable) {
                    Logger.logException(throwable);
                    oaid = "";
                } finally {
                    // Runs on every exit from this try, including the early returns, to release
                    // the connection.
                    this.context.unbindService(this.connection);
                }

                this.notifyCallback(callback, oaid);
            } else {
                this.readProviderOaid(callback);
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable);
        }

    }

    /**
     * Reads OAID directly from provider-specific system interfaces.
     */
    public String readProviderOaid(OaidCallback callback) {
        // Stays null until a source yields a value; null and empty both become "" before the
        // callback.
        String oaid = null;
        try {
            if (!DeviceChecks.isOnePlus() && !DeviceChecks.isSsui() && !DeviceChecks.isAndroidIdPlatform()) {
                if (DeviceChecks.isVivo()) {
                    // Reads the "value" column of the first row; the cursor is closed only when it
                    // is non-null and still open.
                    Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/" + XorCodec.xorDecode(encodedVivoIdPath));
                    Cursor cursor = this.context.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && !cursor.isClosed()) {
                        if (cursor.moveToNext()) {
                            oaid = cursor.getString(cursor.getColumnIndex("value"));
                        }
                        cursor.close();
                    }
                } else if (DeviceChecks.isKeyguardOaid()) {
                    KeyguardManager keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
                    // Calls a no-argument method on KeyguardManager by reflection and takes its
                    // toString; a missing service or method throws into the catch, and the result
                    // is "".
                    Object result = keyguardManager.getClass().getDeclaredMethod("obtain" + XorCodec.xorDecode(encodedKeyguardMethodSuffix)).invoke(keyguardManager);
                    if (result != null) {
                        oaid = result.toString();
                    }
                } else if (DeviceChecks.isMeizu()) {
                    Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
                    Cursor cursor = this.context.getContentResolver().query(uri, null, null, new String[]{XorCodec.xorDecode(encodedMeizuSelectionArg)}, null);
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex("value");
                        // Only an index above 0 is read, so a missing column (-1) leaves oaid
                        // null.
                        if (columnIndex > 0) {
                            oaid = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }
                } else if (DeviceChecks.isNubia()) {
                    Uri uri = Uri.parse("content://cn.nubia.identity/identity");
                    Bundle bundle = null;
                    // Above API 17 the call goes through a ContentProviderClient, closed with
                    // close() on API 24 and above and with release() before that; API 11 to 17
                    // call ContentResolver.call directly.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        ContentProviderClient client = this.context.getContentResolver().acquireContentProviderClient(uri);
                        if (client != null) {
                            bundle = client.call(XorCodec.xorDecode(encodedMethodName), null, null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                client.close();
                            } else {
                                client.release();
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        bundle = this.context.getContentResolver().call(uri, XorCodec.xorDecode(encodedMethodName), null, null);
                    }

                    // A result counts only when the bundle's "code" is 0 (a missing code reads as
                    // -1); the id is stored under "id".
                    if (bundle != null && bundle.getInt("code", -1) == 0) {
                        oaid = bundle.getString("id");
                    }
                }
            } else {
                // Creates the platform class by reflection and calls a decoded method name that
                // takes a Context.
                Class<?> idProviderClass = Class.forName("com.android.id.impl.IdProviderImpl");
                oaid = (String) idProviderClass.getMethod(XorCodec.xorDecode(encodedMethodName), Context.class).invoke(idProviderClass.newInstance(), this.context);
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable);
        }

        if (TextUtils.isEmpty(oaid)) {
            oaid = "";
        }

        this.notifyCallback(callback, oaid);
        // Returns the same value given to the callback, so a caller can also use it directly.
        return oaid;
    }
}
