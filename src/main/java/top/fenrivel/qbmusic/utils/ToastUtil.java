/*
 * Routes every toast through one Handler bound to the main looper, so callers on any thread can
 * show messages. The one-argument forms use the application context from MyApplication.
 */
package top.fenrivel.qbmusic.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import top.fenrivel.qbmusic.MyApplication;

/**
 * 提示工具，任何线程都可调用，提示在主线程显示
 */
public class ToastUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(String msg) {
        show(MyApplication.getContext(), msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(String msg) {
        show(MyApplication.getContext(), msg, Toast.LENGTH_LONG);
    }

    public static void show(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    private static void show(Context context, String msg, int duration) {
        // A null context drops the message without error.
        if (context == null) return;
        // Posting defers the toast even when called on the main thread, so it appears only after
        // the current callback returns.
        mainHandler.post(() -> Toast.makeText(context, msg, duration).show());
    }
}
