/*
 * Creates a full-screen FrameLayout on the activity's UI thread, attaches it to the activity's
 * content root, and then passes it and the stored native pointer to nativeOnContainerReady.
 * Callers on any thread can then move, resize, show, hide or restack the container, and each of
 * those calls posts its work to the UI thread of the activity that owns the view. Creation is
 * posted too, so mContainer stays null until that runnable has run, and in that window the
 * mutators log a warning and return. release detaches the view and clears both the container
 * reference and the pointer.
 */
package dorverix.ebox;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * VLC Container Helper
 * 
 * Features:
 * 1. Dynamic container creation - No XML dependency
 * 2. Visibility control - Independent of opacity 
 * 3. Master container stability - Delegates control to C++
 * 
 */
public class VLCContainerHelper {
    private static final String TAG = "VLCContainerHelper";
    /**
     * Written on the UI thread by createContainer and read by every mutator; it is null before
     * creation runs, after creation fails, and after release.
     */
    private FrameLayout mContainer;
    /**
     * Native address that is handed back unchanged to nativeOnContainerReady; release sets it to
     * 0.
     */
    private long mCppPointer;
    
    public VLCContainerHelper(Context context, long cppPointer) {
        Log.d(TAG, "=== Create VLCContainerHelper ===");
        Log.d(TAG, "→ C++ pointer: 0x" + Long.toHexString(cppPointer));
        
        this.mCppPointer = cppPointer;
        
        // An Activity is needed for runOnUiThread and findViewById, so any other Context throws
        // here before any work is scheduled.
        if (!(context instanceof Activity)) {
            Log.e(TAG, "❌ Context must be Activity");
            throw new IllegalArgumentException("Context must be an Activity");
        }
        
        final Activity activity = (Activity) context;
        
        // The constructor can return before the container exists. On the UI thread runOnUiThread
        // runs the code at once; on any other thread it queues it.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                createContainer(activity);
            }
        });
    }
    
    private void createContainer(Activity activity) {
        Log.d(TAG, "→ Creating VLC container...");
        
        try {
            
            // The field is set before the content-view check, so if that check fails, getContainer
            // returns a detached layout and the native callback never fires.
            mContainer = new FrameLayout(activity);
            
            mContainer.setBackgroundColor(0x000000AA);
            mContainer.setClipChildren(true);
            mContainer.setClipToPadding(true);
            
            Log.d(TAG, "✅ Container created");
            
            final ViewGroup contentView = activity.findViewById(android.R.id.content);
            if (contentView == null) {
                Log.e(TAG, "❌ Cannot get content view");
                return;
            }
            
            // The container starts out filling the parent; updateGeometry later replaces this with
            // pixel sizes and margins.
            FrameLayout.LayoutParams params = 
                new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                );
            contentView.addView(mContainer, params);
            
            Log.d(TAG, "✅ Container added to view hierarchy");
            
            Log.d(TAG, "→ Calling C++ callback...");
            // Native code is notified only after the view is in the hierarchy.
            nativeOnContainerReady(mCppPointer, mContainer);
            Log.d(TAG, "✅ C++ callback called");
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Error creating container: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public ViewGroup getContainer() {
        return mContainer;
    }
    
    public void updateGeometry(final int x, final int y, final int width, final int height) {
        // 使用 mContainer 的 Context
        if (mContainer == null) {
            Log.w(TAG, "⚠️  Container is null, cannot update geometry");
            return;
        }
        
        // The view's context is the Activity given to createContainer, so this guard only protects
        // the cast below.
        if (!(mContainer.getContext() instanceof Activity)) {
            return;
        }
        
        ((Activity) mContainer.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Log.d(TAG, "📐 Updating geometry: pos(" + x + "," + y + ") size(" + width + "x" + height + ")");
                    
                    // The container was added with FrameLayout.LayoutParams, so the cast matches
                    // them; any ClassCastException falls to the catch below.
                    FrameLayout.LayoutParams params = 
                        (FrameLayout.LayoutParams) mContainer.getLayoutParams();
                    
                    if (params == null) {
                        params = new FrameLayout.LayoutParams(width, height);
                    } else {
                        params.width = width;
                        params.height = height;
                    }
                    
                    // The margins place the top-left corner relative to the parent. For example,
                    // x=100, y=50, width=640, height=360 gives a 640x360 box whose left edge is
                    // 100px in and whose top edge is 50px down.
                    params.leftMargin = x;
                    params.topMargin = y;
                    
                    mContainer.setLayoutParams(params);
                    mContainer.requestLayout();
                    
                    Log.d(TAG, "✅ Geometry updated");
                    
                } catch (Exception e) {
                    Log.e(TAG, "❌ Error updating geometry: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }
    
    public void setVisible(final boolean visible) {
        if (mContainer == null) {
            Log.w(TAG, "⚠️ Container is null, cannot update visibility");
            return;
        }
        
        if (!(mContainer.getContext() instanceof Activity)) {
            return;
        }
        
        ((Activity) mContainer.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Log.d(TAG, "👁️ Setting visibility: " + visible);
                    
                    if (visible) {
                        mContainer.setVisibility(View.VISIBLE);
                    } else {
                        mContainer.setVisibility(View.INVISIBLE);  // INVISIBLE 不释放 Surface
                    }
                    
                    Log.d(TAG, "✅ Visibility updated");
                    
                } catch (Exception e) {
                    Log.e(TAG, "❌ Error updating visibility: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }
    
    public void setZOrder(final float z) {
        if (mContainer == null) {
            Log.w(TAG, "⚠️ Container is null, cannot update Z order");
            return;
        }
        
        if (!(mContainer.getContext() instanceof Activity)) {
            return;
        }
        
        ((Activity) mContainer.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Log.d(TAG, "📐 Setting Z order: " + z);
                    // Among sibling views, the one with the higher Z is drawn on top.
                    mContainer.setZ(z);
                    Log.d(TAG, "✅ Z order updated");
                } catch (Exception e) {
                    Log.e(TAG, "❌ Error updating Z order: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }
    
    @Deprecated
    public void updateOpacity(final float opacity) {
        if (mContainer == null) {
            Log.w(TAG, "⚠️  Container is null, cannot update opacity");
            return;
        }
        
        if (!(mContainer.getContext() instanceof Activity)) {
            return;
        }
        
        ((Activity) mContainer.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Log.w(TAG, "⚠️ updateOpacity() is deprecated - SurfaceView doesn't support alpha");
                    Log.w(TAG, "   Use setVisible(boolean) instead");
                    
                    // Opacity acts only as an on/off switch and no partial alpha is applied: 0.005
                    // hides the view, while 0.5 or 1.0 shows it.
                    if (opacity <= 0.01f) {
                        mContainer.setVisibility(View.GONE);  // GONE 会释放 Surface
                    } else {
                        mContainer.setVisibility(View.VISIBLE);
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "❌ Error updating opacity: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Unlike the other mutators, release runs directly on the calling thread and does not post to
     * the UI thread. Afterwards every mutator returns early because mContainer is null.
     */
    public void release() {
        Log.d(TAG, "=== Release ===");
        
        if (mContainer != null) {
            ViewGroup parent = (ViewGroup) mContainer.getParent();
            if (parent != null) {
                parent.removeView(mContainer);
            }
            mContainer = null;
        }
        
        mCppPointer = 0;
    }
    
    private static native void nativeOnContainerReady(long cppPointer, ViewGroup container);
    private static native void nativeOnVideoSizeChanged(long cppPointer, int width, int height);
}
