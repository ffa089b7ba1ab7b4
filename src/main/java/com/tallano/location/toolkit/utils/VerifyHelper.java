/*
 * Holds a Context and a testing flag for deciding whether device verification should run.
 * needVerify compares current and last stored ids and the time since the stored last-modify time.
 */
package com.tallano.location.toolkit.utils;

import android.content.Context;

import com.tallano.location.toolkit.model.LocalInfo;
import com.tallano.location.toolkit.model.Verify;

public class VerifyHelper {

    private Context context;
    private boolean isVerifyPass;
    private boolean isTesting = false;

    public VerifyHelper(Context context) {
        this.context = context;
    }


    public void verify(LocalInfo info) {
    }

    /**
     * Logs the ids it compares, then returns true on any of these: a changed custom id, a changed
     * device id, no stored modify time (0), more than three whole days since that time, or
     * isTesting.
     */
    private boolean needVerify() {
        long lastModify = DeviceIdUtil.getLastModify(context);
        LogUtil.e("CONTROL_SERVICE", "checkVerify\n" +
                "CustomId:" + DeviceIdUtil.getCustomId() + "\n" +
                "LastCustomId:" + DeviceIdUtil.getLastCustomId(context) + "\n" +
                "AssetId:" + DeviceIdUtil.getDeviceId(context) + "\n" +
                "LastAssetId:" + DeviceIdUtil.getLastDeviceId(context) + "\n" +
                "since lastUpdate :" + (lastModify == 0 ? "first install " : ((System.currentTimeMillis() - lastModify) / (3600 * 24 * 1000) + " day"))
        );
        return !DeviceIdUtil.getCustomId().equals(DeviceIdUtil.getLastCustomId(context)) ||
                !DeviceIdUtil.getDeviceId(context).equals(DeviceIdUtil.getLastDeviceId(context)) ||
                lastModify == 0 || noUploadInThreeDays(lastModify) || isTesting;
    }

    private boolean noUploadInThreeDays(long lastModifyTime) {
        // Integer division counts whole days. 3.9 days counts as 3 and does not pass, so a full 4
        // days are needed.
        return lastModifyTime != 0 && ((System.currentTimeMillis() - lastModifyTime) / (3600 * 24 * 1000)) > 3;
    }

    private Verify getVerifyData(LocalInfo localInfo) {
        Verify verify = new Verify();

        return verify;
    }
}
