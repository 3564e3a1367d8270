// Stand-in for the display maker's SDK system helper: reboot through PowerManager, and a
// screenshot bitmap the size of the display (this stand-in has no frame buffer to read).
package com.xbh.sdk4.system;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import com.xbh.sdk4.client.UserAPI;

public class SystemHelper {
    private static final SystemHelper sInstance = new SystemHelper();

    public static SystemHelper getInstance() {
        return sInstance;
    }

    public boolean reboot() {
        Context context = UserAPI.getInstance().getContext();
        if (context == null) return false;
        try {
            ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public Bitmap screenShot() {
        Context context = UserAPI.getInstance().getContext();
        if (context == null) return null;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
    }
}
