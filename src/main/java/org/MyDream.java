/*
 * A screensaver service that launches CustomQtActivity as soon as dreaming starts, then ends
 * itself half a second later, so the device leaves the screensaver into that activity.
 * onAttachedToWindow only sets the dream's display options, onDreamingStarted makes the launch,
 * and the stop callbacks only log.
 */
package org;

import android.content.Intent;
import android.os.Handler;
import android.service.dreams.DreamService;
import android.util.Log;

public class MyDream extends DreamService {

    private static final String TAG = "MyDream";

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(TAG, "onAttachedToWindow");

        // Configurer le Dream : non interactif, plein écran, luminosité
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(true);

        Log.i(TAG, "Dream configured, waiting for onDreamingStarted");
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        Log.i(TAG, "onDreamingStarted - Launching main activity");

        try {
            // NEW_TASK is required to start an activity from a service context; CLEAR_TOP with
            // SINGLE_TOP delivers the intent to a running instance at the top of its task instead
            // of creating another.
            Intent intent = new Intent(this, CustomQtActivity.class);
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            startActivity(intent);
            Log.i(TAG, "Activity launched successfully");

            // Fermer le Dream après 500ms
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    wakeUp();
                    finish();
                    Log.i(TAG, "Dream finished");
                }
            }, 500);

        } catch (Exception e) {
            Log.e(TAG, "Error launching activity: " + e.getMessage());
            // When the launch fails the dream ends at once instead of after the delay.
            wakeUp();
            finish();
        }
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        Log.i(TAG, "onDreamingStopped");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i(TAG, "onDetachedFromWindow");
    }
}
