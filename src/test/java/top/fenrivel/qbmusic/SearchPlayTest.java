/*
 * Drives the search page end to end through the helpers inherited from AppTestBase. Each test
 * searches a keyword, reads back the result RecyclerView, then taps, scrolls or changes network
 * conditions. Network behaviour is changed by swapping BiliHttpClient.client for a copy with one
 * more interceptor, and the saved client is put back in a finally block so later tests see the
 * usual routing. Playback outcomes are read from MusicPlayerService's static fields, while
 * host.run and host.runUntil advance the main looper as background requests finish.
 */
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import top.fenrivel.qbmusic.fragment.SearchFragment;
import top.fenrivel.qbmusic.http.BiliHttpClient;
import top.fenrivel.qbmusic.service.MusicPlayerService;

public class SearchPlayTest extends AppTestBase {

    @Test
    public void searchListsMatchesAndLoadsPagesUntilAShortOne() {
        RecyclerView list = search("睡眠");
        // Index 2 of the pager is the search page, and the title bar switches to match it.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("搜索", ((TextView) main.findViewById(R.id.text_title)).getText().toString());
        // A full first page holds 20 results.
        assertEquals(20, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("睡眠纯音乐 第1首", text(first, R.id.text_music_name));
        assertEquals("白噪音小站", text(first, R.id.author));
        // The play count 1001 is below the 10000 threshold, so it is shown unabbreviated, and the
        // duration is shown as m:ss.
        assertEquals("1001", text(first, R.id.play_num));
        assertEquals("1:01", text(first, R.id.text_duration));

        // Reaching the last row of the first page asks for page 2, which brings only 4 more rows.
        list.smoothScrollToPosition(19);
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 24, 10000));
        // A page shorter than 20 ends the results, so scrolling to its end must not load again,
        // and the count stays at 24.
        list.smoothScrollToPosition(23);
        host.run(1500);
        assertEquals(24, list.getAdapter().getItemCount());
    }

    @Test
    public void blankKeywordSendsNothingAndAFailureShowsItsMessage() {
        // A keyword of spaces only leaves the list empty.
        RecyclerView list = search("   ");
        assertEquals(0, list.getAdapter().getItemCount());

        // Saved so the finally block restores it even when an assertion throws.
        OkHttpClient routed = BiliHttpClient.client;
        // Every request through this client fails with an IOException before any answer arrives.
        BiliHttpClient.client = routed.newBuilder().addInterceptor(chain -> {
            throw new IOException("网络断开");
        }).build();
        try {
            search("周杰伦");
            host.run(500);
        } finally {
            BiliHttpClient.client = routed;
        }
        // The failure appears as a toast that prefixes the exception message; the list stays empty
        // and the activity keeps running.
        assertEquals("肥肠报签，有点儿出错了：网络断开", toast());
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void tappingASinglePartRowPlaysTheResultListFromThatRow() throws Exception {
        RecyclerView list = search("周杰伦");
        // Row 1 has a single part, so one tap plays it; playUrl is set once its play address has
        // been fetched.
        row(list, 1).performClick();
        assertTrue(host.runUntil(() -> MusicPlayerService.playUrl != null, 10000));

        // The whole two-row result list becomes the play list, positioned at the tapped row.
        assertEquals(2, MusicPlayerService.playList.size());
        assertEquals(Integer.valueOf(1), MusicPlayerService.playPosition);
        assertEquals(Long.valueOf(10002), MusicPlayerService.playItem.getCid());
        assertTrue(MusicPlayerService.playUrl.getBaseUrl().endsWith("/media/10002/audio.wav"));
        ExoPlayer player = player();
        // The player must get ready on exactly the fetched audio address.
        assertTrue(host.runUntil(() -> player.getPlaybackState() == Player.STATE_READY, 5000));
        assertEquals(MusicPlayerService.playUrl.getBaseUrl(), player.getCurrentMediaItem().localConfiguration.uri.toString());

        // init reached the now-playing page; the notification names the song
        assertEquals("周杰伦 稻香 现场版", text(page(1).getView(), R.id.text_music_name));
        host.run(200);
        assertEquals("00:05", text(page(1).getView(), R.id.text_play_duration));
        // Notification id 1001 holds a RemoteViews content view; applying it inflates real views
        // so its title can be read.
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1001);
        View notifyView = notification.contentView.apply(host.app, new FrameLayout(host.app));
        assertEquals("周杰伦 稻香 现场版", text(notifyView, R.id.text_music_name));
        // The current item is saved in the MyMusicCurrentPlayData preferences under playItem, and
        // the saved text includes its bvid.
        String saved = main.getSharedPreferences("MyMusicCurrentPlayData", 0).getString("playItem", "");
        assertTrue(saved.contains("BV1dX4y1G7xd"));

        host.run(200);
        // The playing row's title turns green while the other rows stay white.
        assertEquals(Color.parseColor("#2ecc71"), ((TextView) row(list, 1).findViewById(R.id.text_music_name)).getCurrentTextColor());
        assertEquals(Color.parseColor("#ffffff"), ((TextView) row(list, 0).findViewById(R.id.text_music_name)).getCurrentTextColor());
    }

    @Test
    public void aMultiPartRowExpandsItsPartsAndEachPartPlays() {
        RecyclerView list = search("陈奕迅");
        // Row 0 has several parts, so the tap plays its first part (cid 10003) and opens the row's
        // part list.
        row(list, 0).performClick();
        assertTrue(host.runUntil(() -> MusicPlayerService.playItem != null && MusicPlayerService.playUrl != null, 10000));
        assertEquals(Long.valueOf(10003), MusicPlayerService.playItem.getCid());
        View row = row(list, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.pages_box).getVisibility());
        RecyclerView parts = row.findViewById(R.id.pages_list);
        assertEquals(3, parts.getAdapter().getItemCount());

        // Tapping part 1 switches playback to cid 10004, and the play list then holds one entry
        // per part, 3 here.
        row(parts, 1).performClick();
        assertTrue(host.runUntil(() -> Long.valueOf(10004).equals(MusicPlayerService.playItem.getCid()), 10000));
        assertEquals("富士山下", MusicPlayerService.playItem.getTitle());
        assertEquals(3, MusicPlayerService.playList.size());

        // a held row opens its detail and does not also play it
        list = search("邓紫棋");
        hold(row(list, 0));
        assertTrue(host.runUntil(() -> popup() != null && popup().isShowing(), 10000));
        // The extra 500 ms lets any stray play request run; playItem must still be the earlier
        // part, 10004.
        host.run(500);
        assertEquals(Long.valueOf(10004), MusicPlayerService.playItem.getCid());
        popup().dismiss();
        // the reused row shows this song's parts, and a part plays from this song
        row(list, 0).performClick();
        assertTrue(host.runUntil(() -> Long.valueOf(10010).equals(MusicPlayerService.playItem.getCid()), 10000));
        host.run(100);
        // The row view was reused for the new song, so its part list is read again after the
        // rebind.
        parts = row(list, 0).findViewById(R.id.pages_list);
        assertEquals(2, parts.getAdapter().getItemCount());
        assertEquals("泡沫", text(row(parts, 0), R.id.text_music_name));
        row(parts, 1).performClick();
        assertTrue(host.runUntil(() -> Long.valueOf(10011).equals(MusicPlayerService.playItem.getCid()), 10000));
        // This song has 2 parts, so the play list no longer holds the 3 from the earlier song.
        assertEquals(2, MusicPlayerService.playList.size());
    }

    @Test
    public void aFailedNextPageIsAskedAgainAndANewSearchDropsALateOne() throws Exception {
        RecyclerView list = search("睡眠");
        OkHttpClient routed = BiliHttpClient.client;
        // A CopyOnWriteArrayList is used because the interceptor appends on an OkHttp thread while
        // the test thread reads.
        List<String> pages = new CopyOnWriteArrayList<>();
        // Holds the second page-2 request until the test releases it after starting a new search.
        CountDownLatch late = new CountDownLatch(1);
        BiliHttpClient.client = routed.newBuilder().addInterceptor(chain -> {
            String page = chain.request().url().queryParameter("page");
            pages.add(page);
            // The first page-2 request fails, and any later one waits on the latch.
            if ("2".equals(page) && pages.size() == 1) throw new IOException("网络断开");
            if ("2".equals(page)) await(late);
            return chain.proceed(chain.request());
        }).build();
        try {
            list.smoothScrollToPosition(19);
            assertTrue(host.runUntil(() -> "肥肠报签，有点儿出错了：网络断开".equals(toast()), 5000));
            // Scrolling back up and down again must ask for page 2 once more, which shows the
            // failed page was not counted as loaded.
            list.scrollToPosition(0);
            host.run(100);
            list.smoothScrollToPosition(19);
            assertTrue(host.runUntil(() -> pages.size() == 2, 5000));
            assertEquals("2", pages.get(1));

            // A new search starts while the retried page 2 is still held; releasing it afterwards
            // must not append its rows to the new results.
            search("周杰伦");
            late.countDown();
            host.run(500);
            // Only the two 周杰伦 results remain.
            assertEquals(2, list.getAdapter().getItemCount());
        } finally {
            // Counting down again does nothing if the latch is already open, and it frees a
            // blocked OkHttp thread if an assertion failed earlier.
            late.countDown();
            BiliHttpClient.client = routed;
        }
    }

    @Test
    public void leavingWhileATappedRowLoadsDoesNotCrashTheApp() throws Exception {
        RecyclerView list = search("周杰伦");
        OkHttpClient routed = BiliHttpClient.client;
        // Every request blocks on this latch until the activity has been destroyed.
        CountDownLatch held = new CountDownLatch(1);
        BiliHttpClient.client = routed.newBuilder().addInterceptor(chain -> {
            await(held);
            return chain.proceed(chain.request());
        }).build();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions that no thread handles, which would otherwise end the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The tap starts a load, the activity is destroyed while the request is held, and only
            // then is the request released, so its callback arrives after destroy.
            row(list, 0).performClick();
            host.destroy(main);
            held.countDown();
            host.run(1000);
        } finally {
            held.countDown();
            BiliHttpClient.client = routed;
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing the printed list puts any collected exception into the failure message.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void miniPlayerBarShowsTheSongAndOpensNowPlaying() {
        RecyclerView list = search("稻香");
        row(list, 0).performClick();
        // The runUntil result is not asserted; the title check below still fails if nothing
        // played.
        host.runUntil(() -> MusicPlayerService.playItem != null, 10000);
        host.run(200);
        SearchFragment fragment = page(2);
        assertEquals("周杰伦 稻香 现场版", text(fragment.getView(), R.id.text_music_name));

        // Tapping the mini player bar moves the pager to index 1, the now-playing page.
        view(fragment, R.id.music_player_info).performClick();
        host.run(100);
        assertEquals(1, pager.getCurrentItem());
    }
}
