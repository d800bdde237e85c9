/*
 * Handles media-button broadcasts by reading the attached key event and logging which playback
 * command was pressed. It looks only at ACTION_MEDIA_BUTTON intents that carry a key-down event.
 * The play, play-pause, pause, next and previous branches print a message and do nothing else. Any
 * other key goes to an empty default branch.
 */
package top.fenrivel.qbmusic.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class SystemMediaControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 获取广播的 Action
        String action = intent.getAction();
        System.out.println("下一首上一首切换广播 SystemMediaControlReceiver action:" + action);
        // 判断广播类型
        if (action != null && action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // 只处理按键按下的事件，避免重复处理按键按下和抬起事件
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyEvent.getKeyCode()) {
                    // Play and play-pause share one branch, so both print the same message.
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // 处理播放/暂停按钮的操作
                        System.out.println("播放");
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        // 处理暂停按钮的操作
                        System.out.println("暂停");
                        break;

                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        // 获取下一首按钮操作
                        System.out.println("处理下一首的操作");
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        // 获取上一首按钮操作
                        System.out.println("处理上一首的操作");
                        break;

                    default:
                        // 对于其他按键事件，不做处理
                        break;
                }
            }
        }
    }
}
