package com.pelbevo.moshui.app;

import com.pelbevo.moshui.util.LogUtils;

/**
 * App-wide constants.
 */
public class Constants {

    /**
     * Request tag for calls that belong to no screen, such as sharing to SNS.
     */
    public static final String DEFAULT_TAG = LogUtils.makeLogTag("Moshui");

    private Constants() {
    }
}
