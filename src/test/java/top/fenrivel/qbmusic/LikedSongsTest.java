/*
 * Covers the liked-songs list on pager page 0 and the song detail popup. Songs are liked and
 * unliked from search, from a long press, from a liked row and from the now-playing page. The
 * tests also cover liking a multi-part video part by part, opening the song in the external app,
 * ordering, playing, renaming and refreshing the list, batch download and removal in the manage
 * screen, and JSON export and import. Tests act through the UI, then compare the favorite_song and
 * download_list tables, via db() and count, with what the list adapters show. likeDirectly writes
 * rows straight into the table to model a change made elsewhere while a screen is open.
 */
package top.fenrivel.qbmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import top.fenrivel.qbmusic.activity.LikeManageActivity;
import top.fenrivel.qbmusic.activity.MultiLikeActivity;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.fragment.RelatedFragment;
import top.fenrivel.qbmusic.service.DownloadService;
import top.fenrivel.qbmusic.service.MusicPlayerService;
import top.fenrivel.qbmusic.utils.JsonUtils;

public class LikedSongsTest extends AppTestBase {

    /**
     * Page 0 is the fragment holding the liked list. Its adapter count is read again after each
     * change to show that the list refreshed.
     */
    private RecyclerView likedList() {
        RelatedFragment related = page(0);
        return related.getView().findViewById(R.id.list_view);
    }

    /** A favorite_song row written behind the screens' back. */
    private void likeDirectly(long cid, String title, String bvid, long createdTime) {
        // The columns match the values array in order. createdTime decides the list order, so a
        // very large value puts the row first.
        db().execSQL("insert into favorite_song (cid, title, bvid, createdTime) values (?, ?, ?, ?)", new Object[]{cid, title, bvid, createdTime});
    }

    /**
     * Likes the first search result from its detail popup, waits 100 ms for the write and the list
     * refresh, then closes the popup so the next step starts without it.
     */
    private void likeFromSearch(String keyword) {
        View detail = detailFromSearch(keyword, 0);
        detail.findViewById(R.id.img_like).performClick();
        host.run(100);
        popup().dismiss();
    }

    @Test
    public void detailPopupShowsTheSongAndLikesAndUnlikesIt() {
        // The first 稻香 result has cid 10002. Before it is liked, the heart shows the dislike
        // drawable.
        View detail = detailFromSearch("稻香", 0);
        assertEquals("周杰伦 稻香 现场版", text(detail, R.id.text_title));
        assertEquals(R.drawable.ic_icon_dislike, imageOf(detail.findViewById(R.id.img_like)));
        assertEquals(R.drawable.ic_icon_download, imageOf(detail.findViewById(R.id.img_download)));
        // Liking needs no confirmation. The toast appears, one row is written, the heart switches
        // and the liked list gains the row.
        detail.findViewById(R.id.img_like).performClick();
        host.run(100);
        assertEquals("收藏成功", toast());
        assertEquals(1, count("select * from favorite_song where cid = ?", 10002));
        assertEquals(R.drawable.ic_icon_like, imageOf(detail.findViewById(R.id.img_like)));
        assertEquals(1, likedList().getAdapter().getItemCount());
        popup().dismiss();

        // a long press opens it too, showing the song liked while nothing plays
        RecyclerView list = ((RecyclerView) page(2).getView().findViewById(R.id.list_view));
        // Page 2 is the search page and row 0 is the same song, so the same detail view is checked
        // again and shows it liked.
        row(list, 0).performLongClick();
        host.run(100);
        assertTrue(popup().isShowing());
        assertEquals(R.drawable.ic_icon_like, imageOf(detail.findViewById(R.id.img_like)));
        // Unliking asks first. The row stays until confirm() accepts the dialog, after which the
        // row, the heart and the list all revert.
        detail.findViewById(R.id.img_like).performClick();
        assertEquals(1, count("select * from favorite_song where cid = ?", 10002));
        confirm();
        assertEquals(0, count("select * from favorite_song where cid = ?", 10002));
        assertEquals(R.drawable.ic_icon_dislike, imageOf(detail.findViewById(R.id.img_like)));
        assertEquals(0, likedList().getAdapter().getItemCount());
    }

