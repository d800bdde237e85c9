/*
 * Lets the user tick several songs, passed in as JSON through the intent, and copy the ticked ones
 * into the favorite_song table. onCreate parses the "pages" extra into songListItems and opens the
 * writable database. It then wires the buttons and builds the adapter over that same list, so
 * every checked position is an index into songListItems. Adding asks for confirmation, inserts
 * each checked song whose cid is not stored yet, posts two refresh events and closes the screen.
 * Select-all toggles between every row checked and none.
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

import org.greenrobot.eventbus.EventBus;

import top.fenrivel.qbmusic.MyApplication;
import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.adapter.MultiLikeAdapter;
import top.fenrivel.qbmusic.base.BaseActivity;
import top.fenrivel.qbmusic.database.FavoriteSongDb;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.events.RefreshIsLikeEvent;
import top.fenrivel.qbmusic.events.RefreshLikeListEvent;
import top.fenrivel.qbmusic.utils.JsonUtils;
import top.fenrivel.qbmusic.utils.ToastUtil;

/**
 * 多选添加到喜欢列表的页面
 */
public class MultiLikeActivity extends BaseActivity {
    private RecyclerView list_view;
    private View bt_add;
    private View bt_select_all;
    private MultiLikeAdapter multiLikeAdapter;
    /**
     * Writable handle taken from the application's shared FavoriteSongDb; used for both the
     * duplicate check and the inserts.
     */
    private SQLiteDatabase favoriteDb;
    /**
     * Parsed from the "pages" extra and null when that extra is absent; adapter positions and
     * checked indexes point into this list.
     */
    private List<SongListItem> songListItems;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_like);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        String pagesString = intent.getStringExtra("pages");
        if (pagesString != null) {
            // The extra must be a JSON array of SongListItem objects, read through a TypeReference
            // so the element type survives erasure.
            songListItems = JsonUtils.jsonToObj(pagesString,new TypeReference<List<SongListItem>>(){});
        }

        // The listeners set in bindView only read multiLikeAdapter when clicked, and initListView
        // assigns it before any click can arrive.
        initFavoriteDb();
        bindView();
        initListView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void bindView(){
        list_view = findViewById(R.id.list_view);
        bt_add = findViewById(R.id.bt_add);
        bt_select_all = findViewById(R.id.bt_select_all);

        bt_add.setOnClickListener((v)->{
            Set<Integer> checkedSets = multiLikeAdapter.getCheckedSets();
            // With nothing checked, only a toast is shown and no dialog opens.
            if (checkedSets != null && checkedSets.size() != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("共计添加" + checkedSets.size() + "条记录到喜欢的列表？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checked indexes come straight from the adapter; items without a
                                // cid are skipped because the duplicate check and the stored row
                                // both key on it.
                                for (Integer index : checkedSets) {
                                    SongListItem playItem = songListItems.get(index);
                                    Long cid = playItem.getCid();
                                    if (cid != null) {
                                        // 先判断是否已经存在了
                                        Cursor cursor = favoriteDb.rawQuery("select id from favorite_song where cid = " + cid, null);
                                        if (!cursor.moveToNext()) {
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("id", playItem.getId());
                                            contentValues.put("cid", cid);
                                            contentValues.put("title", playItem.getTitle());
                                            contentValues.put("aid", playItem.getAid());
                                            contentValues.put("bvid", playItem.getBvid());
                                            contentValues.put("description", playItem.getDescription());
                                            contentValues.put("pic", playItem.getPic());
                                            contentValues.put("tag", playItem.getTag());
                                            contentValues.put("upic", playItem.getUpic());
                                            contentValues.put("author", playItem.getAuthor());
                                            contentValues.put("play", playItem.getPlay());
                                            contentValues.put("videoReview", playItem.getVideoReview());
                                            contentValues.put("favorites", playItem.getFavorites());
                                            contentValues.put("duration", playItem.getDuration());
                                            // createdTime is the moment of insertion in
                                            // milliseconds, not a value taken from the song.
                                            contentValues.put("createdTime", System.currentTimeMillis());
                                            favoriteDb.insert("favorite_song", null, contentValues);
                                        }
                                        cursor.close();
                                    }
                                }
                                // Both events go out after the whole loop, so subscribers reload
                                // once with every new row present.
                                EventBus.getDefault().post(new RefreshLikeListEvent());
                                EventBus.getDefault().post(new RefreshIsLikeEvent());
                                finish();
                                ToastUtil.show("添加成功");
                            }
                        })
                        .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            } else {
                ToastUtil.show("请先选择喜欢的歌曲！");
            }
        });

        bt_select_all.setOnClickListener((v)->{
            Set<Integer> checkedSets = multiLikeAdapter.getCheckedSets();
            if (songListItems == null || checkedSets == null) {
                return;
            }
            // 已经全部选中的话就全部取消，否则就全选
            if (checkedSets.size() == songListItems.size()) {
                // 清空数据
                multiLikeAdapter.getCheckedSets().clear();
            } else {
                // 设置数据
                for (int i = 0; i < songListItems.size(); i++) {
                    multiLikeAdapter.getCheckedSets().add(i);
                }
            }
            // Every row is rebound so each checkbox shows the new set.
            multiLikeAdapter.notifyDataSetChanged();
        });
    }

    /**
     * 初始化数据库
     */
    private void initFavoriteDb() {
        MyApplication application = MyApplication.getInstance();
        FavoriteSongDb favoriteSongDb = application.favoriteSongDb;
        favoriteDb = favoriteSongDb.getWritableDatabase();
    }

    /**
     * 初始化ListView
     */
    private void initListView() {
        // The adapter gets the same list reference, so its positions match
        // songListItems.get(index) in the add handler.
        multiLikeAdapter = new MultiLikeAdapter(songListItems);
        // A row tap only prints the position and title to standard output; checking is handled
        // inside the adapter.
        multiLikeAdapter.setOnItemClick(new MultiLikeAdapter.OnItemClick() {
            @Override
            public void onClick(int position, SongListItem songListItem) {
                System.out.println("点击了：" + position);
                System.out.println("点击了：" + songListItem.getTitle());
            }
        });
        list_view.setAdapter(multiLikeAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list_view.setLayoutManager(layoutManager);
    }
}
