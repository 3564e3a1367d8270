/*
 * Tests for VLCContainerHelper, whose static native callback is replaced by a shadow that records
 * what it receives. Building a helper on an activity must attach a new container under the content
 * view and pass it, with the given pointer, to that callback. Layout calls then set margins, size,
 * Z and visibility on the container, opacity can hide or show it, and release detaches it. An
 * application context that is not an activity must be refused.
 */
package dorverix.ebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.CustomQtActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VLCContainerHelperTest.ShadowVLCContainerHelper.class)
public class VLCContainerHelperTest {

    /** Records the container handed to the Qt application's native side. */
    @Implements(VLCContainerHelper.class)
    public static class ShadowVLCContainerHelper {
        /**
         * Static because the shadowed method is static; each call overwrites them, so they hold
         * only the latest container and pointer.
         */
        static long pointer;
        static ViewGroup container;

        @Implementation
        protected static void nativeOnContainerReady(long cppPointer, ViewGroup readyContainer) {
            pointer = cppPointer;
            container = readyContainer;
        }
    }

    @Test
    public void aContainerUnderTheContentViewIsHandedToNativeCodeAndShaped() {
        Activity activity = Robolectric.buildActivity(CustomQtActivity.class).setup().get();
        VLCContainerHelper helper = new VLCContainerHelper(activity, 0x7);
        ViewGroup container = helper.getContainer();
        assertSame(container, ShadowVLCContainerHelper.container);
        assertEquals(0x7, ShadowVLCContainerHelper.pointer);
        assertSame(activity.findViewById(android.R.id.content), container.getParent());

        // Left 5 and top 6 become the container's margins, and 320 by 180 its width and height.
        helper.updateGeometry(5, 6, 320, 180);
        helper.setZOrder(2f);
        helper.setVisible(false);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        assertEquals(Arrays.asList(5, 6, 320, 180),
                Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals(2f, container.getZ(), 0f);
        assertEquals(View.INVISIBLE, container.getVisibility());

        // A very low opacity hides the container with GONE, and a slightly higher one shows it
        // again, even after setVisible(false).
        helper.updateOpacity(0.005f);
        assertEquals(View.GONE, container.getVisibility());
        helper.updateOpacity(0.02f);
        assertEquals(View.VISIBLE, container.getVisibility());

        // After release the container has no parent and the helper hands out null, so no caller
        // should keep using getContainer afterwards.
        helper.release();
        assertNull(container.getParent());
        assertNull(helper.getContainer());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aContainerNeedsAnActivity() {
        // The application context is not an Activity, so construction throws
        // IllegalArgumentException.
        new VLCContainerHelper(RuntimeEnvironment.getApplication(), 0x7);
    }
}
