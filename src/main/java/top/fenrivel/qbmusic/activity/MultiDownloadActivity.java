/*
 * Lets the user pick songs from a list passed in as JSON and queue the checked ones for download.
 * The screen title and the songs come from the "title" and "pages" intent extras. MultiLikeAdapter
 * keeps the checked positions as indexes into songListItems. The confirm handler adds each checked
 * song that has a cid and is not yet in download_list, starts DownloadService once, and closes the
 * screen. Songs already in the table are left unchanged, whatever their state.
 */
package top.fenrivel.qbmusic.activity;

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

import top.fenrivel.qbmusic.MyApplication;
import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.adapter.MultiLikeAdapter;
import top.fenrivel.qbmusic.base.BaseActivity;
import top.fenrivel.qbmusic.database.FavoriteSongDb;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.enums.DownloadState;
import top.fenrivel.qbmusic.service.DownloadService;
import top.fenrivel.qbmusic.utils.JsonUtils;
import top.fenrivel.qbmusic.utils.ToastUtil;

public class MultiDownloadActivity extends BaseActivity {
    /**
     * Comes from the "pages" extra and stays null without it. Checked indexes are looked up here
     * by position, so its order must match the adapter rows.
     */
    private List<SongListItem> songListItems;
    private MultiLikeAdapter multiLikeAdapter;
    private RecyclerView list_view;
    private SQLiteDatabase favoriteDb;

    private View bt_add;
    private View bt_select_all;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_download);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // Without a "title" extra, the screen keeps its default title.
        if (title != null) {
            setTitle(title);
        }
        String pagesString = intent.getStringExtra("pages");
        if (pagesString != null) {
            // The anonymous TypeReference keeps the generic List<SongListItem> type, so Jackson
            // builds SongListItem elements.
            songListItems = JsonUtils.jsonToObj(pagesString, new TypeReference<List<SongListItem>>() {
            });
        }
        // 初始化本地收藏库
        initFavoriteDb();

        bindView();
        initListView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void bindView() {
        list_view = findViewById(R.id.list_view);
        bt_add = findViewById(R.id.bt_add);
        bt_select_all = findViewById(R.id.bt_select_all);

        bt_add.setOnClickListener(v -> {
            // Holds adapter positions. The confirm handler looks each one up in songListItems.
            Set<Integer> checkedSets = multiLikeAdapter.getCheckedSets();
            if (checkedSets == null || checkedSets.size() == 0) {
                ToastUtil.show("请先选择歌曲！");
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(MultiDownloadActivity.this)
                    .setTitle("提示")
                    .setMessage("共计下载" + checkedSets.size() + "条记录？")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (Integer index : checkedSets) {
                                SongListItem songListItem = songListItems.get(index);
                                // 添加到下载中列表
                                Long cid = songListItem.getCid();
                                // A checked item without a cid adds nothing, because rows are
                                // matched and stored by cid.
                                if (cid == null) {
                                    continue;
                                }
                                // 判断是否已经存在
                                String sql = "select id from download_list where cid = " + cid;
                                Cursor cursor = favoriteDb.rawQuery(sql, null);
                                // A row is inserted only when the query finds nothing. An entry
                                // that already exists stays as it is, even if it is paused or
                                // failed.
                                if (!cursor.moveToNext()) {
                                    ContentValues contentValues = new ContentValues();
                                    // The file name is the title plus ".mp3". Every row gets the
                                    // same folder, size 0 and the current time, which orders it in
                                    // the download list.
                                    contentValues.put("fileName", songListItem.getTitle() + ".mp3");
                                    contentValues.put("filePath", "/qb_music/audio");
                                    contentValues.put("cid", songListItem.getCid());
                                    contentValues.put("bvid", songListItem.getBvid());
                                    contentValues.put("state", DownloadState.WAIT);
                                    contentValues.put("size", 0);
                                    contentValues.put("createdTime", System.currentTimeMillis());
                                    favoriteDb.insert("download_list", null, contentValues);
                                }
                                // Closed inside the loop, so each query's cursor is released
                                // before the next song is checked.
                                cursor.close();
                            }
                            // One start covers the whole batch. It runs even when every checked
                            // song was skipped or already present.
                            Intent intentOne = new Intent(MultiDownloadActivity.this, DownloadService.class);
                            startService(intentOne);
                            ToastUtil.show("已添加到下载");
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
            // Select-all toggles between all checked and none checked. If the set already has as
            // many entries as there are items, it is cleared. Otherwise indexes 0 to n-1 are
            // added.
            if (checkedSets.size() == songListItems.size()) {
                multiLikeAdapter.getCheckedSets().clear();
            } else {
                for (int i = 0; i < songListItems.size(); i++) {
                    multiLikeAdapter.getCheckedSets().add(i);
                }
            }
            multiLikeAdapter.notifyDataSetChanged();
        });
    }

    private void initFavoriteDb() {
        MyApplication instance = MyApplication.getInstance();
        FavoriteSongDb favoriteSongDb = instance.favoriteSongDb;
        favoriteDb = favoriteSongDb.getWritableDatabase();
    }

    private void initListView() {
        // Built from songListItems, which may be null when the "pages" extra was missing.
        multiLikeAdapter = new MultiLikeAdapter(songListItems);
        multiLikeAdapter.setOnItemClick(new MultiLikeAdapter.OnItemClick() {
            @Override
            public void onClick(int position, SongListItem data) {
                // A tap on a row only prints to the log. Selection is read later through
                // getCheckedSets.
                System.out.println("点击了：" + position);
                System.out.println("点击了：" + data.getTitle());
            }
        });
        list_view.setAdapter(multiLikeAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list_view.setLayoutManager(layoutManager);

    }

}
