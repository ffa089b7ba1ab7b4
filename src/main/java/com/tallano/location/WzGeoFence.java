/*
 * Abstract wrapper over a GeoFence model. Every property except type is read from and written
 * straight to the wrapped model's fields. Subclasses share that model, and outside code may
 * replace it. The active-time setter checks each entry before storing the array.
 */
package com.tallano.location;

import android.text.TextUtils;

import com.tallano.location.toolkit.model.GeoFence;

public abstract class WzGeoFence {

    protected GeoFence geoFence;

    public WzGeoFence() {
        geoFence = new GeoFence();
    }

    public WzGeoFence(GeoFence geoFence) {
        this.geoFence = geoFence;
    }

    public String getTenant() {
        return geoFence.tenant;
    }

    public void setTenant(String tenant) {
        this.geoFence.tenant = tenant;
    }

    public String getName() {
        return geoFence.name;
    }

    public void setName(String name) {
        this.geoFence.name = name;
    }

    /**
     * 设置活动时间
     *
     * @param activeTimes 按小时设置 如 `8-18` 代表早上8点 ~ 下午6点
     */
    public void setActiveTime(String[] activeTimes) {
        // All entries are validated before the assignment below, so one bad entry leaves the
        // stored active times unchanged. A null array throws a NullPointerException here.
        for (String activeTime : activeTimes) {
            //检查字符串是否合法
            checkSingleActiveTime(activeTime);
        }
        // Stores the caller's array reference itself, so later changes to that array show through
        // getActiveTime.
        this.geoFence.activeTime = activeTimes;
    }

    public String[] getActiveTime() {
        return geoFence.activeTime;
    }

    private void checkSingleActiveTime(String activeTime) {
        if (TextUtils.isEmpty(activeTime)) {
            throw new IllegalArgumentException("活跃时间为空");
        }

        // Needs exactly two parts. "8-18" gives ["8","18"]. "8-" drops the trailing empty part and
        // gives length 1, and "-5-8" gives ["","5","8"], so both are rejected.
        String[] temp = activeTime.split("-");
        if (temp.length != 2) {
            throw new IllegalArgumentException("活跃时间设置为 24小时制 如 `8-18` 代表早上8点到下午6点");
        }

        int start, end;
        try {
            start = Integer.parseInt(temp[0]);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("活跃时间设置为 24小时制 如 `8-18` 代表早上8点到下午6点");
        }

        // Only each hour's range, 0 to 23, is checked. The order is not checked, so "22-6" is
        // accepted, while "24-1" fails here.
        if (start < 0 || start >= 24) {
            throw new IllegalArgumentException("活跃时间必须在0-23之间");
        }

        // This parse is not wrapped in a try block. Text such as "8-x" throws
        // NumberFormatException, which is itself an IllegalArgumentException.
        end = Integer.parseInt(temp[1]);
        if (end < 0 || end >= 24) {
            throw new IllegalArgumentException("活跃时间必须在0-23之间");
        }
    }

    /**
     * Unlike the other properties, type is held on this wrapper and not on the GeoFence model.
     */
    private String type;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 围栏Id
     */
    public String getFenceId() {
        return geoFence.id;
    }


    public void setFenceId(String id) {
        this.geoFence.id = id;
    }

    /**
     * 获取创建时间
     *
     * @return 创建时间
     */
    public long getCreateTime() {
        return geoFence.createTime;
    }

    /**
     * @param createTime 创建时间
     */
    public void setCreateTime(long createTime) {
        this.geoFence.createTime = createTime;
    }

}
