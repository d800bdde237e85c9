/*
 * Defines integer download-state codes 0 to 5 and a static map from each code to its Chinese
 * display label, read through formatText.
 */
package top.fenrivel.qbmusic.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载状态枚举
 */

public class DownloadState {
    public static final int WAIT = 0, DOWNLOADING = 1, COMPLETE = 2, CANCEL = 3, FAIL = 4, PAUSE = 5;

    public static final Map<Integer, String> maps = new HashMap<>();

    static {
        maps.put(WAIT, "等待下载");
        maps.put(DOWNLOADING, "下载中");
        maps.put(COMPLETE, "下载完成");
        maps.put(CANCEL, "下载取消");
        maps.put(FAIL, "下载失败");
        maps.put(PAUSE, "下载暂停");
    }

    /**
     * Returns null for any code outside 0 to 5, since the map has no entry for it.
     */
    public static String formatText(int state) {
        return maps.get(state);
    }

}
