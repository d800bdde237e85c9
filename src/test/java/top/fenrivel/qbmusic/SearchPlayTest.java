package top.fenrivel.qbmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.Test;

import java.io.IOException;

import okhttp3.OkHttpClient;
import top.fenrivel.qbmusic.fragment.SearchFragment;
import top.fenrivel.qbmusic.http.BiliHttpClient;
import top.fenrivel.qbmusic.service.MusicPlayerService;

public class SearchPlayTest extends AppTestBase {

    @Test
    public void searchListsMatchesAndLoadsPagesUntilAShortOne() {
        RecyclerView list = search("睡眠");
        assertEquals(2, pager.getCurrentItem());
        assertEquals("搜索", ((TextView) main.findViewById(R.id.text_title)).getText().toString());
        assertEquals(20, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("睡眠纯音乐 第1首", text(first, R.id.text_music_name));
        assertEquals("白噪音小站", text(first, R.id.author));
        assertEquals("1001", text(first, R.id.play_num));
        assertEquals("1:01", text(first, R.id.text_duration));

        list.smoothScrollToPosition(19);
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 24, 10000));
        list.smoothScrollToPosition(23);
        host.run(1500);
        assertEquals(24, list.getAdapter().getItemCount());
    }

    @Test
    public void blankKeywordSendsNothingAndAFailureShowsItsMessage() {
        RecyclerView list = search("   ");
        assertEquals(0, list.getAdapter().getItemCount());

        OkHttpClient routed = BiliHttpClient.client;
        BiliHttpClient.client = routed.newBuilder().addInterceptor(chain -> {
            throw new IOException("网络断开");
        }).build();
        try {
            search("周杰伦");
            host.run(500);
        } finally {
            BiliHttpClient.client = routed;
        }
        assertEquals("肥肠报签，有点儿出错了：网络断开", toast());
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void tappingASinglePartRowPlaysTheResultListFromThatRow() throws Exception {
        RecyclerView list = search("周杰伦");
        row(list, 1).performClick();
        assertTrue(host.runUntil(() -> MusicPlayerService.playUrl != null, 10000));

        assertEquals(2, MusicPlayerService.playList.size());
        assertEquals(Integer.valueOf(1), MusicPlayerService.playPosition);
        assertEquals(Long.valueOf(10002), MusicPlayerService.playItem.getCid());
        assertTrue(MusicPlayerService.playUrl.getBaseUrl().endsWith("/media/10002/audio.wav"));
        ExoPlayer player = player();
        assertTrue(host.runUntil(() -> player.getPlaybackState() == Player.STATE_READY, 5000));
        assertEquals(MusicPlayerService.playUrl.getBaseUrl(), player.getCurrentMediaItem().localConfiguration.uri.toString());

        // init reached the now-playing page; the notification names the song
        assertEquals("周杰伦 稻香 现场版", text(page(1).getView(), R.id.text_music_name));
        host.run(200);
        assertEquals("00:05", text(page(1).getView(), R.id.text_play_duration));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1001);
        View notifyView = notification.contentView.apply(host.app, new FrameLayout(host.app));
        assertEquals("周杰伦 稻香 现场版", text(notifyView, R.id.text_music_name));
        String saved = main.getSharedPreferences("MyMusicCurrentPlayData", 0).getString("playItem", "");
        assertTrue(saved.contains("BV1dX4y1G7xd"));

        host.run(200);
        assertEquals(Color.parseColor("#2ecc71"), ((TextView) row(list, 1).findViewById(R.id.text_music_name)).getCurrentTextColor());
        assertEquals(Color.parseColor("#ffffff"), ((TextView) row(list, 0).findViewById(R.id.text_music_name)).getCurrentTextColor());
    }

    @Test
    public void aMultiPartRowExpandsItsPartsAndEachPartPlays() {
        RecyclerView list = search("陈奕迅");
        row(list, 0).performClick();
        assertTrue(host.runUntil(() -> MusicPlayerService.playItem != null && MusicPlayerService.playUrl != null, 10000));
        assertEquals(Long.valueOf(10003), MusicPlayerService.playItem.getCid());
        View row = row(list, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.pages_box).getVisibility());
        RecyclerView parts = row.findViewById(R.id.pages_list);
        assertEquals(3, parts.getAdapter().getItemCount());

        row(parts, 1).performClick();
        assertTrue(host.runUntil(() -> Long.valueOf(10004).equals(MusicPlayerService.playItem.getCid()), 10000));
        assertEquals("富士山下", MusicPlayerService.playItem.getTitle());
        assertEquals(3, MusicPlayerService.playList.size());
    }

    @Test
    public void miniPlayerBarShowsTheSongAndOpensNowPlaying() {
        RecyclerView list = search("稻香");
        row(list, 0).performClick();
        host.runUntil(() -> MusicPlayerService.playItem != null, 10000);
        host.run(200);
        SearchFragment fragment = page(2);
        assertEquals("周杰伦 稻香 现场版", text(fragment.getView(), R.id.text_music_name));

        view(fragment, R.id.music_player_info).performClick();
        host.run(100);
        assertEquals(1, pager.getCurrentItem());
    }
}
