// Stand-in for the display maker's SDK factory helper: reads the serial that Android reports.
package com.xbh.sdk4.burning;

import android.os.Build;

public class BurningHelper {
    private static final BurningHelper sInstance = new BurningHelper();

    public static BurningHelper getInstance() {
        return sInstance;
    }

    public String getSN() {
        return Build.getSerial();
    }
}
