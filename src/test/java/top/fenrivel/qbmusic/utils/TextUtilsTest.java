/*
 * Checks TextUtils' formatters: mm:ss from milliseconds, play counts shortened with 万 and 亿, and
 * LRC text parsed into time-sorted lines.
 */
package top.fenrivel.qbmusic.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

import top.fenrivel.qbmusic.entity.LrcLine;

public class TextUtilsTest {

    @Test
    public void formatTimeShowsMinutesAndSecondsAndZeroForUnknown() {
        assertEquals("00:00", TextUtils.formatTime(0));
        // 65999 ms truncates to 65 s, which reads 01:05; minutes are not capped at 59, so 4450000
        // ms reads 74:10.
        assertEquals("01:05", TextUtils.formatTime(65_999));
        assertEquals("74:10", TextUtils.formatTime(4_450_000));
        // ExoPlayer's C.TIME_UNSET before a duration is known
        assertEquals("00:00", TextUtils.formatTime(Long.MIN_VALUE + 1));
    }

    @Test
    public void formatNumberUsesWanAndYiFromTheirThresholds() {
        assertEquals("9999", TextUtils.formatNumber(9999));
        assertEquals("1.0万", TextUtils.formatNumber(10000));
        // 1234567 / 10000 = 123.4567, which rounds to 123.5万; 456789012 / 100000000 is about 4.57,
        // which shows as 4.6亿.
        assertEquals("123.5万", TextUtils.formatNumber(1234567));
        assertEquals("4.6亿", TextUtils.formatNumber(456789012));
    }

    @Test
    public void parseLrcLineSplitsTimeTagsSkipsMetadataAndSortsByTime() {
        // The ti and ar tags give no lines, CRLF and blank lines are tolerated, lyrics are
        // trimmed, and a line with two time tags gives one entry per tag.
        List<LrcLine> lines = TextUtils.parseLrcLine("[ti:晴天]\r\n[ar:周杰伦]\n[00:10.5][01:02.003]副歌\n"
                + "[00:01.20] 故事的小黄花 \n\n[00:05]从出生那年\n");
        assertEquals(4, lines.size());
        // The fraction is read by its digits: .20 is 200 ms (1200 in all), .5 is 500 ms (10500)
        // and .003 is 3 ms (62003).
        assertEquals(1200, lines.get(0).getStartTime());
        assertEquals("故事的小黄花", lines.get(0).getLyric());
        assertEquals(5000, lines.get(1).getStartTime());
        assertEquals(10500, lines.get(2).getStartTime());
        assertEquals("副歌", lines.get(2).getLyric());
        assertEquals(62003, lines.get(3).getStartTime());
        assertEquals("副歌", lines.get(3).getLyric());
        // Null input gives an empty list.
        assertEquals(0, TextUtils.parseLrcLine(null).size());
    }
}
