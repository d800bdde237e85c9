/*
 * Exercises the now-playing page (pager page 1, LyricFragment) together with MusicPlayerService.
 * It checks what the page and the notification show, lyric loading and caching, play/pause,
 * previous/next and play modes, and liking the playing song. It also covers the queue popup, muted
 * video beside the music, media keys, headphone unplugging, audio focus, and restoring the last
 * queue after a restart. Much of the state is read from the service's static fields playItem,
 * playList, playPosition, playerPlayMode and playUrl. Tests wait with host.runUntil for
 * asynchronous loading. Two tests swap DefHttpClient.client for a copy with an interceptor and
 * restore it in finally, because that static client outlives the test.
 */
package top.fenrivel.qbmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import top.fenrivel.qbmusic.adapter.LrcListAdapter;
import top.fenrivel.qbmusic.broadcast.SystemMediaControlReceiver;
import top.fenrivel.qbmusic.fragment.LyricFragment;
import top.fenrivel.qbmusic.fragment.RelatedFragment;
import top.fenrivel.qbmusic.http.DefHttpClient;
import top.fenrivel.qbmusic.service.MusicPlayerService;
import top.fenrivel.qbmusic.stub.AppHost;

public class NowPlayingTest extends AppTestBase {

    /**
     * Page 1 of the pager is the lyric fragment holding the now-playing controls.
     */
    private LyricFragment lyric() {
        return page(1);
    }

