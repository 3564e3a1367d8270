/*
 * A Qt-hosted activity that forces the default display to 1920x1080 at 240 dpi through the window
 * manager service, then keeps the screen awake for as long as the activity lives. onCreate runs
 * forceRenderResolution1080p before the Qt base class is created, and that method calls
 * relaxHiddenApi first. onCreate then sets the keep-screen-on window flag and acquires a wake
 * lock, which onDestroy releases. Every touch event is also passed to a native handler before
 * normal dispatch. Failures in the display override are logged and not rethrown, so the activity
 * still starts with the device's own display settings.
 */
package org;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.Method;

import org.qtproject.qt.android.bindings.QtActivity;

//======================================================================================
// CustomQtActivity
//
// Contenu :
//   - Forcer 1920x1080@240dpi via IWindowManager
//   - WakeLock anti-veille + FLAG_KEEP_SCREEN_ON
//   - Transfert du touch vers le code natif via JNI
//======================================================================================
public class CustomQtActivity extends QtActivity
{
    private static final String TAG = "CustomActivity";

    //=================================================================
    //  FORCE 1920x1080@240dpi
    //
    //  Nécessite la permission android.permission.WRITE_SECURE_SETTINGS ;
    //  on appelle IWindowManager directement par réflexion.
    //=================================================================
    private static final int FORCE_W       = 1920;
    private static final int FORCE_H       = 1080;
    /**
     * These three values are passed unchanged to setForcedDisplaySize and to the density setter
     * for Display.DEFAULT_DISPLAY.
     */
    private static final int FORCE_DENSITY = 240; // dpi

    /**
     * Created and acquired in onCreate and released in onDestroy; it stays null when the power
     * service is unavailable.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Force 1080p@240dpi AVANT super.onCreate()
        forceRenderResolution1080p();

        super.onCreate(savedInstanceState);

        // anti-veille
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager powerManager =
            (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness, and
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time if it was off.
            wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "dorverix.ebox::WakeLock");
            // With reference counting off, the single release in onDestroy frees the lock however
            // many times acquire ran.
            wakeLock.setReferenceCounted(false);
            // Acquired with no timeout, so the lock is held until it is released explicitly.
            wakeLock.acquire();
            Log.d(TAG, "WakeLock acquired - screen will stay on");
        }
    }


    /**
     * Écrit density + resolution d'affichage via ServiceManager/IWindowManager.
     *
     * setForcedDisplaySize / setForcedDisplayDensity sont des méthodes
     * d'instance : elles s'appellent sur un objet IWindowManager résolu
     * via ServiceManager.
     */
    private void forceRenderResolution1080p()
    {
        // Any failure along the chain ends in the catch below, such as a missing class or method,
        // or an exception thrown by the service and wrapped in InvocationTargetException.
        try {
            // Runs first so the hidden ServiceManager and IWindowManager members can be looked up;
            // its own failures are only logged, and the lookups below are tried anyway.
            relaxHiddenApi();

            // Résout le service "window" en objet IWindowManager
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method getService =
                serviceManager.getMethod("getService", String.class);
            // getService is static, hence the null receiver; it returns the raw binder of the
            // window service.
            IBinder binder = (IBinder) getService.invoke(null, "window");

            Class<?> stub = Class.forName("android.view.IWindowManager$Stub");
            Method asInterface =
                stub.getMethod("asInterface", IBinder.class);
            // asInterface wraps the binder in an object whose methods make the binder calls to the
            // window manager.
            Object wm = asInterface.invoke(null, binder);

            Class<?> iwm = Class.forName("android.view.IWindowManager");

            // 1) Resolution : displayId=0, width=1920, height=1080
            iwm.getMethod("setForcedDisplaySize", int.class, int.class, int.class)
                .invoke(wm, Display.DEFAULT_DISPLAY, FORCE_W, FORCE_H);

            // 2) Density : displayId=0, density=240, userId=0
            try {
                // The per-user variant takes display id, density and user id, with user 0 passed
                // here; only NoSuchMethodException falls back to the two-argument form, and any
                // other failure goes to the outer catch.
                iwm.getMethod("setForcedDisplayDensityForUser",
                              int.class, int.class, int.class)
                    .invoke(wm, Display.DEFAULT_DISPLAY, FORCE_DENSITY, 0);
            } catch (NoSuchMethodException e) {
                iwm.getMethod("setForcedDisplayDensity", int.class, int.class)
                    .invoke(wm, Display.DEFAULT_DISPLAY, FORCE_DENSITY);
            }

            Log.d(TAG, "Override rendu 1080p appliqué via IWindowManager");
        } catch (Exception e) {
            Log.e(TAG, "forceRenderResolution1080p a échoué " +
                       "(permission WRITE_SECURE_SETTINGS accordée ?) : " + e);
        }
    }

    /**
     * Lève les restrictions d'accès aux API cachées (@hide)
     * via VMRuntime.setHiddenApiExemptions.
     */
    private void relaxHiddenApi()
    {
        // Throwable is caught rather than Exception, so even errors are only logged and the caller
        // goes on.
        try {
            // Class.forName and Class.getDeclaredMethod are themselves fetched as Method objects,
            // and VMRuntime is then reached only through invoke calls on them.
            Method forName =
                Class.class.getDeclaredMethod("forName", String.class);
            Method getDeclaredMethod = Class.class.getDeclaredMethod(
                "getDeclaredMethod", String.class, Class[].class);

            Class<?> vmRuntime = (Class<?>)
                forName.invoke(null, "dalvik.system.VMRuntime");

            // getRuntime is static and takes no arguments, so it is invoked with a null receiver;
            // the exemption list below is wrapped in an Object array so invoke passes it as the
            // single String[] argument instead of spreading it.
            Object runtime = ((Method) getDeclaredMethod.invoke(
                vmRuntime, "getRuntime", new Class[0]))
                .invoke(null);

            ((Method) getDeclaredMethod.invoke(
                vmRuntime, "setHiddenApiExemptions", new Class[] { String[].class }))
                .invoke(runtime, new Object[] { new String[] { "L" } });
        } catch (Throwable t) {
            Log.w(TAG, "relaxHiddenApi ignoré : " + t);
        }
    }

    @Override
    protected void onDestroy()
    {
        // wakeLock is null when the power service was unavailable in onCreate.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "WakeLock released");
        }
        super.onDestroy();
    }

    //=================================================================
    //  TOUCH → code natif via JNI
    //
    //  Chaque événement est transmis au natif, puis passé
    //  normalement à super.dispatchTouchEvent.
    //=================================================================
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Only the first pointer's coordinates are sent, since getX and getY are called without an
        // index, together with the masked action; secondary pointers arrive as ACTION_POINTER_DOWN
        // or ACTION_POINTER_UP carrying pointer 0's position.
        int actionMasked = ev.getActionMasked();
        // The native handler runs before the event reaches the base class, whether or not the base
        // class goes on to consume it.
        onTouchEventFromJava(ev.getX(), ev.getY(), actionMasked);

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            Log.d(TAG, "ViewPostIme pointer 1 (ACTION_DOWN): x=" + ev.getX() + ", y=" + ev.getY());
        } else if (actionMasked == MotionEvent.ACTION_UP) {
            Log.d(TAG, "ViewPostIme pointer 1 (ACTION_UP): x=" + ev.getX() + ", y=" + ev.getY());
        }

        // Returning the base result keeps normal dispatch unchanged, so the native call only
        // observes events.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Implemented in native code; if no loaded library provides it when the first touch arrives,
     * the call throws UnsatisfiedLinkError.
     */
    public static native void onTouchEventFromJava(float x, float y, int actionMasked);
}