    @Test
    public void likeSkipsASongLikedMeanwhile() {
        // The popup opens before the row is written, so it still shows the song as not liked. The
        // tap must still leave a single row for cid 10001 rather than add a second one.
        View detail = detailFromSearch("晴天", 0);
        likeDirectly(10001, "晴天", "BV1sT411Q7qt", 1L);
        detail.findViewById(R.id.img_like).performClick();
        host.run(100);
        assertEquals(1, count("select * from favorite_song where cid = ?", 10001));
    }

    @Test
    public void detailPopupOpensFromALikedRowAndFromNowPlaying() {
        // A liked row's detail button opens the popup with the heart already set. The now-playing
        // page's detail button opens it for the playing song.
        likeFromSearch("晴天");
        row(likedList(), 0).findViewById(R.id.bt_detail).performClick();
        host.run(100);
        assertTrue(popup().isShowing());
        assertEquals("晴天 - 周杰伦 钢琴版", text(popup().getContentView(), R.id.text_title));
        assertEquals(R.drawable.ic_icon_like, imageOf(popup().getContentView().findViewById(R.id.img_like)));
        popup().dismiss();

        playFromSearch("稻香", 0);
        page(1).getView().findViewById(R.id.bt_detail).performClick();
        host.run(100);
        assertTrue(popup().isShowing());
        assertEquals("周杰伦 稻香 现场版", text(popup().getContentView(), R.id.text_title));
    }

    @Test
    public void aMultiPartSongIsLikedPartByPartInMultiLikeActivity() {
        // The first result for this keyword has three parts, so the heart opens MultiLikeActivity
        // instead of liking. The screen is titled with the video title and every part starts
        // checked.
        View detail = detailFromSearch("陈奕迅", 0);
        detail.findViewById(R.id.img_like).performClick();
        MultiLikeActivity parts = host.launchStarted();
        assertEquals("【合集】陈奕迅 经典歌曲 三首", parts.getTitle().toString());
        RecyclerView list = parts.findViewById(R.id.list_view);
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) assertTrue(((CheckBox) row(list, i).findViewById(R.id.checkbox)).isChecked());

        // Tapping a row toggles its checkbox. Select-all re-checks every row and a second press
        // clears them all, so adding with nothing checked only shows the select-first toast.
        row(list, 1).performClick();
        host.run(50);
        assertFalse(((CheckBox) row(list, 1).findViewById(R.id.checkbox)).isChecked());
        parts.findViewById(R.id.bt_select_all).performClick();
        host.run(50);
        assertTrue(((CheckBox) row(list, 1).findViewById(R.id.checkbox)).isChecked());
        parts.findViewById(R.id.bt_select_all).performClick();
        parts.findViewById(R.id.bt_add).performClick();
        host.run(50);
        assertEquals("请先选择喜欢的歌曲！", toast());

