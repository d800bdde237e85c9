package top.fenrivel.qbmusic.events;

/**
 * 刷新下载列表事件
 */
public class RefreshDownloadEvent {
}
