package com.tallano.location.toolkit.utils;

import android.content.Context;
import android.text.TextUtils;

public class Constants {
    public static final String DEFAULT_TRACE_URL = "https://api.positioning.example/positioning/trace/v1/tracks";

    /**
     * The option's trace address when it has one, else the default.
     */
    public static String getTraceUrl(Context context, String traceUrl) {
        // The context is not used; null or empty gives the default.
        return TextUtils.isEmpty(traceUrl) ? DEFAULT_TRACE_URL : traceUrl;
    }

    /**
     * The option's report address, or "" when locations are not to be reported.
     */
    public static String getReportUrls(Context context, String reportUrls) {
        // Null becomes "", so callers need to check only for empty.
        return TextUtils.isEmpty(reportUrls) ? "" : reportUrls;
    }
}
