/*
 * Immutable, serializable value for one place in a location result: id, name, a category given as
 * both number and name, and a type string, all set once by the constructor.
 */
package com.tallano.location;

import java.io.Serializable;

/**
 * 定位结果中的地点（场景、附近地点、商圈等）
 */
public class WzPlace implements Serializable {
    private final String id;
    private final String name;
    private final int categoryId;
    private final String categoryName;
    private final String type;

    public WzPlace(String id, String name, int categoryId, String categoryName, String type) {
        this.id = id;
        this.name = name;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getType() {
        return type;
    }
}
