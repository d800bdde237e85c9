/*
 * Lets the user pick favorite songs and then either queue them for download or remove them from
 * the favorites. The songs come as a JSON list in the "pages" intent extra. MultiLikeAdapter keeps
 * the checked positions as indexes into songListItems, and each button's confirm handler walks
 * those indexes. Downloads are written to download_list and then DownloadService is started.
 * Removals are deleted from favorite_song and then two EventBus events are posted. Both actions
 * close the screen when they finish. If the extra is missing, songListItems stays null and the
 * adapter is built with null.
 */
package top.fenrivel.qbmusic.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import top.fenrivel.qbmusic.MyApplication;
import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.adapter.MultiLikeAdapter;
import top.fenrivel.qbmusic.base.BaseActivity;
import top.fenrivel.qbmusic.database.FavoriteSongDb;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.enums.DownloadState;
import top.fenrivel.qbmusic.events.RefreshIsLikeEvent;
import top.fenrivel.qbmusic.events.RefreshLikeListEvent;
import top.fenrivel.qbmusic.service.DownloadService;
import top.fenrivel.qbmusic.utils.JsonUtils;
import top.fenrivel.qbmusic.utils.ToastUtil;

public class LikeManageActivity extends BaseActivity {
    /**
     * Comes from the "pages" extra. Its order must match the adapter rows, because checked indexes
     * look items up here by position.
     */
    private List<SongListItem> songListItems;
    private MultiLikeAdapter multiLikeAdapter;
    private RecyclerView list_view;
    private SQLiteDatabase favoriteDb;

