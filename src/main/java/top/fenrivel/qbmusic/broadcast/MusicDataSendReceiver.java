/*
 * Receives the play-music broadcast, decodes a song from its JSON data extra and hands it to one
 * optional listener together with a data type and a list position. A broadcast is ignored if its
 * action is different, if no listener is set, or if the data extra is null or blank.
 */
package top.fenrivel.qbmusic.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import top.fenrivel.qbmusic.consts.SysConst;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.utils.JsonUtils;

public class MusicDataSendReceiver extends BroadcastReceiver {
    private OnPlayMusicListener onPlayMusicListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // 重要逻辑: 通过  Intent  Action 获取广播消息
        String action = intent.getAction();
        // The comparison ignores case, and a null action does not match.
        if (SysConst.music_play_broadcast_action_key.equalsIgnoreCase(action)) {
            System.out.println("收到音乐数据播放广播 action =>" + action);
            // Missing extras default to position 0 and data type 1.
            int position = intent.getIntExtra("position", 0);
            int dataType = intent.getIntExtra("dataType", 1);
            if (onPlayMusicListener != null) {
                String data = intent.getStringExtra("data");
                if (data != null && !data.trim().isEmpty()) {
                    // Decoding happens only after the listener and data checks, so ignored
                    // broadcasts are never parsed.
                    SongListItem songListItem = JsonUtils.jsonToObj(data, SongListItem.class);
                    onPlayMusicListener.onPlayMusic(songListItem, dataType, position);
                }
            }
        }
    }

    public void setOnPlayMusicListener(OnPlayMusicListener onPlayMusicListener) {
        this.onPlayMusicListener = onPlayMusicListener;
    }

    public interface OnPlayMusicListener {
        void onPlayMusic(SongListItem songListItem, int dataType, int position);
    }
}
