package com.tallano.location.toolkit.model;

import android.text.TextUtils;

public class Cellular extends Observation {
    public long mcc = 0;
    public long mnc = 0;
    public long lac = 0;
    public long cid = 0;
    public String radioType = "";

    public boolean isEmpty() {
        return TextUtils.isEmpty(radioType) || mcc == 0 || mnc == 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Cellular)) {
            return false;
        }
        Cellular cellular1 = (Cellular) obj;

        return mcc == cellular1.mcc && mnc == cellular1.mnc && lac == cellular1.lac && cid == cellular1.cid && radioType.equals(cellular1.radioType);
    }
}
