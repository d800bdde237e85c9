/*
 * Drives the now-playing screen: a lyric list kept in step with playback, poster and title, seek
 * bar, transport buttons, play-mode and favorite toggles, and an optional muted video that tracks
 * the audio. User actions leave as broadcasts ("intentPlay", "intentPrev", "intentNext",
 * "intentSeekTo") or EventBus posts. Playback state comes back through notifyPlayState and the
 * static fields of MusicPlayerService. Favorites and a lyric cache share one SQLite handle.
 * onCreateView must run before notifyPlayState, because it binds every view and creates the video
 * player and lyric adapter that the state handling uses.
 */
package top.fenrivel.qbmusic.fragment;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import top.fenrivel.qbmusic.MyApplication;
import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.adapter.LrcListAdapter;
import top.fenrivel.qbmusic.api.service.ISongDataService;
import top.fenrivel.qbmusic.api.service.impl.BiliSongDataServiceImpl;
import top.fenrivel.qbmusic.database.FavoriteSongDb;
import top.fenrivel.qbmusic.entity.LrcLine;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.enums.PlayerPlayMode;
import top.fenrivel.qbmusic.events.RefreshIsLikeEvent;
import top.fenrivel.qbmusic.events.RefreshLikeListEvent;
import top.fenrivel.qbmusic.events.ShowMusicDetailEvent;
import top.fenrivel.qbmusic.popup.PlayListPopupWindow;
import top.fenrivel.qbmusic.service.MusicPlayerService;
import top.fenrivel.qbmusic.utils.JsonUtils;
import top.fenrivel.qbmusic.utils.TextUtils;
import top.fenrivel.qbmusic.utils.ToastUtil;

/**
 * Mirrors the service's playback state in its own fields (duration, currentPosition, lyric list),
 * so progress events can be compared against the last known values.
 */
public class LyricFragment extends Fragment {
    private PlayerView video_player_view;
    private RecyclerView list_view_lrc;
    private ImageView img_mini_poster;
    private ImageView img_poster;
    private TextView text_music_name;
    private SeekBar music_player_seekBar;
    private ImageButton bt_play;
    private Button bt_play_video;
    private Button bt_play_pause;
    private TextView text_play_duration;
    private TextView text_play_position;
    private ImageButton bt_prev;
    private ImageButton bt_next;
    private ImageButton bt_detail;
    private ImageButton bt_like;
    private ImageButton bt_play_mode;
    private LrcListAdapter lrcListAdapter;
    private View bt_list;
    private PlayListPopupWindow playListPopupWindow;
    private LinearLayoutManager lrcLayoutManager;
    private View view_name;


    /**
     * Total length in milliseconds, taken from the ready action; it stays 0 until then, and the
     * progress handler skips any division while it is 0.
     */
    private long duration;
    /**
     * Last position reported by the service; the progress handler recomputes the lyric line only
     * when a new report differs from this value.
     */
    private long currentPosition;
    /**
     * Target position computed while the user drags the seek bar; it is sent to the service only
     * when the drag ends.
     */
    private long dragPosition;

    /**
     * True while the user drags; progress reports then leave the seek bar alone so it does not
     * jump back under the finger.
     */
    private boolean moveProgressBar = false;
    /**
     * Records that the user opened the video, so a later play action resumes it; closing the video
     * clears it.
     */
    private boolean playMvFlag = false;
    /**
     * Result of the last favorite_song lookup in refreshLikeImg; the like button uses it to choose
     * between adding and removing.
     */
    private boolean likeFlag;
    /**
     * Null when the current song has no lyrics; updateLrcIndex then does nothing.
     */
    private List<LrcLine> currentLrcList;
    /** The song whose lyrics were asked for last; a lookup for any other song shows nothing. */
    private SongListItem lrcSongItem;
    private boolean newSong = false;
    /**
     * Remote lyric source, queried by song title when the local cache has no entry.
     */
    private ISongDataService songDataService = new BiliSongDataServiceImpl();

