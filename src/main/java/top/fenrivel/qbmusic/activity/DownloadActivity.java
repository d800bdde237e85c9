/*
 * Shows the download queue kept in the download_list table and lets the user restart, pause,
 * delete or clear its entries. Every action first writes to the shared writable database from
 * MyApplication, then reloads the list with refreshData, which reads all rows newest first.
 * Restarts also start DownloadService. The activity registers with EventBus so that refresh events
 * and throttled progress events reach the adapter. The database handle and the adapter must exist
 * before any of these handlers run.
 */
package top.fenrivel.qbmusic.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import top.fenrivel.qbmusic.MyApplication;
import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.adapter.DownloadListAdapter;
import top.fenrivel.qbmusic.base.BaseActivity;
import top.fenrivel.qbmusic.database.FavoriteSongDb;
import top.fenrivel.qbmusic.entity.DownloadBean;
import top.fenrivel.qbmusic.enums.DownloadState;
import top.fenrivel.qbmusic.events.DownloadProgressEvent;
import top.fenrivel.qbmusic.events.RefreshDownloadEvent;
import top.fenrivel.qbmusic.service.DownloadService;

public class DownloadActivity extends BaseActivity {
    /**
     * Holds the rows from the last load. refreshData replaces it with a new list rather than
     * changing the old one in place.
     */
    private List<DownloadBean> dataList;
    private DownloadListAdapter downloadListAdapter;
    /**
     * Writable handle to the app-wide database. Every query and update in this screen goes through
     * it.
     */
    private SQLiteDatabase favoriteDb;

    private SwipeRefreshLayout swipe_refresh;
    private RecyclerView list_view;
    private View bt_start;
    private View bt_pause;
    private View bt_clear;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        setTitle("下载管理");
        // 初始化本地收藏库
        initFavoriteDb();
        swipe_refresh = findViewById(R.id.swipe_refresh);
        list_view = findViewById(R.id.list_view);
        bt_start = findViewById(R.id.bt_start);
        bt_pause = findViewById(R.id.bt_pause);
        bt_clear = findViewById(R.id.bt_clear);
        // Pull-to-refresh only reloads from the table. refreshData ends by turning the spinner
        // off.
        swipe_refresh.setOnRefreshListener(() -> refreshData());