    /**
     * Inflates the RemoteViews of notification id 1001 into a fresh FrameLayout so its buttons can
     * be clicked like ordinary views. Each call builds new views from the notification as it
     * stands at that moment.
     */
    private View notificationView() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1001);
        return notification.contentView.apply(host.app, new FrameLayout(host.app));
    }

    /**
     * True only while the service's current item has this cid and the player is actually playing.
     * A wait on it therefore passes once a switch has finished starting, not when only the item
     * has changed.
     */
    private boolean playingCid(long cid) {
        return MusicPlayerService.playItem != null && Long.valueOf(cid).equals(MusicPlayerService.playItem.getCid())
                && player().isPlaying();
    }

    @Test
    public void afterARotationThePagesOnScreenFollowThePlayer() {
        // The main activity is recreated as on a rotation, and pager is read again from the new
        // instance. Playback started afterwards must update the new fragments, both the lyric page
        // and page 2.
        main = host.recreate(main);
        pager = main.findViewById(R.id.view_pager);
        playFromSearch("晴天", 0);
        host.run(200);
        assertEquals("晴天 - 周杰伦 钢琴版", text(lyric().getView(), R.id.text_music_name));
        assertEquals("晴天 - 周杰伦 钢琴版", text(page(2).getView(), R.id.text_music_name));
    }

    @Test
    public void nowPlayingShowsTheSongAndItsProgressAndTheBarSeeks() {
        playFromSearch("晴天", 0);
        // After 700 ms the duration label reads 00:05 and the bar has moved. The poster loads
        // asynchronously, hence the runUntil.
        host.run(700);
        View page = lyric().getView();
        assertEquals("晴天 - 周杰伦 钢琴版", text(page, R.id.text_music_name));
        assertEquals("00:05", text(page, R.id.text_play_duration));
        SeekBar bar = page.findViewById(R.id.music_player_seekBar);
        assertTrue(bar.getProgress() > 0);
        assertTrue(host.runUntil(() -> page.<android.widget.ImageView>findViewById(R.id.img_poster).getDrawable() != null, 5000));

        // The bar's listener is taken by reflection and driven as a drag. At progress 90 the
        // position label shows 00:04 before release, and after release the player is at 4400 ms or
        // later.
        SeekBar.OnSeekBarChangeListener drag = field(bar, "mOnSeekBarChangeListener");
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 90, true);
        assertEquals("00:04", text(page, R.id.text_play_position));
        drag.onStopTrackingTouch(bar);
        host.run(100);
        assertTrue(player().getCurrentPosition() >= 4400);
    }

    @Test
    public void lyricsAppearFollowThePositionAndAreCached() {
        playFromSearch("晴天", 0);
        RecyclerView lines = lyric().getView().findViewById(R.id.list_view_lrc);
        // The lyric for cid 10001 has six lines. The adapter's private currentLrcIndex reaching 2
        // shows that the highlight follows playback, and a song_lrc row for the cid shows the
        // lyric was stored.
        assertTrue(host.runUntil(() -> lines.getAdapter().getItemCount() == 6, 5000));
        LrcListAdapter adapter = (LrcListAdapter) lines.getAdapter();
        assertTrue(host.runUntil(() -> this.<Integer>field(adapter, "currentLrcIndex") >= 2, 5000));
        assertEquals("故事的小黄花", text(row(lines, 1), R.id.text_lrc));
        SQLiteDatabase db = MyApplication.getInstance().favoriteSongDb.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("select field1 from song_lrc where cid = ?", new String[]{"10001"})) {
            assertTrue(cursor.moveToNext());
        }

        // the next time the lyric API is not asked
        OkHttpClient routed = DefHttpClient.client;
        // Every request through the client now fails. Six lines after next, which lands on cid
        // 10001 again, can therefore only come from the song_lrc cache. finally puts the original
        // client back for later tests.
        DefHttpClient.client = routed.newBuilder().addInterceptor(chain -> {
            throw new IOException("lyric API asked");
        }).build();
        try {
            lyric().getView().findViewById(R.id.bt_next).performClick();
            host.runUntil(() -> playingCid(10001) && lines.getAdapter().getItemCount() == 6, 10000);
            assertEquals(6, lines.getAdapter().getItemCount());
        } finally {
            DefHttpClient.client = routed;
        }
    }

    @Test
    public void lyricsOfASongLeftBeforeTheyArriveDoNotReplaceTheNextSongs() {
        OkHttpClient routed = DefHttpClient.client;
        // The interceptor holds any request whose s query parameter contains 晴天 until the latch
        // opens, so the first song's lyric arrives late. After the switch to cid 10002 and its
        // three lines, the latch is released and 500 ms pass, and the list must still hold three
        // lines. The latch is counted down again in finally so a failed assertion never leaves the
        // request thread blocked.
        CountDownLatch late = new CountDownLatch(1);
        DefHttpClient.client = routed.newBuilder().addInterceptor(chain -> {
            String keywords = chain.request().url().queryParameter("s");
            if (keywords != null && keywords.contains("晴天")) await(late);
            return chain.proceed(chain.request());
        }).build();
        try {
            playFromSearch("周杰伦", 0);
            lyric().getView().findViewById(R.id.bt_next).performClick();
            RecyclerView lines = lyric().getView().findViewById(R.id.list_view_lrc);
            assertTrue(host.runUntil(() -> playingCid(10002) && lines.getAdapter().getItemCount() == 3, 10000));
            late.countDown();
            host.run(500);
            assertEquals(3, lines.getAdapter().getItemCount());
        } finally {
            late.countDown();
            DefHttpClient.client = routed;
        }
    }

    @Test
    public void aSongWithoutLyricsLeavesTheListEmptyWithoutADialog() {
        // The song for this keyword has no lyric. After a second the list is still empty and no
        // dialog is showing.
        playFromSearch("江南", 0);
        host.run(1000);
        RecyclerView lines = lyric().getView().findViewById(R.id.list_view_lrc);
        assertEquals(0, lines.getAdapter().getItemCount());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void playButtonAndNotificationToggleAndPrevNextFollowTheQueue() {
        // Result 0 for this keyword queues two songs, cids 10001 and 10002.
        playFromSearch("周杰伦", 0);
        View page = lyric().getView();
        // The page button and the notification's button both toggle play/pause, and each shows the
        // state with its own drawables; the notification uses the _dark variants.
        page.findViewById(R.id.bt_play).performClick();
        host.run(200);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_icon_play, imageOf(page.findViewById(R.id.bt_play)));
        assertEquals(R.drawable.ic_icon_play_dark, imageOf(notificationView().findViewById(R.id.bt_play)));

        notificationView().findViewById(R.id.bt_play).performClick();
        host.run(200);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_icon_pause, imageOf(page.findViewById(R.id.bt_play)));
        assertEquals(R.drawable.ic_icon_pause_dark, imageOf(notificationView().findViewById(R.id.bt_play)));

        // previous stops at the first entry; next moves on and wraps
        page.findViewById(R.id.bt_prev).performClick();
        host.run(700);
        assertEquals(Integer.valueOf(0), MusicPlayerService.playPosition);
        notificationView().findViewById(R.id.bt_next).performClick();
        assertTrue(host.runUntil(() -> playingCid(10002), 10000));
        page.findViewById(R.id.bt_next).performClick();
        assertTrue(host.runUntil(() -> playingCid(10001), 10000));
        notificationView().findViewById(R.id.bt_prev).performClick();
        host.run(100);
        assertEquals(Integer.valueOf(0), MusicPlayerService.playPosition);

        // Mode 2 is the random mode in the cycle checked below. With two entries, next from 10001
        // is expected to reach 10002.
        MusicPlayerService.playerPlayMode = 2;
        page.findViewById(R.id.bt_next).performClick();
        assertTrue(host.runUntil(() -> playingCid(10002), 10000));
    }

    @Test
    public void playModeCyclesAndTheEndOfASongFollowsIt() {
        playFromSearch("周杰伦", 0);
        View modeButton = lyric().getView().findViewById(R.id.bt_play_mode);
        String[] names = {"列表循环", "随机播放", "单曲循环", "顺序播放"};
        int[] icons = {R.drawable.ic_icon_play_mode_list_loop, R.drawable.ic_icon_play_mode_random,
                R.drawable.ic_icon_play_mode_single_cycle, R.drawable.ic_icon_play_mode_order};
        // Starting from mode 0, each click moves to (i + 1) % 4 and toasts that mode's name: 1
        // list loop, 2 random, 3 single cycle, and back to 0 in order. For example, the third
        // click (i = 2) toasts 单曲循环 and stores 3 both in the MyMusicCurrentPlayData preferences
        // and in the service's static field.
        for (int i = 0; i < 4; i++) {
            modeButton.performClick();
            host.run(50);
            assertEquals(names[i], toast());
            assertEquals(icons[i], imageOf(modeButton));
            int mode = (i + 1) % 4;
            assertEquals(mode, main.getSharedPreferences("MyMusicCurrentPlayData", 0).getInt("playerPlayMode", -1));
            assertEquals(mode, MusicPlayerService.playerPlayMode);
        }

        // in order: the first song ends into the second, the last one ends the queue
        assertTrue(host.runUntil(() -> playingCid(10002), 15000));
        // The 1000 ms run after STATE_ENDED gives any advance time to happen, so a playItem still
        // at 10002 shows that nothing followed.
        assertTrue(host.runUntil(() -> player().getPlaybackState() == Player.STATE_ENDED, 15000));
        host.run(1000);
        assertEquals(Long.valueOf(10002), MusicPlayerService.playItem.getCid());
        // list loop: the last song ends into the first
        modeButton.performClick();
        // Pressing play on the ended queue, now in list loop, starts over from cid 10001.
        lyric().getView().findViewById(R.id.bt_play).performClick();
        assertTrue(host.runUntil(() -> playingCid(10001), 15000));
        // single cycle: the song starts again
        modeButton.performClick();
        // Two more clicks go through random to single cycle (mode 3). The position passing 2000 ms
        // and then falling below 1000 ms on the same cid shows the song restarted.
        modeButton.performClick();
        assertTrue(host.runUntil(() -> player().getCurrentPosition() > 2000, 15000));
        assertTrue(host.runUntil(() -> player().getCurrentPosition() < 1000 && playingCid(10001), 15000));
    }

    @Test
    public void heartLikesThePlayingSongAndUnlikesAfterAsking() {
        // The heart likes at once and the liked list on page 0 gains the row. Unliking opens a
        // dialog, and nothing changes until its positive button is pressed.
        playFromSearch("晴天", 0);
        View heart = lyric().getView().findViewById(R.id.bt_like);
        RelatedFragment related = page(0);
        RecyclerView liked = related.getView().findViewById(R.id.list_view);
        heart.performClick();
        host.run(100);
        assertEquals(R.drawable.ic_icon_like, imageOf(heart));
        assertEquals(1, liked.getAdapter().getItemCount());

        heart.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, liked.getAdapter().getItemCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertEquals(R.drawable.ic_icon_dislike, imageOf(heart));
        assertEquals(0, liked.getAdapter().getItemCount());
    }

    @Test
    public void playListPopupMarksThePlayingEntryAndPlaysATappedOne() {
        playFromSearch("周杰伦", 0);
        // The popup shows the queue size, 2. The playing entry's title is green (#2ecc71) and the
        // other is black, and tapping an entry closes the popup and plays that entry.
        lyric().getView().findViewById(R.id.bt_list).performClick();
        host.run(100);
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals("2", text(content, R.id.text_list_size));
        RecyclerView queue = content.findViewById(R.id.list_view);
        assertEquals(Color.parseColor("#2ecc71"), ((TextView) row(queue, 0).findViewById(R.id.text_music_name)).getCurrentTextColor());
        assertEquals(Color.parseColor("#000000"), ((TextView) row(queue, 1).findViewById(R.id.text_music_name)).getCurrentTextColor());

        row(queue, 1).performClick();
        assertFalse(popup.isShowing());
        assertTrue(host.runUntil(() -> playingCid(10002), 10000));
    }

    @Test
    public void videoPlaysMutedBesideTheMusicAndClosesBackToThePoster() {
        // Before anything plays there is no play URL, so the video button only toasts.
        View page = lyric().getView();
        page.findViewById(R.id.bt_play_video).performClick();
        host.run(50);
        assertEquals("这首歌没有播放地址哦", toast());

        playFromSearch("晴天", 0);
        page.findViewById(R.id.bt_play_video).performClick();
        // The fragment's private video_player plays the playUrl's video stream at volume 0 while
        // the audio continues. After 500 ms its position must be within 600 ms of the music
        // player's.
        ExoPlayer video = field(lyric(), "video_player");
        assertEquals(View.VISIBLE, page.findViewById(R.id.video_player_view).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.img_poster).getVisibility());
        assertEquals(MusicPlayerService.playUrl.getVideoBaseUrl(), video.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(0f, video.getVolume(), 0f);
        assertTrue(host.runUntil(video::isPlaying, 5000));
        host.run(500);
        assertTrue(Math.abs(video.getCurrentPosition() - player().getCurrentPosition()) < 600);

        // Closing the video shows the poster again and leaves the video player idle.
        page.findViewById(R.id.bt_play_pause).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_poster).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.video_player_view).getVisibility());
        assertEquals(Player.STATE_IDLE, video.getPlaybackState());
    }

    /** Delivers a media key to the service's session as the system does. */
    private void mediaKey(int keyCode) throws Exception {
        // The compat session is reached through the service's mediaSessionManager field. The
        // framework MediaSession's hidden dispatchMediaButton is called by reflection with a
        // remote caller built from the system UI package, so the key takes the session's own
        // callback path. Only ACTION_DOWN is sent.
        MediaSessionCompat session = field(field(service(), "mediaSessionManager"), "mediaSession");
        Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton", MediaSessionManager.RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dispatch.invoke(session.getMediaSession(), new MediaSessionManager.RemoteUserInfo("com.android.systemui", 1, 1000), intent);
        host.run(100);
    }

    @Test
    public void mediaButtonsHeadphonesAndAudioFocusDriveThePlayer() throws Exception {
        // The manifest must list SystemMediaControlReceiver first among this package's receivers
        // for ACTION_MEDIA_BUTTON.
        List<ResolveInfo> mediaButtonReceivers = host.app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(host.app.getPackageName()), 0);
        assertEquals(SystemMediaControlReceiver.class.getName(), mediaButtonReceivers.get(0).activityInfo.name);
        playFromSearch("周杰伦", 0);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player().isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(host.runUntil(() -> playingCid(10002), 10000));
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(host.runUntil(() -> playingCid(10001), 10000));

        // An ACTION_AUDIO_BECOMING_NOISY broadcast, as on unplugging headphones, pauses playback,
        // and a PLAY key resumes it.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run(100);
        assertFalse(player().isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player().isPlaying());

        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the service's last audio-focus request is called directly. While focus
        // is lost, play/pause leaves the player paused, and AUDIOFOCUS_GAIN resumes it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.run(100);
        assertFalse(player().isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run(100);
        assertTrue(player().isPlaying());

        // STOP leaves the player idle rather than merely paused.
        mediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
    }

    @Test
    public void theLastSongQueueAndModeComeBackAfterARestart() throws Exception {
        // Result 1 starts the queue at its second entry, cid 10002, and one mode click sets list
        // loop (1). With the activity destroyed, the notification's next wraps to cid 10001, and
        // host.close() clears the static playItem.
        playFromSearch("周杰伦", 1);
        lyric().getView().findViewById(R.id.bt_play_mode).performClick();
        // the screen is closed while the music plays on; the notification still drives it
        host.destroy(main);
        notificationView().findViewById(R.id.bt_next).performClick();
        assertTrue(host.runUntil(() -> playingCid(10001), 10000));
        host.close();
        assertNull(MusicPlayerService.playItem);

        // A new AppHost launches the app again. The page shows the last song, and the queue of
        // two, position 0 and mode 1 come back, yet no service runs until play is pressed.
        host = new AppHost();
        main = host.launchMain();
        pager = main.findViewById(R.id.view_pager);
        host.run(300);
        assertEquals("晴天 - 周杰伦 钢琴版", text(lyric().getView(), R.id.text_music_name));
        assertEquals(2, MusicPlayerService.playList.size());
        assertEquals(Integer.valueOf(0), MusicPlayerService.playPosition);
        assertEquals(1, MusicPlayerService.playerPlayMode);
        assertNull(service());

        // Pressing play starts the service and keeps the restored mode and queue.
        lyric().getView().findViewById(R.id.bt_play).performClick();
        assertTrue(host.runUntil(() -> service() != null && playingCid(10001), 10000));
        assertEquals(1, MusicPlayerService.playerPlayMode);
        assertEquals(2, MusicPlayerService.playList.size());

        // a service started again on its own restores the saved song and queue
        MyApplication.getInstance().destroyMusicService();
        host.run(100);
        assertNull(MusicPlayerService.playItem);
        MyApplication.getInstance().startMusicService();
        host.run(100);
        assertEquals("BV1sT411Q7qt", MusicPlayerService.playItem.getBvid());
        assertEquals(2, MusicPlayerService.playList.size());
    }
}
