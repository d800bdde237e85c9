package top.fenrivel.qbmusic.events;

/**
 * 添加下载事件
 */

public class DownloadEvent {
}