        // Part cid 10004 is liked meanwhile. Select-all followed by unchecking row 0 (cid 10003)
        // leaves 10004 and 10005 checked, and nothing is written until the dialog is confirmed.
        // Afterwards 10004 still has one row, 10005 is added, 10003 is not, the screen finishes
        // and the liked list shows two rows.
        likeDirectly(10004, "富士山下", "BV1hJ411C7eq", 1L);
        parts.findViewById(R.id.bt_select_all).performClick();
        host.run(50);
        row(list, 0).performClick();
        parts.findViewById(R.id.bt_add).performClick();
        host.run(50);
        assertEquals(0, count("select * from favorite_song where cid = ?", 10005));
        confirm();
        assertEquals(1, count("select * from favorite_song where cid = ?", 10004));
        assertEquals(1, count("select * from favorite_song where cid = ?", 10005));
        assertEquals(0, count("select * from favorite_song where cid = ?", 10003));
        assertTrue(parts.isFinishing());
        assertEquals(2, likedList().getAdapter().getItemCount());
    }

    @Test
    public void openInTheBilibiliAppPausesOrSaysItIsMissing() {
        // With checkActivities(true), Robolectric fails to start an intent that no activity
        // resolves. The out-link button therefore only shows the not-installed toast, and playback
        // continues.
        playFromSearch("晴天", 0);
        shadowOf(host.app).checkActivities(true);
        View detail = detailFromSearch("晴天", 0);
        detail.findViewById(R.id.bt_out_link).performClick();
        host.run(100);
        assertEquals("请检查是否已安装bilibili~", toast());
        assertTrue(player().isPlaying());

        shadowOf(host.app).checkActivities(false);
        detail.findViewById(R.id.bt_out_link).performClick();
        host.run(100);
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("bilibili://video/BV1sT411Q7qt"), view.getData());
        assertFalse(player().isPlaying());
    }

    @Test
    public void likedListIsNewestFirstPlaysFromATappedRowAndRenames() {
        // The 20 ms run keeps the two likes from being made at the same moment, so newest-first
        // order is definite: 稻香 comes before 晴天.
        likeFromSearch("晴天");
        host.run(20);
        likeFromSearch("稻香");
        RecyclerView liked = likedList();
        assertEquals("周杰伦 稻香 现场版", text(row(liked, 0), R.id.text_music_name));
        assertEquals("晴天 - 周杰伦 钢琴版", text(row(liked, 1), R.id.text_music_name));

        // Tapping row 1 queues the whole liked list of two songs and plays the tapped one, cid
        // 10001, moving the pager to page 1. runUntil waits up to 10 s for the service's static
        // playItem and playUrl to be set.
        row(liked, 1).performClick();
        assertTrue(host.runUntil(() -> MusicPlayerService.playItem != null && MusicPlayerService.playUrl != null, 10000));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, MusicPlayerService.playList.size());
        assertEquals(Long.valueOf(10001), MusicPlayerService.playItem.getCid());
        host.run(100);
        // The playing row's title turns green: 0xff2ecc71 is opaque #2ecc71.
        assertEquals(0xff2ecc71, ((TextView) row(liked, 1).findViewById(R.id.text_music_name)).getCurrentTextColor());

        // A long press opens a rename dialog whose EditText is reached by reflection through the
        // dialog's mAlert and then mView. A blank name of two spaces leaves the title unchanged,
        // and a real name replaces it on the row.
        row(liked, 0).performLongClick();
        EditText name = field(field(ShadowDialog.getLatestDialog(), "mAlert"), "mView");
        name.setText("  ");
        confirm();
        assertEquals("周杰伦 稻香 现场版", text(row(liked, 0), R.id.text_music_name));
        row(liked, 0).performLongClick();
        name = field(field(ShadowDialog.getLatestDialog(), "mAlert"), "mView");
        name.setText("稻香（现场）");
        confirm();
        assertEquals("稻香（现场）", text(row(liked, 0), R.id.text_music_name));

        // pull to refresh shows a row added meanwhile
        likeDirectly(10006, "放松", "BV1qN4y1P7ya", 9999999999999L);
        SwipeRefreshLayout swipe = page(0).getView().findViewById(R.id.swipe_refresh);
        SwipeRefreshLayout.OnRefreshListener pull = field(swipe, "mListener");
        pull.onRefresh();
        host.run(50);
        assertEquals("放松", text(row(liked, 0), R.id.text_music_name));
        assertFalse(swipe.isRefreshing());

        // ids beyond the int range come back whole
        db().execSQL("update favorite_song set id = ?, cid = ? where cid = ?", new Object[]{3000000002L, 3000000001L, 10006});
        // 3000000001 and 3000000002 both exceed Integer.MAX_VALUE (2147483647), so reading them as
        // int would lose them. The fragment's private dataList is inspected directly.
        pull.onRefresh();
        List<SongListItem> rows = field(page(0), "dataList");
        assertEquals(Long.valueOf(3000000001L), rows.get(0).getCid());
        assertEquals(Long.valueOf(3000000002L), rows.get(0).getId());
    }

    @Test
    public void manageRemovesAndQueuesTheCheckedRows() {
        // With no liked rows, the edit button only toasts instead of opening the manage screen.
        View edit = page(0).getView().findViewById(R.id.view_edit);
        edit.performClick();
        host.run(50);
        assertEquals("喜欢的列表还没有数据哦", toast());

        likeFromSearch("晴天");
        likeFromSearch("稻香");
        // A download row for cid 10001 already exists in state 4. After queueing, 10001 still has
        // exactly one download row, so that row is queued again rather than a second one added.
        db().execSQL("insert into download_list (cid, bvid, fileName, filePath, state, size, createdTime) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{10001, "BV1sT411Q7qt", "a.mp3", "/qb_music/audio", 4, 0, 1});
        edit.performClick();
        LikeManageActivity manage = host.launchStarted();
        // The manage screen opens with rows checked. The first select-all press leaves nothing
        // checked, so queueing asks for a selection, and the second press checks all rows again.
        manage.findViewById(R.id.bt_select_all).performClick();
        manage.findViewById(R.id.bt_add_download).performClick();
        host.run(50);
        assertEquals("请先选择歌曲！", toast());
        manage.findViewById(R.id.bt_select_all).performClick();
        manage.findViewById(R.id.bt_add_download).performClick();
        host.run(50);
        confirm();
        // both queued, the failed one again; the service has started on them
        assertEquals(2, count("select * from download_list where state in (?, ?, ?)", 0, 1, 2));
        assertEquals(1, count("select * from download_list where cid = ?", 10001));
        assertNotNull(host.service(DownloadService.class));
        assertTrue(manage.isFinishing());

        // Reopened, tapping row 1 unchecks it, so cancel-like removes only row 0, the newer 稻香
        // like, and leaves cid 10001.
        edit.performClick();
        manage = host.launchStarted();
        RecyclerView rows = manage.findViewById(R.id.list_view);
        row(rows, 1).performClick();
        manage.findViewById(R.id.bt_cancel_like).performClick();
        host.run(50);
        confirm();
        assertEquals(1, count("select * from favorite_song"));
        assertEquals(1, count("select * from favorite_song where cid = ?", 10001));
        assertEquals(1, likedList().getAdapter().getItemCount());
    }

    @Test
    public void exportWritesTheListAndImportAddsNewCompleteSongsOnly() throws Exception {
        View export = page(0).getView().findViewById(R.id.view_export);
        // all-files access is not allowed yet
        shadowOf(host.app).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // The app-op mode is set as well as the permission. With MODE_DEFAULT the click only
        // starts the all-files-access settings screen for a result.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        export.performClick();
        host.run(50);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // the user allows it on that settings screen
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once access is allowed, an empty list only toasts and no file is written.
        export.performClick();
        host.run(50);
        assertEquals("列表暂无数据", toast());

        likeFromSearch("晴天");
        likeFromSearch("稻香");
        // Export asks for confirmation. Exactly one file with the 导出-喜欢的列表- prefix and the .json
        // suffix appears under qb_music on external storage, the toast gives its path, and the
        // file parses back into both liked items.
        export.performClick();
        confirm();
        File dir = new File(Environment.getExternalStorageDirectory(), "qb_music");
        File[] files = dir.listFiles((d, name) -> name.startsWith("导出-喜欢的列表-") && name.endsWith(".json"));
        assertEquals(1, files.length);
        assertEquals("已导出：" + files[0].getAbsolutePath(), toast());
        List<SongListItem> exported = JsonUtils.jsonToObj(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8),
                new TypeReference<List<SongListItem>>() {
                });
        assertEquals(2, exported.size());

        // import: the liked 晴天, one without cid, one without bvid, one without title and a new one
        db().execSQL("delete from favorite_song where cid = ?", new Object[]{10002});
        File file = new File(dir, "import.json");
        Files.write(file.toPath(), ("[{\"cid\":10001,\"bvid\":\"BV1sT411Q7qt\",\"title\":\"晴天\"},"
                + "{\"bvid\":\"BV1\",\"title\":\"无cid\"},{\"cid\":5,\"title\":\"无bvid\"},{\"cid\":6,\"bvid\":\"BV6\",\"title\":\" \"},"
                + "{\"cid\":10002,\"bvid\":\"BV1dX4y1G7xd\",\"title\":\"稻香\",\"author\":\"音乐现场\",\"extra\":1}]").getBytes(StandardCharsets.UTF_8));
        page(0).getView().findViewById(R.id.view_import).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // receiveResult hands the file URI back as if it had been chosen in the content picker.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        host.run(50);
        assertEquals("导入完成", toast());
        assertEquals(2, count("select * from favorite_song"));
        assertEquals(1, count("select * from favorite_song where cid = ? and author = ?", 10002, "音乐现场"));
        assertEquals(2, likedList().getAdapter().getItemCount());

        // A file that is not JSON gives a toast starting with 导入失败: and leaves the row count at
        // two.
        Files.write(file.toPath(), "不是JSON".getBytes(StandardCharsets.UTF_8));
        page(0).getView().findViewById(R.id.view_import).performClick();
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        host.run(50);
        assertTrue(toast().startsWith("导入失败:"));
        assertEquals(2, count("select * from favorite_song"));
    }
}
