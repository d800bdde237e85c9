/*
 * Defines four integer play-mode codes with two static maps, one from each code to a Chinese label
 * and one to a drawable resource id, plus a step that cycles through the modes.
 */
package top.fenrivel.qbmusic.enums;

import java.util.HashMap;
import java.util.Map;

import top.fenrivel.qbmusic.R;

/**
 * 播放器播放模式枚举
 */

public class PlayerPlayMode {
    public static final int ORDER = 0, LIST_LOOP = 1, RANDOM = 2, SINGLE_CYCLE = 3;

    public static final Map<Integer, String> maps = new HashMap<>();
    public static final Map<Integer, Integer> mapsImgId = new HashMap<>();

    static {
        maps.put(ORDER, "顺序播放");
        maps.put(LIST_LOOP, "列表循环");
        maps.put(RANDOM, "随机播放");
        maps.put(SINGLE_CYCLE, "单曲循环");

        mapsImgId.put(ORDER, R.drawable.ic_icon_play_mode_order);
        mapsImgId.put(LIST_LOOP, R.drawable.ic_icon_play_mode_list_loop);
        mapsImgId.put(RANDOM, R.drawable.ic_icon_play_mode_random);
        mapsImgId.put(SINGLE_CYCLE, R.drawable.ic_icon_play_mode_single_cycle);
    }

    public static String formatText(int state) {
        return maps.get(state);
    }
    /**
     * The result is a boxed Integer that is null for an unknown code, so unboxing it directly
     * would throw NullPointerException.
     */
    public static Integer getImgId(int state) {
        return mapsImgId.get(state);
    }

    /**
     * Steps 0→1→2→3, then wraps to ORDER; any out-of-range code also resets, so nextMode(3) and
     * nextMode(7) both return 0.
     */
    public static int nextMode(int mode) {
        if (mode < 0 || mode >= SINGLE_CYCLE) return ORDER;
        return mode + 1;

    }
}