        bt_start.setOnClickListener(v -> allStartDownload());
        bt_pause.setOnClickListener(v -> allPauseDownload());
        bt_clear.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this)
                    .setTitle("提示")
                    .setMessage("确认全部清空吗？")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes every row whatever its state, so rows that are still
                            // downloading disappear from the list too.
                            favoriteDb.execSQL("delete from download_list");
                            refreshData();
                        }
                    }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        });
        initListView();
        refreshData();

        // Registration comes last, so an event that arrives early finds downloadListAdapter and
        // favoriteDb already set.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops the EventBus from holding on to this activity and calling it
        // after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onRefreshDownloadEvent(RefreshDownloadEvent event) {
        System.out.println("收到刷新下载列表事件");
        refreshData();
    }

    /**
     * Time in milliseconds of the last progress redraw. Both onDownloadProgressEvent and the
     * threads it starts read and write it.
     */
    private long lastLongTime = 0L;

    @Subscribe
    public void onDownloadProgressEvent(DownloadProgressEvent event) {
        Integer progress = event.getProgress();
        Integer cid = event.getCid();
        long time = System.currentTimeMillis();
        // Throttling has two stages. Events within 200 ms of the last redraw are dropped here.
        // Other events start a thread that redraws only if more than 1000 ms have passed. For
        // example, with the last redraw at t=0, an event at 150 ms is dropped and one at 500 ms
        // starts a thread that does nothing. An event at 1200 ms redraws and sets lastLongTime to
        // 1200. A dropped event's progress is never shown.
        if (time - lastLongTime >= 200) {
            new Thread(() -> {
                long now = System.currentTimeMillis();
                // 最多每秒刷新一次进度
                if (now - lastLongTime > 1000) {
                    System.out.println("刷新下载进度: " + progress);
                    lastLongTime = now;
                    // 通知最近一个列表
                    runOnUiThread(() -> {
                        downloadListAdapter.setCurrentDownloadCid(cid);
                        downloadListAdapter.setCurrentDownloadProgress(progress);
                        downloadListAdapter.notifyDataSetChanged();
                    });
                }
            }).start();
        }
    }

    private void initListView() {
        dataList = new ArrayList<>();
        downloadListAdapter = new DownloadListAdapter(dataList);
        downloadListAdapter.setOnItemClick(new DownloadListAdapter.OnItemClick() {
            @Override
            public void onClick(int position, DownloadBean data) {
                System.out.println("点击了：" + position);
                String stateStr = data.getState();
                if (stateStr != null) {
                    // State is stored as text, so it is parsed here. A value that is not numeric
                    // would throw NumberFormatException.
                    int state = Integer.parseInt(stateStr);
                    String cid = data.getCid();
                    // A tap only restarts paused or failed rows. The row is set back to waiting
                    // before the service is started.
                    if (state == DownloadState.PAUSE || state == DownloadState.FAIL) {
                        // 重新下载
                        favoriteDb.execSQL("update download_list set state = 0  where cid = ? ", new Object[]{cid});
                        Intent intentOne = new Intent(DownloadActivity.this, DownloadService.class);
                        startService(intentOne);
                    }
                }
            }

            @Override
            public void onLongClick(int position, DownloadBean data) {
                String fileName = data.getFileName();
                Long tb_id = data.getTb_id();
                AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this)
                        .setTitle("提示")
                        .setMessage("确认删除 " + fileName + " 吗？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes only this row, matched by its tb_id, and then reloads
                                // the list.
                                favoriteDb.execSQL("delete from download_list where tb_id = ?", new Object[]{tb_id});
                                refreshData();
                            }
                        }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        });
        list_view.setAdapter(downloadListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list_view.setLayoutManager(layoutManager);

    }

    private void initFavoriteDb() {
        MyApplication instance = MyApplication.getInstance();
        FavoriteSongDb favoriteSongDb = instance.favoriteSongDb;
        // Called at the start of onCreate, so favoriteDb is set before initListView, refreshData
        // or any click handler uses it.
        favoriteDb = favoriteSongDb.getWritableDatabase();
    }


    /**
     * 所有的开始下载
     */
    private void allStartDownload() {
        // The rows in states 3, 4 and 5 are set back to 0 before the service starts, so they have
        // already changed when it runs.
        favoriteDb.execSQL("update download_list set state = 0 where state in (3, 4, 5) ");
        refreshData();
        Intent downloadIntent = new Intent(DownloadActivity.this, DownloadService.class);
        // startService is called even when no row changed.
        startService(downloadIntent);
    }

    /**
     * 所有的暂停下载
     */
    private void allPauseDownload() {
        // 下载中的和等待下载的
        favoriteDb.execSQL("update download_list set state = 5 where state in (0,1) ");
        // Only the stored state changes here. No call to the service is made.
        refreshData();
    }

    @SuppressLint("Range")
    private void refreshData() {
        // Rows come out with the newest createdTime first. An empty table gives an empty list and
        // an empty screen.
        List<DownloadBean> list = new ArrayList<>();
        String sql = "select * from download_list where 1=1 order by createdTime desc";
        Cursor cursor = favoriteDb.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            DownloadBean item = new DownloadBean();
            item.setTb_id(cursor.getLong(cursor.getColumnIndex("tb_id")));
            item.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
            item.setState(cursor.getString(cursor.getColumnIndex("state")));
            item.setBvid(cursor.getString(cursor.getColumnIndex("bvid")));
            item.setCid(cursor.getString(cursor.getColumnIndex("cid")));
            item.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
            item.setSize(cursor.getString(cursor.getColumnIndex("size")));
            list.add(item);
        }
        // The cursor is closed once all rows have been copied, because nothing reads it after the
        // loop.
        cursor.close();
        // 更新列表
        dataList = list;
        // The adapter is given the new list and redrawn in full, so the progress cid it holds is
        // kept across reloads.
        downloadListAdapter.setmDataList(list);
        downloadListAdapter.notifyDataSetChanged();
        swipe_refresh.setRefreshing(false);
    }
}
