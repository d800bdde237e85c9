/*
 * Signal-only event: nothing in this class assigns message, so getMessage returns null.
 */
package top.fenrivel.qbmusic.events;

/**
 * 刷新是否已收藏事件
 */
public class RefreshIsLikeEvent {
    private String message;

    public String getMessage() {
        return message;
    }
}
