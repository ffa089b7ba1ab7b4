/*
 * Describes one cell tower observation by network codes, area, cell id and radio type.
 */
package com.tallano.location.toolkit.model;

import android.text.TextUtils;

public class Cellular extends Observation {
    public long mcc = 0;
    public long mnc = 0;
    public long lac = 0;
    public long cid = 0;
    public String radioType = "";

    public boolean isEmpty() {
        // Counts as empty without a radio type or a network code; lac and cid are not checked.
        return TextUtils.isEmpty(radioType) || mcc == 0 || mnc == 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Cellular)) {
            return false;
        }
        Cellular other = (Cellular) obj;

        return mcc == other.mcc && mnc == other.mnc && lac == other.lac && cid == other.cid && radioType.equals(other.radioType);
    }
}
