/*
 * Scores how likely the app runs on a real device rather than an emulator. getScoreForAntiEmulator
 * starts at 100 and, for each of eleven probe methods that finds an emulator sign, subtracts a
 * weighted share. The probes check path and name lists in Constants, /proc/cpuinfo through
 * CommandUtil, Build fields, the ABI list, telephony values and bluetooth libraries under
 * /system/lib. They run in a fixed order and do not depend on each other. The only shared state is
 * the static TelephonyManager, which the four telephony probes reuse. getCPUArch is a separate
 * helper that formats the legacy ABI fields.
 */
package com.tallano.location.toolkit.trust;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tallano.location.toolkit.utils.CommandUtil;
import com.tallano.location.toolkit.utils.Constants;
import com.tallano.location.toolkit.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

public class EmulatorDetector {

    private static TelephonyManager telephonyManager;
    private static final double w_CheckEmulatorFiles = 3;
    private static final double w_CheckPhoneNumber = 1;
    private static final double w_CheckDeviceIDS = 1;
    private static final double w_CheckImsiIDS = 1;
    private static final double w_CheckEmulatorBuild = 1;
    private static final double w_checkPipes = 1;
    private static final double w_checkQEmuDriverFile = 1;
    private static final double w_CheckOperatorNameAndroid = 1;
    private static final double w_CheckRealFiles = 1;
    private static final double w_checkCpuInfo = 1.5;
    private static final double w_checkbluetooth = 1.5;
    private static final double w_getCpuArch = 2.5;
    /**
     * Twelve entries. Only its length is read, to split the 100 points into units of 100 / 12 = 8
     * by integer division. Each probe then costs 8 times its own weight, for example 24 for the
     * file probe.
     */
    private static double[] weight = {w_checkPipes, w_checkQEmuDriverFile, w_CheckEmulatorFiles, w_CheckPhoneNumber,
            w_CheckDeviceIDS, w_CheckEmulatorBuild, w_CheckImsiIDS, w_CheckOperatorNameAndroid,
            w_checkCpuInfo, w_CheckRealFiles, w_getCpuArch, w_checkbluetooth};
    private static final int max = 100;

    /**
     * Fetches the service on the first call and returns the cached one afterwards, so the context
     * of later calls is ignored. A null result is not cached and is fetched again next time.
     */
    public static TelephonyManager getTelephonyManager(Context context) {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        return telephonyManager;
    }

