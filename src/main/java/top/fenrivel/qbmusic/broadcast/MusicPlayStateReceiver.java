/*
 * Relays playback-state broadcasts to one optional listener and passes the action, context and
 * intent through untouched. The constants define action strings for the init, play, pause, end,
 * ready, buffering and progress states. The receiver does not check that an incoming action is one
 * of them, so filtering depends on how the receiver is registered.
 */
package top.fenrivel.qbmusic.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 音乐播放状态广播
 */
public class MusicPlayStateReceiver extends BroadcastReceiver {
    // 初始化
    public static final String INIT_ACTION = "MusicPlayStateReceiver.init";
    // 播放
    public static final String PLAY_ACTION = "MusicPlayStateReceiver.play";
    // 暂停
    public static final String PAUSE_ACTION = "MusicPlayStateReceiver.pause";
    // 播放结束
    public static final String END_ACTION = "MusicPlayStateReceiver.end";
    /**
     * The ready, buffering and progress actions use the same class-name prefix as the states
     * above.
     */
    public static final String READY_ACTION = "MusicPlayStateReceiver.ready";
    public static final String BUFFERING_ACTION = "MusicPlayStateReceiver.buffering";
    public static final String PROGRESS_ACTION = "MusicPlayStateReceiver.progress";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (receiveListener != null) {
            receiveListener.receive(action, context, intent);
        }
    }

    private ReceiveListener receiveListener;

    public void setReceiveListener(ReceiveListener receiveListener) {
        this.receiveListener = receiveListener;
    }

    public interface ReceiveListener {
        void receive(String action, Context context, Intent intent);
    }
}
