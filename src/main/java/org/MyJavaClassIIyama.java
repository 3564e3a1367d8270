/*
 * Reaches board-level functions of the XBH vendor SDK for native code: logging the reflective
 * layout of BurningHelper, reading a serial number, checking that the middleware package is
 * installed, rebooting and taking a screenshot. Progress and errors go to the native side through
 * logFromJava, except in inspectBurningHelper, which writes to the Android log. Reboot and
 * screenshot first pass through initXbh, which runs UserAPI.init at most once per process by way
 * of the shared sXbhInitDone flag. They then get a SystemHelper from getSystemHelper and call its
 * methods by name. The public entry points wrap their work in try/catch blocks, so failures mostly
 * surface as log lines and default results.
 */
package org;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.xbh.sdk4.XbhApi;
import com.xbh.sdk4.burning.BurningHelper;
import com.xbh.sdk4.client.UserAPI;
import com.xbh.sdk4.system.SystemHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class MyJavaClassIIyama {

    // ================= C++ LOG BRIDGE =================
    public static native void logFromJava(String message);
    private static final String TAG = "IIyamaInspector";
    /**
     * Package name looked up by isXbhAvailable; the middleware counts as present when
     * PackageManager knows this package.
     */
    private static final String XBH_MIDDLEWARE_PKG = "xbh.platform.middleware";

    public static void myJavaMethod() {
        System.out.println("Hello from Java!");
    }

    /**
     * Méthode principale d'inspection de la classe BurningHelper
     */
    public static void inspectBurningHelper(Context context) {
        // The whole dump sits inside one catch of Exception, so a reflection failure partway stops
        // the remaining sections but never reaches the caller.
        try {
            Log.d(TAG, "==========================================");
            Log.d(TAG, "=== Inspection de BurningHelper ===");
            Log.d(TAG, "==========================================");

            // 1. Informations de base
            Log.d(TAG, "\n--- Informations de base ---");
            Log.d(TAG, "Class name: " + BurningHelper.class.getName());
            Log.d(TAG, "Simple name: " + BurningHelper.class.getSimpleName());

            // 2. ClassLoader
            Log.d(TAG, "\n--- ClassLoader et localisation ---");
            ClassLoader cl = BurningHelper.class.getClassLoader();
            Log.d(TAG, "ClassLoader: " + cl);

            // 3. CodeSource (où se trouve le fichier .jar ou .dex)
            try {
                // A null CodeSource makes getLocation throw a NullPointerException, which the
                // inner catch turns into a log line so the later sections still run.
                java.security.CodeSource codeSource =
                        BurningHelper.class.getProtectionDomain().getCodeSource();
                Log.d(TAG, "CodeSource location: " + codeSource.getLocation());
            } catch (Exception e) {
                Log.d(TAG, "CodeSource non disponible: " + e.getMessage());
            }

            // 4. Resource
            String resourcePath = BurningHelper.class.getName().replace('.', '/') + ".class";
            // The resource path is the class name with dots turned into slashes plus .class, e.g.
            // com.xbh.sdk4.burning.BurningHelper becomes com/xbh/sdk4/burning/BurningHelper.class.
            java.net.URL resource = cl.getResource(resourcePath);
            Log.d(TAG, "Resource URL: " + resource);

            // 5. Package
            Log.d(TAG, "\n--- Package ---");
            Package pkg = BurningHelper.class.getPackage();
            if (pkg != null) {
                Log.d(TAG, "Package: " + pkg.getName());
                Log.d(TAG, "Impl Title: " + pkg.getImplementationTitle());
                Log.d(TAG, "Impl Vendor: " + pkg.getImplementationVendor());
                Log.d(TAG, "Impl Version: " + pkg.getImplementationVersion());
            }

            // 6. Constructeurs
            Log.d(TAG, "\n--- Constructeurs ---");
            Constructor<?>[] constructors = BurningHelper.class.getDeclaredConstructors();
            for (Constructor<?> c : constructors) {
                String mods = Modifier.toString(c.getModifiers());
                String params = getParameterTypes(c.getParameterTypes());
                Log.d(TAG, mods + " " + c.getName() + "(" + params + ")");
            }

            // 7. Méthodes publiques
            Log.d(TAG, "\n--- Méthodes publiques ---");
            Method[] publicMethods = BurningHelper.class.getMethods();
            for (Method m : publicMethods) {
                // getMethods also returns inherited public methods, such as those of Object; this
                // check keeps only the ones BurningHelper declares itself.
                if (m.getDeclaringClass() == BurningHelper.class) {
                    String mods = Modifier.toString(m.getModifiers());
                    String params = getParameterTypes(m.getParameterTypes());
                    Log.d(TAG, mods + " " + m.getReturnType().getSimpleName() +
                            " " + m.getName() + "(" + params + ")");
                }
            }

            // 8. Méthodes déclarées (incluant private/protected)
            Log.d(TAG, "\n--- TOUTES les méthodes (public/private/protected) ---");
            // Unlike getMethods, getDeclaredMethods includes non-public methods but leaves out
            // inherited ones.
            Method[] allMethods = BurningHelper.class.getDeclaredMethods();
            for (Method m : allMethods) {
                String mods = Modifier.toString(m.getModifiers());
                String params = getParameterTypes(m.getParameterTypes());
                Log.d(TAG, mods + " " + m.getReturnType().getSimpleName() +
                        " " + m.getName() + "(" + params + ")");
            }

            // 9. Champs
            Log.d(TAG, "\n--- Champs ---");
            for (Field f : BurningHelper.class.getDeclaredFields()) {
                String mods = Modifier.toString(f.getModifiers());
                Log.d(TAG, mods + " " + f.getType().getSimpleName() + " " + f.getName());
            }

            // 10. Super classe et interfaces
            Log.d(TAG, "\n--- Hiérarchie ---");
            Class<?> superClass = BurningHelper.class.getSuperclass();
            Log.d(TAG, "Super class: " + (superClass != null ? superClass.getName() : "null"));

            Class<?>[] interfaces = BurningHelper.class.getInterfaces();
            if (interfaces.length > 0) {
                Log.d(TAG, "Interfaces:");
                for (Class<?> iface : interfaces) {
                    Log.d(TAG, "  - " + iface.getName());
                }
            }

            Log.d(TAG, "==========================================");

        } catch (Exception e) {
            Log.e(TAG, "Erreur lors de l'inspection", e);
        }
    }

    /**
     * Tente d'obtenir une instance de BurningHelper via getInstance()
     */
    public static Object tryGetBurningHelper(Context context) {
        logFromJava("\n=== Tentatives d'instanciation de BurningHelper ===");
        // Calls the static getInstance through reflection, so invoke(null) needs no receiver;
        // returns the instance, or null when the method is missing or throws.
        try {

            // Méthode 1 : getInstance()
            logFromJava("\nTentative 1: getInstance()");
            try {
                // getMethod only finds a public getInstance with no parameters; if it were not
                // static, invoke(null) would throw and land in the second catch.
                Method getInstance = BurningHelper.class.getMethod("getInstance");
                Object instance = getInstance.invoke(null);
                logFromJava("✓ SUCCESS avec getInstance()");
                return instance;

            } catch (NoSuchMethodException e1) {
                logFromJava("✗ getInstance() n'existe pas" );
            } catch (Exception e1) {
                logFromJava("✗ getInstance() a échoué: " + e1.getMessage() );
            }

            logFromJava("\n✗✗✗ ÉCHEC: Aucune méthode n'a fonctionné" );
            return null;
        } catch(Exception e){
            logFromJava("Erreur fatale:"+e);
        }
        return null;

    }

    /**
     * Same reflective getInstance lookup as tryGetBurningHelper, applied to SystemHelper; returns
     * the instance or null.
     */
    public static Object tryGetSystemHelper(Context context) {
        logFromJava("\n=== Tentatives d'instanciation de BurningHelper ===");
        try {

            // Méthode 1 : getInstance()
            logFromJava("\nTentative 1: getInstance()");
            try {
                Method getInstance = SystemHelper.class.getMethod("getInstance");
                Object instance = getInstance.invoke(null);
                logFromJava("✓ SUCCESS avec getInstance()");
                return instance;

            } catch (NoSuchMethodException e1) {
                logFromJava("✗ getInstance() n'existe pas" );
            } catch (Exception e1) {
                logFromJava("✗ getInstance() a échoué: " + e1.getMessage() );
            }

            logFromJava("\n✗✗✗ ÉCHEC: Aucune méthode n'a fonctionné" );
            return null;
        } catch(Exception e){
            logFromJava("Erreur fatale:"+e);
        }
        return null;

    }

    /**
     * Helper pour afficher les types de paramètres
     */
    private static String getParameterTypes(Class<?>[] params) {
        // Joins simple type names with a comma and a space, e.g. {int, String} gives "int,
        // String"; an empty array gives an empty string, so the caller prints "()".
        if (params.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            sb.append(params[i].getSimpleName());
            if (i < params.length - 1) sb.append(", ");
        }
        return sb.toString();
    }

    /**
     * Lit le numéro de série via BurningHelper (getSN(), sinon getSerialNumber()).
     */
    public static String getSerialNumber(Context context) {
        // Returns the serial from BurningHelper, trying getSN first and getSerialNumber only when
        // getSN does not exist; any failure, including a null helper, leaves the empty string.
        logFromJava("IIYAMA-V2->getSerialNumber() from Java!");

        // The helper is obtained before XbhApi.getInstance is called; if it is null, the SDK call
        // still runs and then the else branch logs the failure.
        Object burnInst= tryGetBurningHelper(context);
        String serial = "";

        try {
            // Initialiser le SDK
            XbhApi.getInstance();
            // Reached only if XbhApi.getInstance did not throw; an exception there skips the
            // serial lookup and the empty string is returned.
            logFromJava("XbhApi initialisé avec succès");

            if (burnInst!=null) {
                logFromJava("BurningHelper instance créée!");
                try {
                    Method method = burnInst.getClass().getMethod("getSN");
                    // The cast assumes getSN returns a String; any other type throws
                    // ClassCastException before the assignment, the outer handler catches it, and
                    // serial stays empty.
                    serial = (String) method.invoke(burnInst);
                }
                catch (NoSuchMethodException e) {
                    logFromJava("Méthode getSN() non trouvée, essai getSerialNumber()");
                    // If getSerialNumber is missing too, its NoSuchMethodException escapes this
                    // catch to the outer one and the result stays empty.
                    Method method = burnInst.getClass().getMethod("getSerialNumber");
                    serial = (String) method.invoke(burnInst);
                }
                logFromJava("Serial récupéré: " + serial);
            } else {
                logFromJava("Impossible de créer une instance de BurningHelper");
            }
        } catch (Exception e) {
            logFromJava("Erreur lors de la récupération du serial:" + e);
        }

        return serial;
    }

    /**
     * Loads SystemHelper by name and prefers its static getInstance; only when that method does
     * not exist does it fall back to the public no-arg constructor, and any other failure
     * propagates to the caller.
     */
    private static Object getSystemHelper() throws Exception {
        Class<?> clazz = Class.forName("com.xbh.sdk4.system.SystemHelper");
        try {
            Method getInstance = clazz.getMethod("getInstance");
            return getInstance.invoke(null);
        } catch (NoSuchMethodException ignore) {
            return clazz.getConstructor().newInstance();
        }
    }

    /**
     * Indique si le middleware XBH est installé.
     */
    public static boolean isXbhAvailable(Context context) {
        // getPackageInfo throws NameNotFoundException when the package is not installed, which is
        // the only path that logs absent; any other Throwable is also reported as unavailable.
        try {
            context.getPackageManager().getPackageInfo(
                    XBH_MIDDLEWARE_PKG,
                    0);
            logFromJava("IIYAMA-XBH->middleware xbh.platform.middleware present");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            logFromJava("IIYAMA-XBH->middleware xbh.platform.middleware absent");
            return false;
        } catch (Throwable t) {
            logFromJava("IIYAMA-XBH->isXbhAvailable erreur: " + t);
            return false;
        }
    }

    /** Initialise le SDK une fois par process. */
    private static boolean sXbhInitDone = false;
    /**
     * The flag is set even when UserAPI.init returns false, so init is not repeated and later
     * calls still return true; only a throw from getInstance or init yields false and leaves the
     * flag unset, so the next call tries again.
     */
    private static boolean initXbh(Context context) {
        try {
            if (!sXbhInitDone) {
                boolean ok = UserAPI.getInstance().init(context);
                logFromJava("IIYAMA-XBH->UserAPI.init() -> " + ok);
                sXbhInitDone = true;
            }
            return true;
        } catch (Throwable t) {
            logFromJava("IIYAMA-XBH->init impossible: " + t);
            return false;
        }
    }

    /**
     * Redemarre le systeme via SystemHelper.reboot().
     */
    public static void takeReboot(Context context) {
        logFromJava("IIYAMA-XBH->reboot() from Java!");
        // Without a successful init, no SystemHelper call is attempted.
        if (!initXbh(context)) return;
        try {
            Object sys = getSystemHelper();
            Method m = sys.getClass().getMethod("reboot");
            // reboot is called by name and its return value is logged as is; for a void method
            // invoke returns null.
            Object ok = m.invoke(sys);
            logFromJava("IIYAMA-XBH->SystemHelper.reboot() -> " + ok);
        } catch (Throwable t) {
            logFromJava("IIYAMA-XBH->reboot erreur: " + t);
        }
    }

    /**
     * Capture l'ecran via SystemHelper.screenShot() et l'ecrit en JPEG a
     * l'emplacement demande.
     *
     * @param outPath  chemin absolu du fichier image a creer
     */
    public static void takeScreenshot(Context context, String outPath) {
        logFromJava("IIYAMA-XBH->takeScreenshot from Java! path=" + outPath);
        File file = new File(outPath);
        // Any earlier file is removed first, so a failed capture leaves no stale image at outPath;
        // a failed delete is only logged.
        if (file.exists() && !file.delete()) {
            logFromJava("IIYAMA-XBH->suppression ancienne capture impossible");
        }
        // The delete runs before init, so the old file is gone even when init fails.
        if (!initXbh(context)) return;
        try {
            Object sys = getSystemHelper();
            Method m = sys.getClass().getMethod("screenShot");
            // The result is cast to Bitmap; any other return type throws ClassCastException, which
            // the catch below logs.
            Bitmap bmp = (Bitmap) m.invoke(sys);
            if (bmp == null) {
                logFromJava("IIYAMA-XBH->screenShot() a renvoye null");
                return;
            }
            File parent = file.getParentFile();
            // Missing parent directories are created; the result of mkdirs is not checked, so a
            // failure surfaces as an exception from FileOutputStream.
            if (parent != null && !parent.exists()) parent.mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            // The finally block closes the stream even if compress throws, before the outer catch
            // logs the error.
            try {
                // Always JPEG at quality 85 on the 0 to 100 scale, whatever extension outPath has.
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            } finally {
                fos.close();
            }
            // file.length() is read after close, so it reports the bytes actually written.
            logFromJava("IIYAMA-XBH->capture " + bmp.getWidth() + "x" + bmp.getHeight()
                    + " ecrite (" + file.length() + " octets)");
            // recycle frees the pixel memory; it runs only after a successful write, since an
            // exception skips it.
            bmp.recycle();
        } catch (Throwable t) {
            logFromJava("IIYAMA-XBH->screenshot erreur: " + t);
        }
    }

}
