// Stand-in for the display maker's SDK client: keeps the application context for the SDK's helpers.
package com.xbh.sdk4.client;

import android.content.Context;
import android.content.pm.PackageManager;

public class UserAPI {
    private static final String MIDDLEWARE_PKG = "xbh.platform.middleware";
    private static final UserAPI sInstance = new UserAPI();
    private Context mContext;

    public static UserAPI getInstance() {
        return sInstance;
    }

    /** Returns whether the SDK's middleware is installed. */
    public boolean init(Context context) {
        mContext = context.getApplicationContext();
        try {
            mContext.getPackageManager().getPackageInfo(MIDDLEWARE_PKG, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public Context getContext() {
        return mContext;
    }
}