    /**
     * Returns a value from 0 to 100; higher means fewer emulator signs. Each hit casts the reduced
     * score back to int. A pipe hit gives 100 − 8.0 = 92, and a CPU-info hit after it gives 92 −
     * 12.0 = 80. The weights add to 16.5, so all hits would subtract 132 and drive the score to
     * −32, which is clamped to 0.
     */
    public static float getScoreForAntiEmulator(Context context) {
        int len = weight.length;
        int scoreEach = max / len;
        int score = max;
        try {
            if (checkPipes()) {
                LogUtil.e("TAG_DETECTOR", "通道检测: true");
                score = (int) (score - scoreEach * w_checkPipes);
            } else {
                LogUtil.e("TAG_DETECTOR", "通道检测: false");
            }

            if (checkQEmuDriverFile()) {
                LogUtil.e("TAG_DETECTOR", "驱动检测: true");
                score = (int) (score - scoreEach * w_checkQEmuDriverFile);
            } else {
                LogUtil.e("TAG_DETECTOR", "驱动检测: false");
            }

            if (CheckEmulatorFiles()) {
                LogUtil.e("TAG_DETECTOR", "特征文件检测: true");
                score = (int) (score - scoreEach * w_CheckEmulatorFiles);
            } else {
                LogUtil.e("TAG_DETECTOR", "特征文件检测: false");
            }

            if (CheckPhoneNumber(context)) {
                LogUtil.e("TAG_DETECTOR", "手机号检测: true");
                score = (int) (score - scoreEach * w_CheckPhoneNumber);
            } else {
                LogUtil.e("TAG_DETECTOR", "手机号检测: false");
            }

            if (CheckDeviceIDS(context)) {
                LogUtil.e("TAG_DETECTOR", "设备id检测: true");
                score = (int) (score - scoreEach * w_CheckDeviceIDS);
            } else {
                LogUtil.e("TAG_DETECTOR", "设备id检测: false");
            }


            if (CheckEmulatorBuild()) {
                LogUtil.e("TAG_DETECTOR", "build检测: true");
                score = (int) (score - scoreEach * w_CheckEmulatorBuild);
            } else {
                LogUtil.e("TAG_DETECTOR", "build检测: false");
            }

            if (CheckImsiIDS(context)) {
                LogUtil.e("TAG_DETECTOR", "imsi检测: true");
                score = (int) (score - scoreEach * w_CheckImsiIDS);
            } else {
                LogUtil.e("TAG_DETECTOR", "imsi检测: false");
            }

            if (CheckOperatorNameAndroid(context)) {
                LogUtil.e("TAG_DETECTOR", "运营商检测: true");
                score = (int) (score - scoreEach * w_CheckOperatorNameAndroid);
            } else {
                LogUtil.e("TAG_DETECTOR", "运营商检测: false");
            }

            if (checkCpuInfo()) {
                LogUtil.e("TAG_DETECTOR", "cpu信息检测: true");
                score = (int) (score - scoreEach * w_checkCpuInfo);
            } else {
                LogUtil.e("TAG_DETECTOR", "cpu信息检测: false");
            }

            if (checkBlueToothLib()) {
                LogUtil.e("TAG_DETECTOR", "蓝牙模块检测: true");
                score = (int) (score - scoreEach * w_checkbluetooth);
            } else {
                LogUtil.e("TAG_DETECTOR", "蓝牙模块检测: false");
            }

            if (checkCPUArch()) {
                LogUtil.e("TAG_DETECTOR", "cpu架构检测: true");
                score = (int) (score - scoreEach * w_getCpuArch);
            } else {
                LogUtil.e("TAG_DETECTOR", "cpu架构检测: false");
            }


            if (score < 0) {
                return 0f;
            } else {
                return score;
            }
        } catch (Throwable e) {
        }
        // Reached only when a probe throws. The deductions made before it are kept, the remaining
        // probes are skipped, and no clamp is applied.
        return score;
    }

    private static boolean checkPipes() {
        for (int i = 0; i < Constants.KNOWN_PIPES.length; i++) {
            String pipe = Constants.KNOWN_PIPES[i];
            File qemu_socket = new File(pipe);
            // The first listed path that exists ends the search.
            if (qemu_socket.exists()) {
                return true;
            }
        }
        return false;
    }

