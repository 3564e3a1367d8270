/*
 * Tests for the static MyJavaClassIIyama bridge, run with the SDK's helper classes available. They
 * cover a serial number set on Build coming back, the middleware check by installed package,
 * rebooting through PowerManager, and JPEG screenshots at display size. They also cover the report
 * of BurningHelper's methods, the handing out of SDK helpers, and a print to standard output. Each
 * test resets the one-time SDK initialisation flag first.
 */
package org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import com.xbh.sdk4.burning.BurningHelper;
import com.xbh.sdk4.system.SystemHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyJavaClassIIyamaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Robolectric application, which is recreated for each test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // The SDK is initialised once per process, and each test stands for a new one.
        ReflectionHelpers.setStaticField(MyJavaClassIIyama.class, "sXbhInitDone", false);
    }

    @Test
    public void theSerialNumberComesFromTheSdk() {
        ShadowBuild.setSerial("EBX-0042");
        assertEquals("EBX-0042", MyJavaClassIIyama.getSerialNumber(app));
    }

    @Test
    public void theMiddlewareIsAvailableOnceInstalled() {
        // The check is false until a package named xbh.platform.middleware is installed through
        // the package manager shadow.
        assertFalse(MyJavaClassIIyama.isXbhAvailable(app));

        PackageInfo middleware = new PackageInfo();
        middleware.packageName = "xbh.platform.middleware";
        shadowOf(app.getPackageManager()).installPackage(middleware);
        assertTrue(MyJavaClassIIyama.isXbhAvailable(app));
    }

    @Test
    public void rebootGoesThroughPowerManager() {
        MyJavaClassIIyama.takeReboot(app);
        assertEquals(1, shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .getTimesRebooted());
    }

    @Test
    public void theScreenshotIsAJpegOfTheDisplayInNewFolders() {
        // Neither folder exists yet, so the call must create the parent folders before writing.
        File out = new File(folder.getRoot(), "shots/today/screen.jpg");
        MyJavaClassIIyama.takeScreenshot(app, out.getPath());

        // The file is decoded back, and its size must match the width and height in the display
        // metrics.
        Bitmap shot = BitmapFactory.decodeFile(out.getPath());
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, shot.getWidth());
        assertEquals(dm.heightPixels, shot.getHeight());
    }

    @Test
    public void theScreenshotReplacesAnOlderFile() throws Exception {
        File out = folder.newFile("screen.jpg");
        // The existing file holds 100000 zero bytes; a shorter result that starts with the JPEG
        // start-of-image marker FF D8 shows that the old content was replaced, not appended to.
        Files.write(out.toPath(), new byte[100_000]);

        MyJavaClassIIyama.takeScreenshot(app, out.getPath());
        byte[] jpeg = Files.readAllBytes(out.toPath());
        assertTrue(jpeg.length < 100_000);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void theSdkClassesAreReportedAndHandedOut() {
        MyJavaClassIIyama.inspectBurningHelper(app);
        // The inspection logs each public method of BurningHelper by its signature under
        // IIyamaInspector; getSN is one of them.
        assertTrue(ShadowLog.getLogsForTag("IIyamaInspector").stream()
                .anyMatch(l -> l.msg.equals("public String getSN()")));
        assertTrue(MyJavaClassIIyama.tryGetBurningHelper(app) instanceof BurningHelper);
        assertTrue(MyJavaClassIIyama.tryGetSystemHelper(app) instanceof SystemHelper);
    }

    @Test
    public void theBridgeAnswers() {
        // Swaps System.out for a buffer and restores it in finally, so a failure cannot leave
        // later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            MyJavaClassIIyama.myJavaMethod();
        } finally {
            System.setOut(out);
        }
        assertEquals("Hello from Java!", printed.toString().trim());
    }
}
