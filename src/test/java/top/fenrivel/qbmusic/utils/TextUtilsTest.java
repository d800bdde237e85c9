package top.fenrivel.qbmusic.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextUtilsTest {

    @Test
    public void formatTimeShowsMinutesAndSecondsAndZeroForUnknown() {
        assertEquals("00:00", TextUtils.formatTime(0));
        assertEquals("01:05", TextUtils.formatTime(65_999));
        assertEquals("74:10", TextUtils.formatTime(4_450_000));
        // ExoPlayer's C.TIME_UNSET before a duration is known
        assertEquals("00:00", TextUtils.formatTime(Long.MIN_VALUE + 1));
    }

    @Test
    public void formatNumberUsesWanAndYiFromTheirThresholds() {
        assertEquals("9999", TextUtils.formatNumber(9999));
        assertEquals("1.0万", TextUtils.formatNumber(10000));
        assertEquals("123.5万", TextUtils.formatNumber(1234567));
        assertEquals("4.6亿", TextUtils.formatNumber(456789012));
    }
}