    private static Boolean checkQEmuDriverFile() {
        File driver_file = new File("/proc/tty/drivers");
        if (driver_file.exists() && driver_file.canRead()) {
            // Only what a single read returns, up to 1024 bytes, is searched, and any unread tail
            // stays zero bytes. If opening or reading fails, the buffer stays all zeros and no
            // driver name matches.
            byte[] data = new byte[1024];
            InputStream inStream = null;
            try {
                inStream = new FileInputStream(driver_file);
                inStream.read(data);
            } catch (Exception e) {
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException ioe) {
                    }
                }
            }
            String driver_data = new String(data, Charset.defaultCharset());
            for (String known_qemu_driver : Constants.KNOWN_QEMU_DRIVERS) {
                // A substring match, so a known name anywhere in the text, even inside a longer
                // word, counts.
                if (driver_data.contains(known_qemu_driver))
                    return true;
            }
        }
        return false;
    }

    private static Boolean CheckEmulatorFiles() {
        for (int i = 0; i < Constants.KNOWN_FILES.length; i++) {
            String file_name = Constants.KNOWN_FILES[i];
            File qemu_file = new File(file_name);
            if (qemu_file.exists()) {
                return true;
            }
        }
        return false;
    }

    private static Boolean CheckPhoneNumber(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        String phonenumber = null;
        if (tm != null) {
            // Unreadable, as without the phone-state permission, counts as a miss.
            try {
                phonenumber = tm.getLine1Number();
            } catch (Exception e) {
            }
        }

        if (TextUtils.isEmpty(phonenumber)) {
            return false;
        }

        // Whole-value match ignoring case. Null or empty values were already treated as a miss
        // above.
        for (String number : Constants.KNOWN_NUMBERS) {
            if (number.equalsIgnoreCase(phonenumber)) {
                return true;
            }
        }
        return false;
    }

    private static Boolean CheckDeviceIDS(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        String deviceid = null;
        if (tm != null) {
            // Unreadable, as without the phone-state permission, counts as a miss.
            try {
                deviceid = tm.getDeviceId();
            } catch (Exception e) {
            }
        }

        if (TextUtils.isEmpty(deviceid)) {
            return false;
        }

        // Exact, case-insensitive match against the known list, as in the number probe.
        for (String known_deviceId : Constants.KNOWN_DEVICE_IDS) {
            if (known_deviceId.equalsIgnoreCase(deviceid)) {
                return true;
            }
        }
        return false;
    }

    private static Boolean CheckImsiIDS(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        String imsi = null;
        if (tm != null) {
            // Unreadable, as without the phone-state permission, counts as a miss.
            try {
                imsi = tm.getSubscriberId();
            } catch (Exception e) {
            }
        }

        if (TextUtils.isEmpty(imsi)) {
            return false;
        }

        // Same exact, case-insensitive matching as the device id probe.
        for (String known_imsi : Constants.KNOWN_IMSI_IDS) {
            if (known_imsi.equalsIgnoreCase(imsi)) {
                return true;
            }
        }
        return false;
    }

    private static Boolean CheckEmulatorBuild() {
        // Exact, case-sensitive comparisons. Any one of the five fields matching is enough.
        if (Build.BRAND.equals("generic") || Build.DEVICE.equals("generic")
                || Build.MODEL.equals("sdk") || Build.PRODUCT.equals("sdk")
                || Build.HARDWARE.equals("goldfish")) {
            return true;
        }
        return false;
    }

    private static boolean CheckOperatorNameAndroid(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        String operator = null;
        if (tm != null) {
            // Unlike the other telephony probes, this call is not wrapped. A throw here ends the
            // whole scoring run through the caller's catch.
            operator = tm.getNetworkOperatorName();
        }
        if (!TextUtils.isEmpty(operator) && operator != null) {
            // Only the name android, in any letter case, counts.
            if (operator.toLowerCase().equals("android")) {
                return true;
            }
        }
        return false;
    }

    private static boolean checkCPUArch() {
        String[] abi;
        // API 21 and up report every supported ABI; older releases only have the primary and
        // secondary fields.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abi = Build.SUPPORTED_ABIS;
        } else {
            abi = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }

        for (String arch : abi) {
            // Substring match, so both x86 and x86_64 count.
            if (arch.contains("x86")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Joins the legacy primary and secondary ABI fields with a comma and skips empty ones. For
     * example, primary armeabi-v7a and secondary armeabi give "armeabi-v7a,armeabi". Returns an
     * empty string when both are empty. It is not used in scoring.
     */
    public static String getCPUArch() {
        StringBuilder cpuAbiStr = new StringBuilder();
        if (!TextUtils.isEmpty(Build.CPU_ABI)) {
            cpuAbiStr.append(Build.CPU_ABI);
            if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
                cpuAbiStr.append(",").append(Build.CPU_ABI2);
            }
        } else if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
            cpuAbiStr.append(Build.CPU_ABI2);
        }

        return cpuAbiStr.toString();
    }

    private static boolean checkCpuInfo() {
        // Runs cat through CommandUtil and scans every returned line against every known entry.
        List<String> allCpuInfo = CommandUtil.execute("cat /proc/cpuinfo");
        for (String cpuInfo : allCpuInfo) {
            for (String cpu : Constants.KNOWN_CPU) {
                // Only the line is lowercased, so a KNOWN_CPU entry matches only if it is written
                // in lower case.
                if (cpuInfo.toLowerCase().contains(cpu)){
                    return true;
                }
            }
        }

        return false;
    }

    // A missing bluetooth library under /system/lib counts as an emulator sign
    private static  boolean checkBlueToothLib() {
        File[] bluetoothLibs = new File[0];
        try {
            // listFiles returns null when the directory is absent or unreadable. Any throw is
            // swallowed and leaves the empty array. Both cases end as true below.
            bluetoothLibs = new File("/system/lib").listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().contains("bluetooth");
                }
            });
        } catch (Throwable e) {
        }

        // Finding no match is the emulator sign. One library with bluetooth anywhere in its name
        // is enough for false.
        if (bluetoothLibs == null || bluetoothLibs.length <= 0)
            return true;

        return false;
    }

}