    /**
     * Video-only companion to the audio played by the service; initPlayer mutes it.
     */
    private ExoPlayer video_player;
    /**
     * Same preferences file that initCurrentPlayData restores the play list, item, position and
     * mode from.
     */
    private SharedPreferences sharedPreferences;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lyric, container, false);

        video_player_view = view.findViewById(R.id.video_player_view);
        list_view_lrc = view.findViewById(R.id.list_view_lrc);
        img_mini_poster = view.findViewById(R.id.img_mini_poster);
        img_poster = view.findViewById(R.id.img_poster);
        text_music_name = view.findViewById(R.id.text_music_name);
        music_player_seekBar = view.findViewById(R.id.music_player_seekBar);
        bt_play = view.findViewById(R.id.bt_play);
        bt_play_video = view.findViewById(R.id.bt_play_video);
        bt_play_pause = view.findViewById(R.id.bt_play_pause);
        text_play_duration = view.findViewById(R.id.text_play_duration);
        text_play_position = view.findViewById(R.id.text_play_position);
        bt_prev = view.findViewById(R.id.bt_prev);
        bt_next = view.findViewById(R.id.bt_next);
        bt_list = view.findViewById(R.id.bt_list);
        bt_like = view.findViewById(R.id.bt_like);
        bt_detail = view.findViewById(R.id.bt_detail);
        view_name = view.findViewById(R.id.view_name);
        bt_play_mode = view.findViewById(R.id.bt_play_mode);

        WindowManager windowManager = getActivity().getWindowManager();
        playListPopupWindow = new PlayListPopupWindow(getContext(), windowManager);
        bt_list.setOnClickListener(v -> {
            playListPopupWindow.show(view);
        });

        // The database must be open before refreshLikeImg or findSongLrc run, and initPlayer needs
        // video_player_view, which is already bound.
        initFavoriteDb();
        initPlayer();

        bt_play.setOnClickListener(v -> {
            // The first branch covers a play list and item restored from preferences while the
            // service is not yet running; the application then starts playback of that item. In
            // every other case a plain toggle broadcast goes to the service.
            if (!MusicPlayerService.musicServiceReady && MusicPlayerService.playList != null && MusicPlayerService.playPosition != null && MusicPlayerService.playItem != null) {
                //处于应用开启但通知栏关闭状态，单击播放按钮时应先对服务启动和初始化
                MyApplication.getInstance().playMusicItem(MusicPlayerService.playItem, MusicPlayerService.playPosition, 2);
            } else {
                //通知service开始或暂停播放
                Intent intent = new Intent();
                intent.setAction("intentPlay");
                getActivity().sendBroadcast(intent);
            }
        });

        // Prev and next carry no extras; the service picks the track from its own list and play
        // mode.
        bt_prev.setOnClickListener(v -> {
            //通知service上一首
            Intent intent = new Intent();
            intent.setAction("intentPrev");
            getActivity().sendBroadcast(intent);
        });

        bt_next.setOnClickListener(v -> {
            //通知service下一首
            Intent intent = new Intent();
            intent.setAction("intentNext");
            getActivity().sendBroadcast(intent);
        });

        bt_play_video.setOnClickListener(v -> {
            // Without a video URL only a toast is shown and the poster layout stays as it is.
            if (MusicPlayerService.playUrl == null || MusicPlayerService.playUrl.getVideoBaseUrl() == null) {
                ToastUtil.show("这首歌没有播放地址哦");
                return;
            }
            // The flag is set before starting, so a play action arriving while the video loads
            // also resumes it.
            playMvFlag = true;
            bt_play_video.setVisibility(View.INVISIBLE);
            img_poster.setVisibility(View.INVISIBLE);
            bt_play_pause.setVisibility(View.VISIBLE);
            video_player_view.setVisibility(View.VISIBLE);

            doPlayMv();
        });

        // Clearing the flag first keeps later play actions from restarting the closed video.
        bt_play_pause.setOnClickListener(v -> {
            playMvFlag = false;
            onClickCloseMv();
        });


        music_player_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is a 0–100 percent of duration. For example, progress 37 with
                    // duration 240000 gives 37 * 240000 / 100 = 88800 ms. The product is computed
                    // as long, because duration is long.
                    dragPosition = progress * duration / 100;
                    updatePlayProgressText(dragPosition, duration);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Set here and cleared on release; in between, progress reports skip the seek bar.
                moveProgressBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The flag is cleared before the seek is sent, so the next progress report moves
                // the bar to the new position.
                moveProgressBar = false;
                //停止拖动进度条滑动
                Intent intent = new Intent();
                intent.setAction("intentSeekTo");
                intent.putExtra("position", dragPosition);
                getActivity().sendBroadcast(intent);
            }
        });

        // The toggle trusts likeFlag as set by the last refreshLikeImg call.
        bt_like.setOnClickListener(v -> {
            if (likeFlag) {
                doDislike();
            } else {
                doLike();
            }
        });

        // The title view below posts the same event; both pass the current service item, which may
        // be null.
        bt_detail.setOnClickListener(v -> {
            ShowMusicDetailEvent showMusicDetailEvent = new ShowMusicDetailEvent();
            showMusicDetailEvent.setSongListItem(MusicPlayerService.playItem);
            EventBus.getDefault().post(showMusicDetailEvent);
        });

        view_name.setOnClickListener(v -> {
            ShowMusicDetailEvent showMusicDetailEvent = new ShowMusicDetailEvent();
            showMusicDetailEvent.setSongListItem(MusicPlayerService.playItem);
            EventBus.getDefault().post(showMusicDetailEvent);
        });

        // Loaded only after bt_play_mode is bound, because refreshBtPlayMode reads the stored mode
        // and sets its icon.
        sharedPreferences = getActivity().getSharedPreferences("MyMusicCurrentPlayData", Context.MODE_PRIVATE);
        refreshBtPlayMode();
        bt_play_mode.setOnClickListener(v -> {
            // Reads the stored mode (ORDER when absent), advances it, and lets setBtPlayMode save
            // and apply it.
            int playerPlayMode = sharedPreferences.getInt("playerPlayMode", PlayerPlayMode.ORDER);
            int newMode = PlayerPlayMode.nextMode(playerPlayMode);
            setBtPlayMode(newMode);
        });

        // The adapter starts with whatever list is current; setLrcListData later swaps lists and
        // refreshes it.
        lrcListAdapter = new LrcListAdapter(currentLrcList);
        list_view_lrc.setAdapter(lrcListAdapter);
        // Kept in a field so updateLrcIndex can measure a row and scroll with an offset.
        lrcLayoutManager = new LinearLayoutManager(getActivity());
        list_view_lrc.setLayoutManager(lrcLayoutManager);

        // Touching the list suspends lyric auto-scroll. The listener returns false so the
        // RecyclerView still handles the scroll itself.
        list_view_lrc.setOnTouchListener(new View.OnTouchListener() {
            // Shared by every touch on this list, so a newer touch can cancel the release of an
            // older one.
            private long lastDownTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //用户触摸歌词列表时暂停自动滚动
                        lastDownTime = System.currentTimeMillis();
                        isTouchLrcListView = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // After release, a thread waits 1.5 s and resumes auto-scroll only if no
                        // newer touch-down happened. For example, down at t=0 then up: at t≈1500
                        // the gap is 1500, so the flag clears. If the user touches again at
                        // t=1000, the gap is 500 and the flag stays set until that touch's own
                        // release thread runs.
                        new Thread(() -> {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            long currentTimeMillis = System.currentTimeMillis();
                            if (currentTimeMillis - lastDownTime >= 1500) {
                                isTouchLrcListView = false;
                            }
                        }).start();
                        break;
                }
                return false;
            }
        });

        //初始化当前播放数据
        initCurrentPlayData();

        return view;
    }

    private void initFavoriteDb() {
        MyApplication myApplication = MyApplication.getInstance();
        FavoriteSongDb favoriteSongDb = myApplication.favoriteSongDb;
        // This one writable handle serves both favorite_song and the song_lrc lyric cache. It is
        // the application's shared handle, so it stays open when the view goes.
        favoriteDb = favoriteSongDb.getWritableDatabase();
    }

    /**
     * Shows the icon for the stored mode only; unlike setBtPlayMode, it neither saves nor shows a
     * toast.
     */
    private void refreshBtPlayMode() {
        int playerPlayMode = sharedPreferences.getInt("playerPlayMode", PlayerPlayMode.ORDER);
        Integer imgId = PlayerPlayMode.getImgId(playerPlayMode);
        if (imgId != null) {
            bt_play_mode.setImageResource(imgId);
        }
    }

    /**
     * Only a mode that has an icon is applied. The value is written synchronously with commit and
     * also copied into the service's static field, so the stored and live values match.
     */
    private void setBtPlayMode(int playMode) {
        String name = PlayerPlayMode.formatText(playMode);
        Integer imgId = PlayerPlayMode.getImgId(playMode);
        if (imgId != null) {
            bt_play_mode.setImageResource(imgId);
            ToastUtil.show(name);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt("playerPlayMode", playMode);
            edit.commit();
            MusicPlayerService.playerPlayMode = playMode;
        }
    }

    /**
     * Delivered because the fragment registers with EventBus in onCreate.
     */
    @Subscribe
    public void onRefreshIsLikeEvent(RefreshIsLikeEvent refreshIsLikeEvent) {
        refreshLikeImg();
    }

    /**
     * A song counts as liked when favorite_song holds any row with its cid. With no current item,
     * both the flag and the icon keep their previous state.
     */
    private void refreshLikeImg() {
        if (MusicPlayerService.playItem != null) {
            Long cid = MusicPlayerService.playItem.getCid();
            Cursor cursor = favoriteDb.rawQuery("select id from favorite_song where cid = " + cid, null);
            likeFlag = cursor.moveToNext();
            cursor.close();
            if (likeFlag) {
                bt_like.setImageResource(R.drawable.ic_icon_like);
            } else {
                bt_like.setImageResource(R.drawable.ic_icon_dislike);
            }
        }
    }

    /**
     * Copies the current item into a favorite_song row stamped with the current time in
     * milliseconds. insert returns -1 on failure, and the icon is refreshed only on success. The
     * list-refresh event is posted either way.
     */
    private void doLike() {
        if (MusicPlayerService.playItem != null) {
            SongListItem playItem = MusicPlayerService.playItem;
            Long cid = playItem.getCid();
            final ContentValues values = new ContentValues();
            values.put("id", playItem.getId());
            values.put("cid", cid);
            values.put("title", playItem.getTitle());
            values.put("aid", playItem.getAid());
            values.put("bvid", playItem.getBvid());
            values.put("description", playItem.getDescription());
            values.put("pic", playItem.getPic());
            values.put("tag", playItem.getTag());
            values.put("upic", playItem.getUpic());
            values.put("author", playItem.getAuthor());
            values.put("play", playItem.getPlay());
            values.put("videoReview", playItem.getVideoReview());
            values.put("favorites", playItem.getFavorites());
            values.put("duration", playItem.getDuration());
            values.put("createdTime", System.currentTimeMillis());
            long rowId = favoriteDb.insert("favorite_song", null, values);
            if (rowId != -1) {
                ToastUtil.show("收藏成功");
                refreshLikeImg();
            } else {
                ToastUtil.show("收藏失败");
            }

            EventBus.getDefault().post(new RefreshLikeListEvent());
        }
    }


    /**
     * Removal waits for confirmation. Confirming deletes every favorite_song row with the cid,
     * refreshes the icon and tells lists to reload. The negative button just closes the dialog.
     */
    private void doDislike() {
        if (MusicPlayerService.playItem != null) {
            SongListItem playItem = MusicPlayerService.playItem;
            Long cid = playItem.getCid();
            // The cid is captured when the dialog opens, so confirming removes that song even if
            // the track has changed since.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle("提醒")
                    .setMessage("确认取消收藏吗？")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            favoriteDb.execSQL("delete from favorite_song where cid = " + String.valueOf(cid));
                            refreshLikeImg();
                            EventBus.getDefault().post(new RefreshLikeListEvent());
                        }
                    })
                    .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        }
    }

    /**
     * Restores the poster layout first, then stops the player; playMvFlag is left to the caller.
     */
    private void onClickCloseMv() {
        bt_play_pause.setVisibility(View.INVISIBLE);
        video_player_view.setVisibility(View.INVISIBLE);
        bt_play_video.setVisibility(View.VISIBLE);
        img_poster.setVisibility(View.VISIBLE);

        doStopMv();
    }

    /**
     * The static URL is checked again here because the service may have changed it; without one,
     * the video view is closed.
     */
    private void doPlayMv() {
        if (MusicPlayerService.playUrl != null && MusicPlayerService.playUrl.getVideoBaseUrl() != null) {
            playVideo(MusicPlayerService.playUrl.getVideoBaseUrl());
        } else {
            onClickCloseMv();
        }
    }

    private void doPauseMv() {
        video_player.pause();
    }

    private void doStopMv() {
        video_player.stop();
    }

    /**
     * Stops any current video before attaching the new source. Each HTTP request carries a fixed
     * desktop browser user agent and a referer header. prepare followed by setPlayWhenReady(true)
     * starts playback as soon as enough is buffered.
     */
    private void playVideo(String videoPlayUrl) {
        video_player_view.setVisibility(View.VISIBLE);
        bt_play_video.setVisibility(View.INVISIBLE);
        bt_play_pause.setVisibility(View.VISIBLE);

        video_player.stop();

        Map<String, String> header = new HashMap<>();
        header.put("referer", "https://www.bilibili.com");
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        factory.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        factory.setDefaultRequestProperties(header);

        MediaSource mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(videoPlayUrl));
        video_player.setMediaSource(mediaSource);
        video_player.prepare();
        video_player.setPlayWhenReady(true);
    }

    /**
     * Volume 0 keeps the video silent, since the service plays the audio. The listener only logs
     * events.
     */
    private void initPlayer() {
        video_player = new ExoPlayer.Builder(getContext()).build();
        video_player.setVolume(0f);

        video_player.addListener(new Player.Listener() {
            @Override
            public void onEvents(Player player, Player.Events events) {
                System.out.println("接收到事件onEvents=>" + events.toString());
            }
        });
        video_player_view.setPlayer(video_player);
    }

    @SuppressLint("Range")
    private void findSongLrc(SongListItem songListItem) {
        // Cleared first so the previous song's lyrics are not shown while the lookup runs.
        setLrcListData(null);
        lrcSongItem = songListItem;
        boolean matchedLrc = false;
        if (songListItem != null) {
            String bvid = songListItem.getBvid();
            Long cid = songListItem.getCid();
            String title = songListItem.getTitle();
            if (cid != null) {
                // Ordering by tb_id descending makes the most recently stored copy win when a cid
                // has several rows.
                Cursor cursor = favoriteDb.rawQuery("select * from song_lrc where cid = " + cid + " order by tb_id desc", null);
                if (cursor.moveToNext()) {
                    String field1 = cursor.getString(cursor.getColumnIndex("field1"));
                    List<LrcLine> lrcLineList = TextUtils.parseLrcLine(field1);
                    setLrcListData(lrcLineList);
                    matchedLrc = true;
                }
                cursor.close();
            }
            if (!matchedLrc) {
                new Thread(() -> {
                    try {

                        String songLrcString = songDataService.findSongLrc(title);
                        if (songLrcString != null && !songLrcString.trim().isEmpty()) {
                            if (cid != null && bvid != null) {
                                final ContentValues values = new ContentValues();
                                values.put("title", title);
                                values.put("bvid", bvid);
                                values.put("cid", cid);
                                values.put("field1", songLrcString);
                                favoriteDb.insert("song_lrc", null, values);
                            }
                        }
                        List<LrcLine> lrcLineList = TextUtils.parseLrcLine(songLrcString);
                        // The adapter is updated on the UI thread, because this runs on the
                        // background lookup thread, and only while this song is still the one
                        // asked for last.
                        getActivity().runOnUiThread(() -> {
                            if (songListItem == lrcSongItem) {
                                setLrcListData(lrcLineList);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        }
    }

    /**
     * The field and the adapter get the same list, so indices from updateLrcIndex match adapter
     * rows. The highlight is reset to 0 so an old index never points past a shorter new list.
     */
    private void setLrcListData(List<LrcLine> lrcLineList) {
        currentLrcList = lrcLineList;
        lrcListAdapter.setCurrentLrcIndex(0);
        lrcListAdapter.setmDataList(lrcLineList);
        lrcListAdapter.notifyDataSetChanged();
    }

    /**
     * Picks the last line whose start time is at or before the position, stopping at the first
     * later line, so lines must be sorted by start time. For example, with starts 0, 5000 and
     * 12000 and position 7000, index 1 is chosen. A position before the first start still gives 0.
     */
    private void updateLrcIndex(long currentPlayPosition) {
        if (currentLrcList != null) {
            int currentLrcIndex = 0;
            for (int i = 0; i < currentLrcList.size(); i++) {
                LrcLine lrcLine = currentLrcList.get(i);
                long startTime = lrcLine.getStartTime();
                if (currentPlayPosition < startTime) {
                    break;
                }
                currentLrcIndex = i;

            }
            lrcListAdapter.setCurrentLrcIndex(currentLrcIndex);
            lrcListAdapter.notifyDataSetChanged();
            // Scrolls only when the user is not touching the list. The offset centers the line,
            // using the first visible row's height: a 1200 px list with 80 px rows gives (1200 -
            // 80) / 2 = 560. With no rows laid out, the height is 0 and the offset is half the
            // list height.
            if (!isTouchLrcListView) {
                View view = lrcLayoutManager.getChildAt(0);
                int height = 0;
                if (view == null) {
                    height = 0;
                } else {
                    height = view.getHeight();
                }
                int recyHeight = list_view_lrc.getHeight();
                int offset = (recyHeight - height) / 2;
                lrcLayoutManager.scrollToPositionWithOffset(currentLrcIndex, offset);
            }
        }
    }

    /**
     * Opened in initFavoriteDb; used by the like code on the UI thread and by the lyric lookup
     * thread.
     */
    private SQLiteDatabase favoriteDb;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Entry point for playback state, keyed by action string; unknown actions are ignored. Values
     * arrive as intent extras or through MusicPlayerService's static fields.
     */
    public void notifyPlayState(String action, Context context, Intent intent) {
        switch (action) {
            // A new song closes any open video, shows its title and poster, refreshes the like
            // icon and starts the lyric lookup.
            case "MusicPlayStateReceiver.init":
                onClickCloseMv();
                if (MusicPlayerService.playItem != null) {
                    String title = MusicPlayerService.playItem.getTitle();
                    String pic = MusicPlayerService.playItem.getPic();
                    text_music_name.setText(title);
                    if (pic != null) {
                        // A protocol-relative poster URL gets an "http:" prefix so Glide can load
                        // it.
                        if (pic.startsWith("//")) {
                            pic = "http:" + pic;
                        }
                        Glide.with(getContext()).load(pic).into(img_poster);
                        Glide.with(getContext()).load(pic).into(img_mini_poster);
                    }
                }
                newSong = true;
                refreshLikeImg();
                //查询歌曲歌词
                findSongLrc(MusicPlayerService.playItem);
                break;
            case "MusicPlayStateReceiver.ready":
                // Both extras default to 0 when absent, which keeps the seek bar idle in the
                // progress branch.
                duration = intent.getLongExtra("duration", 0);
                currentPosition = intent.getLongExtra("currentPosition", 0);
                System.out.println("总时长duration: " + duration);
                updatePlayProgressText(currentPosition, duration);
                newSong = false;
                break;
            // The video resumes only if the user opened it; pause and end act on it
            // unconditionally.
            case "MusicPlayStateReceiver.play":
                bt_play.setImageResource(R.drawable.ic_icon_pause);
                if (playMvFlag) {
                    video_player.play();
                }
                isPlaying = true;
                break;
            case "MusicPlayStateReceiver.pause":
                bt_play.setImageResource(R.drawable.ic_icon_play);
                video_player.pause();
                isPlaying = false;
                break;
            case "MusicPlayStateReceiver.end":
                bt_play.setImageResource(R.drawable.ic_icon_play);
                video_player.stop();
                isPlaying = false;
                break;
            case "MusicPlayStateReceiver.progress":
                long currentPlayPosition = intent.getLongExtra("currentPosition", 0);
                // The lyric line is recomputed only when the position moves. The stored position
                // is then updated for the next comparison.
                if (currentPlayPosition != currentPosition) {
                    updateLrcIndex(currentPlayPosition);
                }
                currentPosition = currentPlayPosition;
                if (!moveProgressBar) {
                    if (duration > 0) {
                        // Long division truncates the percent. For example, 90000 * 100 / 240000
                        // = 37. The duration > 0 check above avoids dividing by zero before the
                        // ready event arrives.
                        music_player_seekBar.setProgress((int) (currentPosition * 100 / duration));
                        updatePlayProgressText(currentPosition, duration);

                        // Keeps the video within 100 ms of the audio position. For example, audio
                        // at 50000 and video at 49850 differ by 150, so the video seeks to 50000;
                        // at 49950 the difference is 50 and the video is left alone. The local
                        // variable shadows the field, and this.currentPosition is the audio
                        // position.
                        if (video_player.isPlaying()){
                            long currentPosition = video_player.getCurrentPosition();
                            if (Math.abs(currentPosition-this.currentPosition)>100){
                                video_player.seekTo(this.currentPosition);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Used both for service reports and for drag previews, where currentPosition is the drag
     * target.
     */
    private void updatePlayProgressText(long currentPosition, long duration) {
        text_play_duration.setText(TextUtils.formatTime(duration));
        text_play_position.setText(TextUtils.formatTime(currentPosition));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is created in onCreateView, so it is released when the view goes. The
        // database handle is the application's shared one and stays open.
        video_player.release();
    }

    /**
     * Set on touch-down; cleared by the delayed release thread or by activePage. While it is set,
     * auto-scroll is paused.
     */
    private transient boolean isTouchLrcListView = false;
    private transient boolean isTouchLrcListViewCanUpdate = false;
    private boolean isPlaying = false;

    /**
     * Clears the touch flag so lyric auto-scroll resumes at the next progress update.
     */
    public void activePage() {
        isTouchLrcListView = false;
    }

    /**
     * Copies saved playback data into the service's static fields. Position and mode are set
     * before any JSON parsing, so they survive a parse failure. A parse exception is printed and
     * skips the fields after it, so a bad list also leaves the item unrestored. When an item is
     * restored, an init broadcast carries it as JSON with duration and position set to 0.
     */
    private void initCurrentPlayData() {
        //歌单、正在播放歌曲、播放模式
        try {
            int playPosition = sharedPreferences.getInt("playPosition", 0);
            int playerPlayMode = sharedPreferences.getInt("playerPlayMode", PlayerPlayMode.ORDER);
            String playItem = sharedPreferences.getString("playItem", "");
            String playList = sharedPreferences.getString("playList", "");

            MusicPlayerService.playPosition = playPosition;
            MusicPlayerService.playerPlayMode = playerPlayMode;

            if (playList != null && !playList.isEmpty()) {
                MusicPlayerService.playList = JsonUtils.jsonToObj(playList, new TypeReference<List<SongListItem>>() {
                });
            }
            if (playItem != null && !playItem.isEmpty()) {
                MusicPlayerService.playItem = JsonUtils.jsonToObj(playItem, SongListItem.class);
                Intent intent = new Intent();
                intent.setAction("MusicPlayStateReceiver.init");
                intent.putExtra("duration", 0);
                intent.putExtra("currentPosition", 0);
                intent.putExtra("data", JsonUtils.toJsonStr(MusicPlayerService.playItem));
                getActivity().sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
