/*
 * Gives the app one device id that persists, kept in three stores: LoginPrefs, a file on external
 * storage and the system settings key "blid". getDeviceId first calls loadDeviceId, which reads
 * those stores in that order and copies any value found back into LoginPrefs. Only when all three
 * are empty does it hash the first available source into a new id and hand it to saveDeviceId,
 * which writes all three stores. validateImei and computeCheckDigit check the first source against
 * its Luhn digit before it is used. The file and settings writes fail silently, so the id may end
 * up in LoginPrefs alone.
 */
package cc.quicklogin.sdk.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import cc.quicklogin.common.util.DeviceInfo;
import cc.quicklogin.common.util.HashUtil;
import cc.quicklogin.common.util.LoginPrefs;

public class DeviceIdManager {

    /**
     * Sources are tried in this order: the validated reserved value, the OAID held in LoginPrefs,
     * the DRM device id, the stub value, and last a random UUID. Their suffixes are 1, 2, 5, 3, 4,
     * so suffix order differs from try order. A stored id is returned as found, with no check of
     * its suffix.
     */
    public static String getDeviceId(Context context) {

        // Used here only to look up the OAID.
        LoginPrefs loginPrefs = LoginPrefs.getInstance(context);

        String deviceId = loadDeviceId(context);

        // The trailing digit records which source the id was derived from
        if (TextUtils.isEmpty(deviceId)) {
            String imei = DeviceInfo.getInstance(context).getReservedValue();
            // The assignment inside the condition swaps the raw value for its checked form, so a
            // 14-digit input is hashed with its Luhn digit appended.
            if ((imei = validateImei(imei)) != null) {
                deviceId = HashUtil.hash(imei) + "1";
                saveDeviceId(context, deviceId);
            } else {
                String oaid = loginPrefs.getOaid();
                if (!TextUtils.isEmpty(oaid)) {
                    deviceId = HashUtil.hash(oaid) + "2";
                    saveDeviceId(context, deviceId);
                } else {
                    String drmId = DeviceInfo.getInstance(context).getDrmDeviceId();
                    if (!TextUtils.isEmpty(drmId)) {
                        deviceId = HashUtil.hash(drmId) + "5";
                        saveDeviceId(context, deviceId);
                    } else {
                        String stubValue = DeviceInfo.getInstance(context).getStubValue();
                        if (!TextUtils.isEmpty(stubValue)) {
                            deviceId = HashUtil.hash(stubValue) + "3";
                            saveDeviceId(context, deviceId);
                        } else {
                            String uuid = DeviceInfo.getInstance(context).getRandomUuid();
                            // Unlike the branches above, this one has no emptiness check, so it
                            // ends the chain.
                            deviceId = HashUtil.hash(uuid) + "4";
                            saveDeviceId(context, deviceId);
                        }
                    }
                }
            }
        }
        return deviceId;
    }

    /**
     * Accepts 14 to 16 characters, the first 14 of them digits. With 14 digits, a Luhn digit is
     * appended. With 15 or 16, the 15th digit must equal the Luhn digit of the first 14, and any
     * 16th character is kept. Returns null on failure, as for a hexadecimal MEID.
     */
    public static String validateImei(String imei) {
        // The length is checked before substring(0, 14), so short input returns null instead of
        // throwing.
        if (TextUtils.isEmpty(imei) ||
                imei.length() < 14 || imei.length() > 16 || !TextUtils.isDigitsOnly(imei.substring(0, 14))) {
            return null;
        }
        // Example: "49015420323751" becomes "490154203237518", while "490154203237519" fails the
        // comparison and returns null.
        if (imei.length() == 14) {
            imei += computeCheckDigit(imei);
        } else if (imei.length() == 15) {
            String first14 = imei.substring(0, 14);
            String expected = first14 + computeCheckDigit(first14);
            if (!imei.equals(expected)) {
                imei = null;
            }
        } else if (imei.length() == 16) {
            String first14 = imei.substring(0, 14);
            String first15 = imei.substring(0, 15);
            String expected = first14 + computeCheckDigit(first14);
            if (!first15.equals(expected)) {
                imei = null;
            }
        } else {
            imei = null;
        }
        return imei;
    }

