/*
 * Qt activity that reads NFC tag UIDs and passes them to native code. While resumed, it claims
 * tag-discovered intents through foreground dispatch, and onPause gives that up again. Each
 * delivered intent, including the one that started the activity, goes through handleIntent, which
 * turns the tag id into an uppercase hex string and calls notifyQt. When the device has no NFC
 * adapter, onCreate stops early and the resume and pause hooks only log a warning.
 */
package org;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;

import org.qtproject.qt.android.bindings.QtActivity;

public class NfcActivity extends QtActivity {

    private static final String TAG = "NfcActivity";
    /**
     * Null when the device has no NFC; the resume and pause hooks check for null before using it.
     */
    private NfcAdapter nfcAdapter;

    // JNI vers C++
    private static native void notifyQt(String uid);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called");
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            Log.e(TAG, "NFC non disponible sur cet appareil");
            // Returning here skips handleIntent, so a launching tag intent is ignored on devices
            // without an adapter.
            return;
        }
        Log.d(TAG, "NFC adapter initialisé");
        handleIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume - activation du foreground dispatch");

        if (nfcAdapter != null) {
            // SINGLE_TOP makes the pending intent reach this running instance through onNewIntent
            // rather than start a new activity; FLAG_MUTABLE lets the system add the tag extras to
            // it.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE // Android 12+
            );
            IntentFilter[] intentFilters = new IntentFilter[] {
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
            };
            // An empty tech list, so only the ACTION_TAG_DISCOVERED filter selects tags.
            String[][] techLists = new String[][] {};
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
            Log.d(TAG, "Foreground dispatch activé");
        } else {
            Log.w(TAG, "NFC adapter null dans onResume");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause - désactivation du foreground dispatch");
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
            Log.d(TAG, "Foreground dispatch désactivé");
        } else {
            Log.w(TAG, "NFC adapter null dans onPause");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent reçu");
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest tag intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            Log.w(TAG, "handleIntent: intent null");
            return;
        }
        String action = intent.getAction();
        Log.d(TAG, "handleIntent: action = " + action);

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                String uid = toHex(tag.getId());
                Log.d(TAG, "Tag NFC détecté - UID: " + uid);
                notifyQt(uid);
            } else {
                Log.w(TAG, "handleIntent: EXTRA_TAG null");
            }
        } else {
            Log.d(TAG, "handleIntent: action ignorée");
        }
    }

    /**
     * Two uppercase hex digits per byte with no separator, e.g. {0x04, 0xA1} gives "04A1"; a null
     * id gives an empty string.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
