/*
 * Tests for VLCHelper: createPlayer on an activity returns a player and logs the MediaCodec
 * hardware decoding option, while createPlayer on the application context and createLibVLC(null)
 * return null instead of throwing.
 */
package dorverix.ebox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.CustomQtActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VLCHelperTest {

    @Test
    public void aPlayerIsMadeOnAnActivityWithHardwareDecoding() {
        VLCMediaPlayer player = VLCHelper.createPlayer(
                Robolectric.buildActivity(CustomQtActivity.class).setup().get());

        assertNotNull(player);
        // The option is matched as a whole log line, including its two-space indent.
        assertTrue(ShadowLog.getLogsForTag("VLCHelper").stream()
                .anyMatch(l -> l.msg.equals("  - --avcodec-hw=mediacodec_ndk")));
    }

    @Test
    public void withoutAnActivityThereIsNoPlayer() {
        assertNull(VLCHelper.createPlayer(RuntimeEnvironment.getApplication()));
        assertNull(VLCHelper.createLibVLC(null));
    }
}
