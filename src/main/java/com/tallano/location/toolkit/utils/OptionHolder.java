/*
 * Process-wide holder of the current LocationOption. It starts with a default option, so readers
 * never get null.
 */
package com.tallano.location.toolkit.utils;

import com.tallano.location.toolkit.model.LocationOption;

/**
 * The option the client started with, for code that parses answers.
 */
public class OptionHolder {
    private static final OptionHolder instance = new OptionHolder();
    private volatile LocationOption option = new LocationOption();

    public static OptionHolder getInstance() {
        return instance;
    }

    public LocationOption getOption() {
        return option;
    }

    public void setOption(LocationOption option) {
        // A null argument is ignored and the previous option is kept.
        if (option != null) {
            this.option = option;
        }
    }
}
