/*
 * Receives notification control broadcasts and passes each one's action, context and intent to one
 * optional listener without filtering them. The string constants name the pause, play, seek,
 * previous and next commands that go on these intents. Deciding what each action means is left to
 * the listener.
 */
package top.fenrivel.qbmusic.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 音乐播放控制广播
 */
public class MusicControlReceiver extends BroadcastReceiver {
    // 暂停
    public static final String INTENT_PAUSE_ACTION = "intentPause";
    // 播放
    public static final String INTENT_PLAY_ACTION = "intentPlay";
    // 播放进度
    public static final String INTENT_SEEK_TO_ACTION = "intentSeekTo";
    // 上一首
    public static final String INTENT_PREV_ACTION = "intentPrev";
    // 下一首
    public static final String INTENT_NEXT_ACTION = "intentNext";

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("通知栏点击事件：" + intent.getAction());
        String action = intent.getAction();
        // Without a listener, the broadcast is only logged and then dropped.
        if (receiveListener != null) {
            receiveListener.receive(action,context,intent);
        }
    }

    private ReceiveListener receiveListener;

    public void setReceiveListener(ReceiveListener receiveListener) {
        this.receiveListener = receiveListener;
    }

    public interface ReceiveListener {
        void receive(String action,Context context, Intent intent);
    }
}
