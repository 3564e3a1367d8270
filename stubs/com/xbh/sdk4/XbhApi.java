// Stand-in for the display maker's SDK entry point (a device SDK that no registry serves).
package com.xbh.sdk4;

public class XbhApi {
    private static final XbhApi sInstance = new XbhApi();

    public static XbhApi getInstance() {
        return sInstance;
    }
}
