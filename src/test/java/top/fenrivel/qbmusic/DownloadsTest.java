/*
 * Drives the download feature through the screen: queueing from a song's detail popup, the files
 * written under qb_music/audio, the download_list rows, notifications, choosing parts of a
 * multi-part song, and the download manager screen. Rows are read and planted directly with SQL;
 * as these tests use them, state codes are 0 waiting, 1 downloading, 2 done, 3 cancelled, 4 failed
 * and 5 paused. Each test waits with host.runUntil for a state change, then checks files, toasts,
 * icons and notifications.
 */
package top.fenrivel.qbmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import top.fenrivel.qbmusic.activity.DownloadActivity;
import top.fenrivel.qbmusic.activity.MultiDownloadActivity;
import top.fenrivel.qbmusic.activity.SettingsActivity;
import top.fenrivel.qbmusic.events.DownloadProgressEvent;
import top.fenrivel.qbmusic.service.DownloadService;
import top.fenrivel.qbmusic.service.MusicPlayerService;
import top.fenrivel.qbmusic.stub.StubWebApis;

public class DownloadsTest extends AppTestBase {
    private static File audio() {
        return new File(Environment.getExternalStorageDirectory(), "qb_music/audio");
    }

    private int state(long cid) {
        try (Cursor cursor = db().rawQuery("select state from download_list where cid = ?", new String[]{String.valueOf(cid)})) {
            // Returns -1 for a missing row, a value no state code uses, so a test can check that a
            // row was deleted.
            return cursor.moveToNext() ? cursor.getInt(0) : -1;
        }
    }

    private long tbId(long cid) {
        try (Cursor cursor = db().rawQuery("select tb_id from download_list where cid = ?", new String[]{String.valueOf(cid)})) {
            // The result of moveToNext is ignored, so this needs the row to exist; with no row
            // getLong throws.
            cursor.moveToNext();
            return cursor.getLong(0);
        }
    }

