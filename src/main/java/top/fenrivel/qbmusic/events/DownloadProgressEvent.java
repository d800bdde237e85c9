/*
 * Immutable pair of a download's cid and its progress percent, posted on the event bus; the
 * download screen shows progress 37 for cid 9005 as "37%" on that row.
 */
package top.fenrivel.qbmusic.events;

/**
 * 下载进度事件
 */
public class DownloadProgressEvent {
    private Integer cid;
    private Integer progress;

    public DownloadProgressEvent(Integer cid, Integer progress) {
        this.cid = cid;
        this.progress = progress;
    }

    public Integer getCid() {
        return cid;
    }

    public Integer getProgress() {
        return progress;
    }
}
