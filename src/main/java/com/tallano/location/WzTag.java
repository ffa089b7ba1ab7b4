/*
 * Immutable, serializable id-and-name pair for one tag of a location result.
 */
package com.tallano.location;

import java.io.Serializable;

/**
 * 定位结果的标签
 */
public class WzTag implements Serializable {
    private final String id;
    private final String name;

    public WzTag(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
