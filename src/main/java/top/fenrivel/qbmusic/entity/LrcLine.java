/*
 * One timed lyric line as built by TextUtils.parseLrcLine: the offset in milliseconds from the
 * start of the track at which the line shows, and its text.
 */
package top.fenrivel.qbmusic.entity;

/**
 * 一行歌词：开始时间（毫秒）和歌词文本
 */
public class LrcLine {
    private long startTime;
    private String lyric;

    /**
     * The no-argument form leaves startTime at 0 and lyric null.
     */
    public LrcLine() {
    }

    public LrcLine(long startTime, String lyric) {
        this.startTime = startTime;
        this.lyric = lyric;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getLyric() {
        return lyric;
    }

    public void setLyric(String lyric) {
        this.lyric = lyric;
    }
}
