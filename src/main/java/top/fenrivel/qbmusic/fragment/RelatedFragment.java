/*
 * Shows the favourites kept in the favorite_song SQLite table and lets the user play, rename,
 * inspect, manage, export and import them. onCreateView wires the views, opens a writable database
 * through the application-wide FavoriteSongDb, builds the adapter, then calls refreshData.
 * refreshData reads every row newest-first into SongListItem objects and swaps them into the
 * adapter. dataList is the shared snapshot that the tap, manage and export handlers read, and each
 * refresh replaces it with a new list. A refresh runs on swipe, after a rename, or on a
 * RefreshLikeListEvent; this subscription is registered in onCreate and removed in onDestroy.
 */
package top.fenrivel.qbmusic.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import top.fenrivel.qbmusic.MainActivity;
import top.fenrivel.qbmusic.MyApplication;
import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.activity.LikeManageActivity;
import top.fenrivel.qbmusic.adapter.LikeListAdapter;
import top.fenrivel.qbmusic.database.FavoriteSongDb;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.events.ChangeTabEvent;
import top.fenrivel.qbmusic.events.RefreshLikeListEvent;
import top.fenrivel.qbmusic.events.ShowMusicDetailEvent;
import top.fenrivel.qbmusic.service.DownloadService;
import top.fenrivel.qbmusic.service.MusicPlayerService;
import top.fenrivel.qbmusic.utils.JsonUtils;
import top.fenrivel.qbmusic.utils.ToastUtil;

public class RelatedFragment extends Fragment {

    private TextView text_list_size;

    private View view_edit;
    private View view_export;
    private View view_import;

    private RecyclerView list_view;

    /**
     * Holds the current favourites, newest first. refreshData replaces this reference instead of
     * changing the old list, so code that captured the old list keeps that older snapshot.
     */
    private List<SongListItem> dataList;
    private LikeListAdapter likeListAdapter;

    private SwipeRefreshLayout swipe_refresh;

