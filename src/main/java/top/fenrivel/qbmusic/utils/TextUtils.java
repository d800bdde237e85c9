/*
 * Formats playback times and play counts for display and turns LRC lyric text into a list of
 * LrcLine objects ordered by start time. All formatting uses Locale.ROOT, so the decimal mark
 * stays a dot whatever the device locale.
 */
package top.fenrivel.qbmusic.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import top.fenrivel.qbmusic.entity.LrcLine;

/**
 * 文本格式化：播放时间、播放数、LRC 歌词
 */
public class TextUtils {
    // [mm:ss] [mm:ss.x] [mm:ss.xx] [mm:ss.xxx]，分钟可多于两位
    private static final Pattern LRC_TIME = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?]");

    /**
     * 毫秒转 mm:ss，未知或负数时长显示 00:00
     */
    public static String formatTime(long ms) {
        if (ms < 0) ms = 0;
        long seconds = ms / 1000;
        // Truncates to whole seconds and never splits out hours, e.g. 3725999 ms gives 3725 s,
        // shown as "62:05".
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 播放数：一万以下原样，一万起 x.x万，一亿起 x.x亿
     */
    public static String formatNumber(int number) {
        // Largest unit first, so 150000000 reads 1.5亿 instead of 15000.0万; %.1f rounds, so 123456
        // gives 12.3万 and 99999 gives 10.0万; negatives fall through unchanged.
        if (number >= 100000000) {
            return String.format(Locale.ROOT, "%.1f亿", number / 100000000.0);
        }
        if (number >= 10000) {
            return String.format(Locale.ROOT, "%.1f万", number / 10000.0);
        }
        return String.valueOf(number);
    }

    /**
     * 解析 LRC 文本，一行可带多个时间标签，没有时间的标签行（如 [ar:歌手]）跳过；按开始时间排序
     */
    public static List<LrcLine> parseLrcLine(String lrc) {
        List<LrcLine> lines = new ArrayList<>();
        // Null gives an empty list instead of an exception.
        if (lrc == null) return lines;
        // Splits on CRLF, LF or a lone CR, so each source line becomes one row.
        for (String row : lrc.split("\\r?\\n|\\r")) {
            Matcher matcher = LRC_TIME.matcher(row);
            List<Long> times = new ArrayList<>();
            int end = 0;
            // Only tags packed at the very start count: each must begin where the last one ended,
            // so [00:12][01:30]text yields two times, while a tag later in the text stops the loop
            // and stays in the lyric, and a row with a leading space yields no time.
            while (matcher.find() && matcher.start() == end) {
                long minutes = Long.parseLong(matcher.group(1));
                long seconds = Long.parseLong(matcher.group(2));
                String fraction = matcher.group(3);
                long millis = 0;
                if (fraction != null) {
                    // .5 -> 500ms, .05 -> 50ms, .005 -> 5ms
                    millis = Long.parseLong((fraction + "00").substring(0, 3));
                }
                // e.g. [01:02.5] gives 60000 + 2000 + 500 = 62500 ms; seconds up to 99 are
                // accepted and simply added.
                times.add(minutes * 60000 + seconds * 1000 + millis);
                end = matcher.end();
            }
            // Text after the last leading tag; a row with only a time still gives an entry with an
            // empty lyric.
            String lyric = row.substring(end).trim();
            // One LrcLine per time, all sharing this text; rows with no time, such as metadata
            // tags, add nothing.
            for (Long time : times) {
                lines.add(new LrcLine(time, lyric));
            }
        }
        // List.sort is stable, so lines with equal times keep their order from the file.
        lines.sort((a, b) -> Long.compare(a.getStartTime(), b.getStartTime()));
        return lines;
    }
}
