/*
 * Tests for NfcActivity, whose static native callback is replaced by a shadow that collects the
 * tag ids. A TAG_DISCOVERED intent, at launch or delivered later, must pass the tag id to that
 * callback as upper-case hex. While resumed the activity enables foreground dispatch filtered on
 * that action and disables it on pause. Other actions, and devices without an adapter, only
 * produce log messages. Each test starts with the NFC feature declared and the list empty.
 */
package org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcActivityTest.ShadowNfcActivity.class)
public class NfcActivityTest {

    /** Records the UIDs handed to the Qt application's native side. */
    @Implements(NfcActivity.class)
    public static class ShadowNfcActivity extends ShadowActivity {
        /**
         * Static and shared by all tests, so it is cleared before each one.
         */
        static final List<String> uids = new ArrayList<>();

        @Implementation
        protected static void notifyQt(String uid) {
            uids.add(uid);
        }
    }

    @Before
    public void nfcDevice() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcActivity.uids.clear();
    }

    private static Intent tagDiscovered(byte... id) {
        // A mock tag with the given id bytes and no technologies, wrapped in the intent that tag
        // discovery sends.
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("NfcActivity").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void aDiscoveredTagGivesItsIdInHexToQt() {
        Intent intent = tagDiscovered((byte) 0x04, (byte) 0xA1);
        // Confirms that the manifest routes this intent to NfcActivity before the activity is
        // built.
        assertEquals(NfcActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        ActivityController<NfcActivity> controller =
                Robolectric.buildActivity(NfcActivity.class, intent).setup();
        NfcActivity activity = controller.get();
        // After setup, which runs through resume, the adapter shadow must hold this activity as
        // enabled with TAG_DISCOVERED as the first filter's action.
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        assertEquals(activity, adapter.getEnabledActivity());
        assertEquals(NfcAdapter.ACTION_TAG_DISCOVERED, adapter.getFilters()[0].getAction(0));

        controller.newIntent(tagDiscovered((byte) 0xDE, (byte) 0xAD, (byte) 0x0B));
        // Bytes 04 A1 give "04A1" and DE AD 0B give "DEAD0B": two upper-case digits per byte,
        // launch intent first, then the new intent.
        assertEquals(Arrays.asList("04A1", "DEAD0B"), ShadowNfcActivity.uids);

        controller.pause();
        assertEquals(activity, adapter.getDisabledActivity());
    }

    @Test
    public void otherActionsAreIgnored() {
        // An ACTION_VIEW intent must only be logged as ignored and pass nothing to the callback.
        Robolectric.buildActivity(NfcActivity.class, new Intent(Intent.ACTION_VIEW)).setup();

        assertTrue(logged("action ignorée"));
        assertEquals(Collections.emptyList(), ShadowNfcActivity.uids);
    }

    @Test
    public void withoutAnAdapterTheTagIsOnlyLogged() {
        // Without NFC hardware the default adapter is null; the tag is only logged, and onResume
        // and onPause each log the null adapter instead of failing.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        NfcActivity activity = Robolectric.buildActivity(NfcActivity.class,
                tagDiscovered((byte) 0x04, (byte) 0xA1)).setup().pause().get();

        assertNull(NfcAdapter.getDefaultAdapter(activity));
        assertTrue(logged("NFC non disponible"));
        assertTrue(logged("NFC adapter null dans onResume"));
        assertTrue(logged("NFC adapter null dans onPause"));
        assertEquals(Collections.emptyList(), ShadowNfcActivity.uids);
    }
}