    /**
     * A writable handle taken from the application's shared helper. refreshData reads through it
     * and the rename dialog writes title updates through it.
     */
    private SQLiteDatabase favoriteDb;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_related, container, false);

        swipe_refresh = view.findViewById(R.id.swipe_refresh);
        list_view = view.findViewById(R.id.list_view);
        view_edit = view.findViewById(R.id.view_edit);

        text_list_size = view.findViewById(R.id.text_list_size);

        view_export = view.findViewById(R.id.view_export);

        view_import = view.findViewById(R.id.view_import);


        // Pull-to-refresh runs the full query again, and refreshData stops the spinner when it
        // finishes.
        swipe_refresh.setOnRefreshListener(this::refreshData);

        // 初始化喜欢列表
        this.initFavoriteDb();
        // The order matters: refreshData queries favoriteDb and writes into likeListAdapter, so
        // both init calls must run before it.
        this.initListView();
        this.refreshData();

        view_edit.setOnClickListener(v -> {
            // There is nothing to manage when the list is empty, so the manage screen is not
            // opened.
            if(dataList==null || dataList.size()==0){
                ToastUtil.show("喜欢的列表还没有数据哦");
                return;
            }
            Intent intent = new Intent(getActivity(), LikeManageActivity.class);
            // The whole list is sent as a JSON string extra, so the manage screen gets a
            // serialized copy rather than this fragment's objects.
            intent.putExtra("pages",JsonUtils.toJsonStr(dataList));
            getActivity().startActivity(intent);
        });

        view_export.setOnClickListener(v->{
            if(getActivity()!=null){
                // The permission check runs only when the host is a MainActivity; any other host
                // skips it and goes straight on to export.
                if(getActivity() instanceof MainActivity){
                    // 检查是否有全部文件管理权限
                    boolean hasPermission = ((MainActivity)getActivity()).canManageFilesPermission();
                    if(!hasPermission){
                        ToastUtil.showLong("请授予全部文件管理权限，更方便地下载歌曲和导出等功能~");
                        return;
                    }
                }
            }
            if(dataList==null || dataList.size()==0){
                ToastUtil.show("列表暂无数据");
                return;
            }

            // This captures the list at click time. If a refresh happens while the dialog is open,
            // dataList is replaced, but the export still writes this snapshot.
            final List<SongListItem> songListItemList = dataList;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("将导出我喜欢的列表到本地文件")
                    .setNegativeButton("关闭", (dialog, which) -> {

                    })
                    .setPositiveButton("确认", (dialog, which) -> {
                        String listJsonString = JsonUtils.toJsonStr(songListItemList);
                        FileOutputStream fileOut = null;
                        OutputStreamWriter writerOut = null;
                        try {
                            File rootDir = DownloadService.getContextRootDir();
                            // The timestamp has one-second resolution. Two exports within the same
                            // second get the same name, and the second one overwrites the first,
                            // because FileOutputStream truncates an existing file.
                            String dateStr = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒").format(new Date());
                            File downloadFileDir = new File(rootDir,"qb_music");
                            if(!downloadFileDir.exists()||downloadFileDir.isDirectory()){
                                downloadFileDir.mkdirs();
                            }
                            File outFile = new File(downloadFileDir,"导出-喜欢的列表-"+dateStr+".json");
                            fileOut = new FileOutputStream(outFile);
                            writerOut = new OutputStreamWriter(fileOut, StandardCharsets.UTF_8);
                            writerOut.write(listJsonString);
                            writerOut.flush();
                            ToastUtil.showLong("已导出："+outFile.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.show("导出失败:"+e.getMessage());
                        } finally {
                            if(fileOut!=null){
                                try {
                                    fileOut.close();
                                } catch (IOException ioException) {
                                    ioException.printStackTrace();
                                }
                            }
                            if(writerOut!=null){
                                try {
                                    writerOut.close();
                                } catch (IOException ioException) {
                                    ioException.printStackTrace();
                                }
                            }
                        }
                    });
            builder.show();
        });

        view_import.setOnClickListener(v->{
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("*/*");
            getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_SELECT_FILE);
        });

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy ties the event subscription to the
        // fragment's lifetime rather than to its view's.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initFavoriteDb(){
        FavoriteSongDb favoriteSongDb = MyApplication.getInstance().favoriteSongDb;
        favoriteDb = favoriteSongDb.getWritableDatabase();
    }

    private void initListView(){
        dataList = new ArrayList<>();
        Context context = getContext();
        likeListAdapter = new LikeListAdapter(dataList);
        likeListAdapter.setOnItemClick(new LikeListAdapter.OnItemClick() {
            @Override
            public void onClick(int position, SongListItem data) {
                System.out.println("点击了："+position);
                System.out.println("点击了："+data.getTitle());
                // 先启动播放服务
                MyApplication.getInstance().startMusicService();
                // The whole favourites list is wrapped as the pages of a synthetic item. Playback
                // therefore gets every favourite plus the tapped index, not just the single song.
                SongListItem likeList = new SongListItem();
                likeList.setPages(dataList);
                MyApplication.getInstance().playMusicItem(likeList,position);
                // 切换TAB
                EventBus.getDefault().post(new ChangeTabEvent(1));
            }

            @Override
            public void onClickChild(int position, SongListItem data, int parentPosition, SongListItem parentData) {

            }

            @Override
            public void onClickDetail(int position, SongListItem data) {
                ShowMusicDetailEvent showMusicDetailEvent = new ShowMusicDetailEvent();
                showMusicDetailEvent.setSongListItem(data);
                EventBus.getDefault().post(showMusicDetailEvent);
            }

            @Override
            public void onLongClick(int position, SongListItem data) {
                // The row's tb_id is what the update below matches on. The title shown in the row
                // becomes the editor's starting text.
                Integer id = data.getTb_id();
                String title = data.getTitle();

                final EditText editText = new EditText(context);
                editText.setTextColor(Color.BLACK);
                editText.setHint("输入歌曲名称");
                editText.setText(title);

                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle("修改歌曲名称")
                        .setView(editText)
                        .setPositiveButton("确认修改", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newTitle = editText.getText().toString();
                                // A blank or whitespace-only title is ignored and the dialog
                                // simply closes. A non-blank title is stored exactly as typed,
                                // without trimming.
                                if(newTitle!=null&&!newTitle.trim().isEmpty()){
                                    // The title and id are passed as bind arguments, so quotes in
                                    // a title cannot break the SQL.
                                    favoriteDb.execSQL("update favorite_song set title = ? where tb_id = ?",new Object[]{newTitle,id});
                                    RelatedFragment.this.refreshData();
                                    ToastUtil.show("修改成功");
                                }
                            }
                        })
                        .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                builder.show();

            }
        });

        list_view.setAdapter(likeListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        list_view.setLayoutManager(layoutManager);
    }

    /**
     * Any post of RefreshLikeListEvent reloads the whole list. With EventBus's default mode, the
     * handler runs on the thread that posted the event.
     */
    @Subscribe
    public void onRefreshLikeListEvent(RefreshLikeListEvent event){
        this.refreshData();
    }

    /**
     * Range is suppressed because lint warns that getColumnIndex may return -1. Every column read
     * below is looked up by name.
     */
    @SuppressLint("Range")
    private void refreshData(){
        List<SongListItem> list = new ArrayList<>();
        // The 1=1 condition is always true, so the query returns every row, ordered newest
        // createdTime first.
        Cursor cursor = favoriteDb.rawQuery("select * from favorite_song where 1=1 order by createdTime desc", null);
        while (cursor.moveToNext()){
            int tb_id = cursor.getInt(cursor.getColumnIndex("tb_id"));
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String aid = cursor.getString(cursor.getColumnIndex("aid"));
            String bvid = cursor.getString(cursor.getColumnIndex("bvid"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            String pic = cursor.getString(cursor.getColumnIndex("pic"));
            String tag = cursor.getString(cursor.getColumnIndex("tag"));
            String upic = cursor.getString(cursor.getColumnIndex("upic"));
            String author = cursor.getString(cursor.getColumnIndex("author"));
            int play = cursor.getInt(cursor.getColumnIndex("play"));
            int videoReview = cursor.getInt(cursor.getColumnIndex("videoReview"));
            int favorites = cursor.getInt(cursor.getColumnIndex("favorites"));
            String durationStr = cursor.getString(cursor.getColumnIndex("durationStr"));
            // id and cid are read as long, since they can exceed the int range.
            long cid = cursor.getLong(cursor.getColumnIndex("cid"));
            int duration = cursor.getInt(cursor.getColumnIndex("duration"));

            SongListItem item = new SongListItem();
            item.setTb_id(tb_id);
            item.setId(id);
            item.setTitle(title);
            item.setAid(aid);
            item.setBvid(bvid);
            item.setDescription(description);
            item.setPic(pic);
            item.setTag(tag);
            item.setUpic(upic);
            item.setAuthor(author);
            item.setPlay(play);
            item.setVideoReview(videoReview);
            item.setFavorites(favorites);
            item.setDurationStr(durationStr);
            item.setCid(cid);
            item.setDuration(duration);
            list.add(item);
        }
        // The cursor is closed only after all rows have been copied into SongListItem objects.
        cursor.close();
        dataList = list;
        // The adapter and dataList now share the same list instance. A position reported by an
        // adapter click therefore indexes straight into dataList, which the tap handler relies on.
        likeListAdapter.setmDataList(list);
        likeListAdapter.notifyDataSetChanged();
        // The spinner is cleared on every refresh, whether or not a swipe started it.
        swipe_refresh.setRefreshing(false);
    }

    /**
     * Only the "MusicPlayStateReceiver.init" action does anything: if an item is playing, every
     * row is redrawn. The adapter null check covers calls that arrive before onCreateView has
     * built it, and all other actions are ignored.
     */
    public void notifyPlayState(String action, Context context, Intent intent){
        switch (action){
            case "MusicPlayStateReceiver.init":
                if(MusicPlayerService.playItem!=null){
                    if(likeListAdapter!=null){
                        likeListAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }
    }
}
