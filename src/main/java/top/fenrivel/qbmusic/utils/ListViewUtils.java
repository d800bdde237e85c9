/*
 * Tests whether a RecyclerView can scroll no further down; a null view counts as not at the
 * bottom.
 */
package top.fenrivel.qbmusic.utils;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表工具
 */
public class ListViewUtils {

    /**
     * 列表是否已滑到底部（不能再向下滚动）
     */
    public static boolean isSlideToBottom(RecyclerView recyclerView) {
        // A list too short to scroll also reports true here.
        return recyclerView != null && !recyclerView.canScrollVertically(1);
    }
}
