/*
 * Stand-in for the phone's audio output under Robolectric, whose AudioTrack takes any amount of
 * audio at once and reports it all played: this one holds a quarter second of audio and plays it
 * at its sample rate on the (Robolectric) clock, so a song lasts as long as it is. AppHost's
 * users register it with @Config(shadows = SpeakerAudioTrack.class).
 */
package top.fenrivel.qbmusic.stub;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

@Implements(AudioTrack.class)
public class SpeakerAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long writtenFrames;
    private long playedFrames;
    private long playingSince = -1;

    private long played() {
        long frames = playedFrames;
        if (playingSince >= 0) frames += (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000;
        return Math.min(frames, writtenFrames);
    }

    private synchronized int accept(int sizeInBytes) {
        // a track that ran dry waits for new audio
        playedFrames = played();
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
        int encoding = track.getAudioFormat();
        int frameSize = track.getChannelCount() * (encoding == AudioFormat.ENCODING_PCM_8BIT ? 1
                : encoding == AudioFormat.ENCODING_PCM_16BIT ? 2 : 4);
        long free = track.getSampleRate() / 4 - (writtenFrames - playedFrames);
        int frames = (int) Math.max(0, Math.min(free, sizeInBytes / frameSize));
        writtenFrames += frames;
        return frames * frameSize;
    }

    @Override
    @Implementation
    protected synchronized int getPlaybackHeadPosition() {
        return (int) played();
    }

    @Implementation
    protected synchronized void native_start() {
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected synchronized void native_pause() {
        playedFrames = played();
        playingSince = -1;
    }

    @Implementation
    protected synchronized void native_flush() {
        writtenFrames = 0;
        playedFrames = 0;
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        int accepted = accept(sizeInBytes);
        return accepted == 0 ? 0 : super.native_write_byte(audioData, offsetInBytes, accepted, format, isBlocking);
    }

    @Override
    @Implementation
    protected int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean blocking) {
        int accepted = accept(sizeInBytes);
        return accepted == 0 ? 0 : super.native_write_native_bytes(audioData, positionInBytes, accepted, format, blocking);
    }
}
