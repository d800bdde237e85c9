/*
 * Holds the action string shared by the sender and the receiver of the play-music broadcast.
 */
package top.fenrivel.qbmusic.consts;

public class SysConst {
    /**
     * 音乐数据播放广播Action字段
     */
    public static final String music_play_broadcast_action_key = "qb_music_play_broadcast_action";
}