    /**
     * LoginPrefs is written first, so the id is stored there even if the file or settings write is
     * skipped or fails.
     */
    private static void saveDeviceId(Context context, String deviceId) {
        LoginPrefs loginPrefs = LoginPrefs.getInstance(context);
        loginPrefs.setDeviceId(deviceId);
        writeIdFile(context, deviceId);
        writeBlid(context, deviceId);
    }

    /**
     * Gives null for a null context or any error from the settings provider, and otherwise
     * whatever string is stored, without validating it.
     */
    public static String readBlid(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return Settings.System.getString(context.getContentResolver(), "blid");
        } catch (Throwable e) {
            return null;
        }
    }

    // Luhn check digit of a 14-digit number
    private static String computeCheckDigit(String num) {
        String result = "";
        // Any other length gives an empty string, which appends nothing to the caller's value.
        if (num.length() == 14) {
            char[] charArray = num.toCharArray();
            int sum = 0;
            // Steps by two: the digit at an even index is added as is and the next one is doubled,
            // where 1 + doubled % 10 sums the digits of 10 to 18 (7 doubled is 14, giving 5). An
            // even length keeps i + 1 in range.
            for (int i = 0; i < charArray.length; ) {
                int digit = Integer.parseInt(String.valueOf(charArray[i]));
                int doubled = Integer.parseInt(String.valueOf(charArray[i + 1])) * 2;
                if (doubled >= 10) {
                    doubled = 1 + (doubled % 10);
                }
                sum += digit + doubled;
                i += 2;
            }
            // For 49015420323751 the pairs add up to 52, so check is 10 - 2 = 8. A sum ending in 0
            // gives 0 rather than 10.
            int check = sum % 10;
            if (check != 0) {
                check = 10 - check;
            }
            result += check;
            return result;
        }
        return result;
    }

    private static void writeBlid(Context context, String deviceId) {
        if (context == null) {
            return;
        }
        // From API 23, writing system settings needs WRITE_SETTINGS access granted by the user.
        // Without it the method returns and the id is not stored under "blid".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            return;
        }
        try {
            // Errors from the provider are swallowed, leaving the id in the other stores.
            Settings.System.putString(context.getContentResolver(), "blid", deviceId);
        } catch (Throwable e) {
        }
    }

    /**
     * A value in LoginPrefs wins. Otherwise the file is read, then the settings key, and a value
     * found in either is copied into LoginPrefs so later calls stop at the first lookup. The other
     * stores are not rewritten.
     */
    private static String loadDeviceId(Context context) {
        LoginPrefs loginPrefs = LoginPrefs.getInstance(context);
        String deviceId = loginPrefs.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = readIdFile(context);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = readBlid(context);
                if (!TextUtils.isEmpty(deviceId)) {
                    loginPrefs.setDeviceId(deviceId);
                }
            } else {
                loginPrefs.setDeviceId(deviceId);
            }
        }
        return deviceId;
    }

    private static void writeIdFile(Context context, String deviceId) {
        if (context == null) {
            return;
        }
        File file = getIdFile(context);
        if (file == null) {
            return;
        }
        try (BufferedWriter w = new BufferedWriter(new FileWriter(file))) {
            // FileWriter creates or truncates the file itself, so only the id remains in it.
            // Errors are ignored and the id stays only in the other stores. The file is closed.
            if (!file.exists()) {
                file.createNewFile();
            }
            w.write(deviceId);
            w.flush();
        } catch (Throwable e) {
        }
    }

    private static String readIdFile(Context context) {
        if (context == null) {
            return null;
        }
        File file = getIdFile(context);
        if (file == null) {
            return null;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            // Only the first line is read, and the file is closed. A missing file gives null
            // through the swallowed exception.
            return r.readLine();
        } catch (Throwable e) {
        }
        return null;
    }

    private static File getIdFile(Context context) {
        boolean canWrite = false;
        // Below API 23 the file is always used. From API 30 it is never used. In between, it needs
        // a granted WRITE_EXTERNAL_STORAGE permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                canWrite = false;
            } else {
                if (context != null) {
                    int result = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        canWrite = true;
                    }
                }
            }
        }
        // Also null when external storage is not mounted read-write, in which case readIdFile and
        // writeIdFile do nothing.
        if (!canWrite || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        // The same hidden dot-file under the storage root's Android directory serves both reads
        // and writes.
        return new File(Environment.getExternalStorageDirectory(), "Android/.bl_id");
    }

}
