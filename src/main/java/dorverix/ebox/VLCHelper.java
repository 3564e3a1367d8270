/*
 * Builds a LibVLC instance from a fixed list of command-line options covering MediaCodec decoding,
 * GLES2 video output, OpenSL ES audio, caching, looping and verbose logging. Both factory methods
 * report failure by returning null, not by throwing. createPlayer first obtains a LibVLC this way,
 * then constructs a VLCMediaPlayer from the context and 0, and releases the LibVLC if that
 * construction throws.
 */
package dorverix.ebox;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;

/**
 * VLC 辅助工具类
 * 
 * 用于创建和配置 LibVLC 和 VLCMediaPlayer
 */
public class VLCHelper {
    private static final String TAG = "VLCHelper";
    
    /**
     * 创建 LibVLC 实例
     * 
     * @param context Context
     * @return LibVLC 实例,失败时返回 null
     */
    public static LibVLC createLibVLC(Context context) {
        Log.d(TAG, "=== Creating LibVLC ===");
        
        // A null context returns null before any options are built.
        if (context == null) {
            Log.e(TAG, "❌ Context is null!");
            return null;
        }
        
        try {
            // VLC 选项
            ArrayList<String> args = new ArrayList<>();
            
            // 硬件加速
            args.add("--avcodec-hw=mediacodec_ndk");
            args.add("--codec=mediacodec_ndk");
            args.add("--mediacodec-dr");
            args.add("--mediacodec-audio");
            
            // 视频输出
            args.add("--vout=gles2"); 
            
            // 音频输出
            args.add("--aout=opensles");
            
            // 缓存设置
            args.add("--file-caching=300");      // 本地文件缓存 300ms
            args.add("--network-caching=1000");  // 网络流缓存 1s
            
            // 通用设置
            args.add("--no-osd");                 // 隐藏 OSD
            args.add("--no-video-title-show");    // 不显示标题
            args.add("--no-snapshot-preview");    // 不显示快照预览
            
            // 循环播放
            args.add("--loop");                    
            args.add("--repeat");
            
            // 日志级别
            args.add("-vv");
            
            // With the options above this logs 14 items, followed by each option on its own line.
            Log.d(TAG, "→ Options: " + args.size() + " items");
            for (String arg : args) {
                Log.d(TAG, "  - " + arg);
            }
            
            // Any exception from the LibVLC constructor is caught below and turned into a null
            // result.
            LibVLC libVLC = new LibVLC(context, args);
            
            Log.d(TAG, "✅ LibVLC created successfully");
            Log.d(TAG, "→ Version: " + LibVLC.version());
            
            return libVLC;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Error creating LibVLC: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 创建 VLCMediaPlayer 实例
     * 
     * @param context Context
     * @return VLCMediaPlayer 实例,失败时返回 null
     */
    public static VLCMediaPlayer createPlayer(Context context) {
        Log.d(TAG, "=== Creating Player ===");
        
        // 创建 LibVLC
        LibVLC libVLC = createLibVLC(context);
        // Stops at once if createLibVLC returned null, so no player is attempted.
        if (libVLC == null) {
            Log.e(TAG, "❌ Cannot create LibVLC");
            return null;
        }
        
        try {
            // 创建 Player
            VLCMediaPlayer player = new VLCMediaPlayer(context, 0);
            
            Log.d(TAG, "✅ Player created");
            return player;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Error creating player: " + e.getMessage());
            e.printStackTrace();
            
            // 清理
            try {
                // An error while releasing is swallowed, so the caller still receives null.
                libVLC.release();
            } catch (Exception ex) {
                // 忽略
            }
            
            return null;
        }
    }
}
