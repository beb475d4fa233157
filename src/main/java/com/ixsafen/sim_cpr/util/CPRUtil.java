package com.ixsafen.sim_cpr.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * Formatting helpers for the test screens and files, and the 16-bit helpers of the firmware
 * update (little-endian on the wire).
 */
public class CPRUtil {

    /**
     * Minutes and seconds, e.g. 75 gives "1:15".
     */
    public static String secondsToMinutesFormat(int seconds) {
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Hours, minutes and seconds, e.g. 60 gives "00:01:00".
     */
    public static String secondsToTimeFormat(int seconds) {
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Manufacturer and model, e.g. "Google Pixel 7". The model alone when it already names the
     * manufacturer.
     */
    public static String getPhoneName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * The versionName of the app, or an empty string when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Joins two bytes into a 16-bit value, e.g. hi 0x01 and lo 0xFF give 0x01FF.
     */
    public static short buildUInt16(byte hi, byte lo) {
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    public static byte loUInt16(short value) {
        return (byte) (value & 0xFF);
    }

    public static byte hiUInt16(short value) {
        return (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Bytes as upper-case hex pairs separated by spaces, e.g. {0x01, (byte) 0xAB} gives "01 AB".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format(Locale.ENGLISH, "%02X", bytes[i]));
        }
        return builder.toString();
    }
}