    private View bt_add_download;
    private View bt_select_all;
    private View bt_cancel_like;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_manage);
        setTitle("管理我喜欢的列表");
        String pagesString = getIntent().getStringExtra("pages");
        if (pagesString != null) {
            // Jackson needs the anonymous TypeReference to keep the generic List<SongListItem>
            // type, so each element comes back as a SongListItem.
            songListItems = JsonUtils.jsonToObj(pagesString, new TypeReference<List<SongListItem>>() {
            });
        }
        // 初始化本地收藏库
        initFavoriteDb();
        // bindView runs before initListView. The handlers only read multiLikeAdapter when a button
        // is tapped, and by then initListView has set it.
        bindView();
        initListView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void bindView() {

        list_view = findViewById(R.id.list_view);
        bt_add_download = findViewById(R.id.bt_add_download);
        bt_select_all = findViewById(R.id.bt_select_all);
        bt_cancel_like = findViewById(R.id.bt_cancel_like);

        bt_add_download.setOnClickListener(v -> {
            // The set holds adapter positions, not cids. For example, {0, 2} means the first and
            // third items of songListItems.
            Set<Integer> checkedSets = multiLikeAdapter.getCheckedSets();
            if (checkedSets == null || checkedSets.size() == 0) {
                ToastUtil.show("请先选择歌曲！");
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(LikeManageActivity.this)
                    .setTitle("提示")
                    .setMessage("共计下载" + checkedSets.size() + "条记录？")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @SuppressLint("Range")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (Integer index : checkedSets) {
                                // Items without a cid are skipped, because both the lookup and the
                                // stored row need a cid.
                                SongListItem songListItem = songListItems.get(index);
                                // 添加到下载中列表
                                Long cid = songListItem.getCid();
                                if (cid == null) {
                                    continue;
                                }
                                // 判断是否已经存在
                                String sql = "select * from download_list where cid = " + cid;
                                Cursor cursor = favoriteDb.rawQuery(sql, null);
                                // An existing row is only requeued when paused or failed. Rows in
                                // any other state are left as they are, so an entry already waiting
                                // or running is not reset.
                                if (cursor.moveToNext()) {
                                    int state = cursor.getInt(cursor.getColumnIndex("state"));
                                    if (state == DownloadState.PAUSE || state == DownloadState.FAIL) {
                                        // 重新下载
                                        favoriteDb.execSQL("update download_list set state = 0  where cid = ? ", new Object[]{cid});
                                    }
                                } else {
                                    // A song with no row yet is inserted as waiting, with size 0
                                    // and the current time for sort order. For a title "Song",
                                    // fileName becomes "Song.mp3".
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("fileName", songListItem.getTitle() + ".mp3");
                                    contentValues.put("filePath", "/qb_music/audio");
                                    contentValues.put("cid", songListItem.getCid());
                                    contentValues.put("bvid", songListItem.getBvid());
                                    contentValues.put("state", DownloadState.WAIT);
                                    contentValues.put("size", 0);
                                    contentValues.put("createdTime", System.currentTimeMillis());
                                    favoriteDb.insert("download_list", null, contentValues);
                                }
                                // Closing here, inside the loop, means each checked song's cursor
                                // is released before the next query.
                                cursor.close();
                            }
                            // The service is started once after the whole batch is written, not
                            // once per song.
                            Intent intentOne = new Intent(LikeManageActivity.this, DownloadService.class);
                            startService(intentOne);
                            ToastUtil.show("已添加到下载");
                            // finish closes this screen after the toast, so the user returns to
                            // the previous one.
                            finish();
                        }
                    }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.show();
        });

        bt_select_all.setOnClickListener(v -> {
            // 勾选和取消切换
            Set<Integer> checkedSets = multiLikeAdapter.getCheckedSets();
            if (songListItems == null || checkedSets == null) {
                return;
            }
            // Select-all toggles. If every item is checked, all checks are cleared. Otherwise
            // every index is added. For example, with 5 items and 3 checked, indexes 0 to 4 are
            // added, giving 5. A second tap sees 5 == 5 and clears them.
            if (checkedSets.size() == songListItems.size()) {
                multiLikeAdapter.getCheckedSets().clear();
            } else {
                for (int i = 0; i < songListItems.size(); i++) {
                    multiLikeAdapter.getCheckedSets().add(i);
                }
            }
            multiLikeAdapter.notifyDataSetChanged();
        });

        bt_cancel_like.setOnClickListener(v -> {
            Set<Integer> checkedSets = multiLikeAdapter.getCheckedSets();
            if (checkedSets == null || checkedSets.size() == 0) {
                ToastUtil.show("请先选择歌曲！");
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(LikeManageActivity.this)
                    .setTitle("提示")
                    .setMessage("确定取消收藏选中的记录吗？")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @SuppressLint("Range")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (Integer index : checkedSets) {
                                SongListItem songListItem = songListItems.get(index);
                                Long cid = songListItem.getCid();
                                // tb_id is read here but only used after the cid check. A song
                                // with a tb_id but no cid is skipped entirely.
                                Integer tb_id = songListItem.getTb_id();
                                if (cid == null) {
                                    continue;
                                }
                                // 有记录id时按id删除，否则按cid删除
                                if (tb_id != null) {
                                    // Both ids are numbers (Integer or Long), so joining them into
                                    // the SQL gives numeric values only.
                                    favoriteDb.execSQL("delete from favorite_song where tb_id = " + tb_id);
                                } else {
                                    favoriteDb.execSQL("delete from favorite_song where cid = " + cid);
                                }
                            }
                            // 通知刷新我喜欢的列表
                            EventBus.getDefault().post(new RefreshLikeListEvent());
                            EventBus.getDefault().post(new RefreshIsLikeEvent());
                            ToastUtil.show("操作成功");
                            finish();
                        }
                    }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.show();
        });
    }

    private void initFavoriteDb() {
        MyApplication instance = MyApplication.getInstance();
        FavoriteSongDb favoriteSongDb = instance.favoriteSongDb;
        favoriteDb = favoriteSongDb.getWritableDatabase();
    }

    private void initListView() {
        // Built from songListItems, which may be null when no "pages" extra was given.
        multiLikeAdapter = new MultiLikeAdapter(songListItems);
        multiLikeAdapter.setOnItemClick(new MultiLikeAdapter.OnItemClick() {
            @Override
            public void onClick(int position, SongListItem data) {
                System.out.println("点击了：" + position);
                System.out.println("点击了：" + data.getTitle());
            }
        });
        list_view.setAdapter(multiLikeAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list_view.setLayoutManager(layoutManager);

    }

}
