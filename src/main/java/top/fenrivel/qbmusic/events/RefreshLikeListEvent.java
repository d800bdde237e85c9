/*
 * Signal-only event: nothing in this class assigns message, so getMessage returns null.
 */
package top.fenrivel.qbmusic.events;

/**
 * 刷新喜欢的列表事件
 */
public class RefreshLikeListEvent {
    private String message;

    public String getMessage() {
        return message;
    }
}