    private Notification notification(long id) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks a notification up by the row's tb_id cast to int, so each download has its own
        // notification.
        return shadowOf(manager).getNotification((int) id);
    }

    private void insertDownload(long cid, String fileName, int state, long size, long createdTime) {
        // Plants a row directly; the bvid comes from the web API's video for that cid, with a
        // fixed fallback when the API knows none, e.g. cid 99999. createdTime orders rows, and the
        // download screen lists the largest first.
        StubWebApis.Video video = StubWebApis.videoOfCid(cid);
        db().execSQL("insert into download_list (cid, bvid, fileName, filePath, state, size, createdTime) values (?, ?, ?, '/qb_music/audio', ?, ?, ?)",
                new Object[]{cid, video == null ? "BV1sT411Q7qt" : video.bvid, fileName, state, size, createdTime});
    }

    /**
     * Downloads a song from its detail popup and checks each trace: the file's length, the row's
     * size and name, the popup's 100% label and downloaded icon, and a completion notification. A
     * second tap on a done row only toasts, while a tap on a paused row queues it again without
     * adding a row.
     */
    @Test
    public void aSongDownloadsFromThePopupIntoQbMusicAudio() {
        View detail = detailFromSearch("晴天", 0);
        detail.findViewById(R.id.bt_download).performClick();
        // State 2 is done; the 10 s wait is asserted, so a stalled download fails here.
        assertTrue(host.runUntil(() -> state(10001) == 2, 10000));
        File file = new File(audio(), "晴天-周杰伦钢琴版.mp3");
        assertTrue(file.isFile());
        // The stored length equals the length of the served WAV, though the name ends in .mp3.
        assertEquals(StubWebApis.wav(10001).length, file.length());
        assertEquals(1, count("select * from download_list where cid = 10001 and size = ? and fileName = ?", file.length(), file.getName()));
        // Gives the popup time to receive the final progress before its label and icon are read.
        host.run(100);
        assertEquals("100%", text(detail, R.id.text_download));
        assertEquals(R.drawable.ic_icon_downloaded, imageOf(detail.findViewById(R.id.img_download)));
        assertTrue(shadowOf(notification(tbId(10001))).getContentText().toString().startsWith("下载完成"));

        // queued already: said, and left alone while done; a paused one is queued again
        detail.findViewById(R.id.bt_download).performClick();
        host.run(300);
        assertEquals("已存在下载列表", toast());
        assertEquals(2, state(10001));
        // Sets the row to 5 directly, so the next tap takes the requeue path instead of the
        // 已存在下载列表 toast.
        db().execSQL("update download_list set state = ? where cid = ?", new Object[]{5, 10001});
        detail.findViewById(R.id.bt_download).performClick();
        assertTrue(host.runUntil(() -> state(10001) == 2, 10000));
        // Requeueing reuses the existing row: still one row for cid 10001.
        assertEquals(1, count("select * from download_list where cid = ?", 10001));
    }

    /**
     * A download whose stream breaks ends in state 4 with a 下载失败 notification and no partial file;
     * a cid the API refuses fails without stopping the queue; and a title with a slash and a colon
     * is saved as one flat file name.
     */
    @Test
    public void failuresEndInState4AndTheQueueGoesOnAndNamesStayInside() {
        View detail = detailFromSearch("断流", 0);
        detail.findViewById(R.id.bt_download).performClick();
        assertTrue(host.runUntil(() -> state(10008) == 4, 10000));
        host.run(100);
        assertEquals("下载失败", shadowOf(notification(tbId(10008))).getContentTitle().toString());
        // The failed download leaves no file behind.
        assertFalse(new File(audio(), "断流的老歌录音.mp3").exists());

        // a cid the API refuses, queued after a good one, fails first; the good one follows
        insertDownload(10002, "稻香.mp3", 0, 0, 1);
        insertDownload(99999, "不存在.mp3", 0, 0, 2);
        // Starts the service over the two planted waiting rows.
        MyApplication.getInstance().startDownloadService();
        // Waiting for the good row and then finding the refused one already at 4 shows that the
        // failure did not stop the queue.
        assertTrue(host.runUntil(() -> state(10002) == 2, 10000));
        assertEquals(4, state(99999));
        assertEquals("下载失败", shadowOf(notification(tbId(99999))).getContentTitle().toString());

        // Closes the first popup before the next search opens another.
        popup().dismiss();
        detail = detailFromSearch("AC/DC", 0);
        detail.findViewById(R.id.bt_download).performClick();
        assertTrue(host.runUntil(() -> state(10009) == 2, 10000));
        // AC/DC:现场 Live becomes ACDC现场Live.mp3; the checks below show that no file AC and no file
        // one level up were created, so the slash never reached the path.
        assertTrue(new File(audio(), "ACDC现场Live.mp3").isFile());
        assertFalse(new File(audio(), "AC").exists());
        assertFalse(new File(audio().getParentFile(), "DC现场Live.mp3").exists());
    }

    /**
     * The parts screen starts with every part checked, and select-all then clears them, so adding
     * warns. Once one part is already listed, select-all and add with a confirm queue only the
     * others, close the screen and start DownloadService.
     */
    @Test
    public void multiDownloadQueuesTheCheckedPartsNotYetListed() {
        View detail = detailFromSearch("陈奕迅", 0);
        detail.findViewById(R.id.bt_download).performClick();
        // Tapping download on a song with several parts opened MultiDownloadActivity instead of
        // downloading.
        MultiDownloadActivity parts = host.launchStarted();
        RecyclerView list = parts.findViewById(R.id.list_view);
        for (int i = 0; i < 3; i++) assertTrue(((CheckBox) row(list, i).findViewById(R.id.checkbox)).isChecked());
        parts.findViewById(R.id.bt_select_all).performClick();
        parts.findViewById(R.id.bt_add).performClick();
        host.run(50);
        assertEquals("请先选择歌曲！", toast());

        // Plants part 10004 as failed, to show that a listed part is neither duplicated nor queued
        // again.
        insertDownload(10004, "富士山下.mp3", 4, 0, 1);
        parts.findViewById(R.id.bt_select_all).performClick();
        parts.findViewById(R.id.bt_add).performClick();
        host.run(50);
        confirm();
        assertTrue(parts.isFinishing());
        assertNotNull(host.service(DownloadService.class));
        assertEquals(1, count("select * from download_list where cid = ?", 10004));
        assertTrue(host.runUntil(() -> state(10003) == 2 && state(10005) == 2, 15000));
        // The listed part keeps its failed state: adding skipped it instead of queueing it again.
        assertEquals(4, state(10004));
    }

    /**
     * Six planted rows, one per state code, drive the download manager: the newest-first order,
     * labels, sizes and icons, live progress events, pause, tap to requeue, hold or long-press to
     * delete, start, pull to refresh and clear all.
     */
    @Test
    public void downloadScreenListsControlsAndEditsTheQueue() {
        insertDownload(9001, "取消.mp3", 3, 0, 1);
        insertDownload(9002, "失败.mp3", 4, 0, 2);
        insertDownload(9003, "暂停.mp3", 5, 0, 3);
        insertDownload(9004, "等待.mp3", 0, 0, 4);
        insertDownload(9005, "下载中.mp3", 1, 3145728, 5);
        // 1572864 bytes is 1.5 × 1048576, shown as 1.50m; 3145728 is 3 × 1048576.
        insertDownload(9006, "完成.mp3", 2, 1572864, 6);
        main.findViewById(R.id.bt_settings).performClick();
        SettingsActivity settings = host.launchStarted();
        settings.findViewById(R.id.bt_download_manage).performClick();
        DownloadActivity downloads = host.launchStarted();
        RecyclerView list = downloads.findViewById(R.id.list_view);

        // createdTime 6 is the largest, so the done row is first; the order then runs 9005, 9004,
        // 9003, 9002, 9001.
        View done = row(list, 0);
        assertEquals("完成.mp3", text(done, R.id.text_file_name));
        assertEquals("下载完成", text(done, R.id.progress_state));
        assertEquals("1.50m", text(done, R.id.file_size));
        assertEquals(View.VISIBLE, done.findViewById(R.id.icon_downloaded).getVisibility());
        assertEquals("下载失败", text(row(list, 4), R.id.progress_state));
        assertEquals(View.GONE, row(list, 4).findViewById(R.id.icon_downloaded).getVisibility());
        // Only row 1, cid 9005, changes its label, to 37%.
        EventBus.getDefault().post(new DownloadProgressEvent(9005, 37));
        host.run(200);
        assertEquals("37%", text(row(list, 1), R.id.progress_state));

        // Pause moves the waiting row 9004 and the downloading row 9005 to 5.
        downloads.findViewById(R.id.bt_pause).performClick();
        assertEquals(5, state(9004));
        assertEquals(5, state(9005));
        assertEquals("下载暂停", text(row(list, 2), R.id.progress_state));

        // a held row asks to delete it and is not also tapped (which would requeue it)
        hold(row(list, 3));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(5, state(9003));
        // Tapping the failed row 9002 queues it again as 0.
        row(list, 4).performClick();
        assertEquals(0, state(9002));
        // Row 5 is the oldest, 9001; confirming the delete removes its row, so its state reads -1
        // and five rows remain.
        row(list, 5).performLongClick();
        confirm();
        assertEquals(-1, state(9001));
        assertEquals(5, list.getAdapter().getItemCount());

        // Start moves paused rows 9003 and 9004 to 0 and leaves the done row 9006 at 2.
        downloads.findViewById(R.id.bt_start).performClick();
        assertEquals(0, state(9003));
        assertEquals(0, state(9004));
        assertEquals(2, state(9006));

        insertDownload(9007, "新的.mp3", 0, 0, 7);
        SwipeRefreshLayout swipe = downloads.findViewById(R.id.swipe_refresh);
        // The refresh listener is read from the private field mListener and called as a pull would
        // call it.
        SwipeRefreshLayout.OnRefreshListener pull = field(swipe, "mListener");
        pull.onRefresh();
        // createdTime 7 puts the new row first after the refresh.
        assertEquals("新的.mp3", text(row(list, 0), R.id.text_file_name));

        // Clear all, once confirmed, empties both the table and the adapter.
        downloads.findViewById(R.id.bt_clear).performClick();
        confirm();
        assertEquals(0, count("select * from download_list"));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /**
     * After a song is downloaded, playing it loads the local file into ExoPlayer while playUrl is
     * still fetched from the web API.
     */
    @Test
    public void aDownloadedSongPlaysFromItsFileAndStillFetchesItsUrl() {
        View detail = detailFromSearch("晴天", 0);
        detail.findViewById(R.id.bt_download).performClick();
        assertTrue(host.runUntil(() -> state(10001) == 2, 10000));
        popup().dismiss();

        playFromSearch("晴天", 0);
        // The media item's URI is the file URI of the downloaded file, not the stream.
        assertEquals(Uri.fromFile(new File(audio(), "晴天-周杰伦钢琴版.mp3")), player().getCurrentMediaItem().localConfiguration.uri);
        // The stream URL is still resolved and ends in the audio path for cid 10001.
        assertTrue(MusicPlayerService.playUrl.getBaseUrl().endsWith("/media/10001/audio.wav"));
    }
}
