/*
 * Runs background music playback as an Android service around one ExoPlayer, keeping the current
 * list, index, item and play mode in static fields that other classes can read. Play requests
 * arrive as a start intent or a private broadcast and pass through doReceivePlaySong to
 * changePlayMusic. changePlayMusic uses a worker thread to look for a downloaded file in the
 * download_list table and to ask songDataService for a stream URL, then hands the file or URL to
 * the player on the main thread. Player state changes, a 500 ms progress tick and song switches go
 * out as MusicPlayStateReceiver broadcasts and refresh the notification, and when a track ends the
 * play mode picks what comes next. Notification buttons, media keys and audio focus changes all
 * call the same play, pause, previous and next helpers, and onCreate must run first because it
 * builds the player, opens the database and restores the last list.
 */
package top.fenrivel.qbmusic.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.fenrivel.qbmusic.MainActivity;
import top.fenrivel.qbmusic.MyApplication;
import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.api.service.ISongDataService;
import top.fenrivel.qbmusic.api.service.impl.BiliSongDataServiceImpl;
import top.fenrivel.qbmusic.broadcast.HeadphoneReceiver;
import top.fenrivel.qbmusic.broadcast.MediaSessionManager;
import top.fenrivel.qbmusic.broadcast.MusicControlReceiver;
import top.fenrivel.qbmusic.broadcast.MusicDataSendReceiver;
import top.fenrivel.qbmusic.broadcast.SystemMediaControlReceiver;
import top.fenrivel.qbmusic.database.FavoriteSongDb;
import top.fenrivel.qbmusic.entity.DownloadBean;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.entity.SongUrl;
import top.fenrivel.qbmusic.enums.PlayerPlayMode;
import top.fenrivel.qbmusic.utils.JsonUtils;
import top.fenrivel.qbmusic.utils.ToastUtil;

// 手机后台播放
public class MusicPlayerService extends Service {

    // 当前播放列表中位置
    public static Integer playPosition;
    // 播放列表
    public static List<SongListItem> playList;
    // 来源播放项
    public static SongListItem parentPlayItem;
    /**
     * Item being played or loaded; changePlayMusic sets it before its delayed fetch, so the worker
     * thread can compare against it and the saved state and notification show the latest pick.
     */
    public static SongListItem playItem;
    // 播放模式，0 列表播放，1 列表循环，2 随机播放，3 单曲循环
    public static int playerPlayMode = PlayerPlayMode.ORDER;
    /**
     * Built in initPlayer during onCreate, then stopped and released in onDestroy.
     */
    private ExoPlayer player;
    /**
     * Progress ticker that re-posts itself every 500 ms on mainHandler; onDestroy removes it
     * before the player is released.
     */
    private Runnable runnable;
    // 播放地址
    public static SongUrl playUrl;


    // 通知栏 小窗口播放控制条
    private NotificationManager notificationManager;

    /**
     * Must match the channel id literal that showNotification passes to
     * NotificationCompat.Builder.
     */
    private static final String CHANNEL_ID = "music_channel";
    private static final String CHANNEL_NAME = "音乐播放控制";
    /**
     * The same id goes to notify and startForeground, so each update replaces the one foreground
     * notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1001;
    private MusicControlReceiver musicControlReceiver;
    private SystemMediaControlReceiver systemMediaControlReceiver;
    private MediaSessionManager mediaSessionManager;

    @Override
    public @Nullable IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; they reach the service through start intents
        // and broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("music player service ： onStartCommand");
        // 系统重启服务时 intent 可能为空
        if (intent == null) {
            return START_STICKY;
        }
        // Extras: data is a JSON SongListItem, dataType tells doReceivePlaySong how to read it (1
        // when absent), and position is the index to play (0 when absent).
        int position = intent.getIntExtra("position", 0);
        int dataType = intent.getIntExtra("dataType", 1);
        String data = intent.getStringExtra("data");
        // Blank data means there is nothing to play, yet the service stays sticky and keeps
        // running.
        if (data == null || data.trim().isEmpty()) {
            System.out.println("歌曲为空");
            return START_STICKY;
        }
        // doReceivePlaySong returns at once if this gives null.
        SongListItem songListItem = JsonUtils.jsonToObj(data, SongListItem.class);
        doReceivePlaySong(songListItem, dataType, position);
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared again in onDestroy, so other classes can read it to tell whether a service
        // instance exists.
        musicServiceReady = true;

        // 获取通知管理器
        notificationManager = getSystemService(NotificationManager.class);
        // Checked only here. If notifications are off now, no channel or notification is created,
        // startForeground is not called, and updateNotifyData returns early for the rest of this
        // instance's life.
        hasNotifyPermission = notificationManager.areNotificationsEnabled();
        System.out.println("是否有通知权限：" + hasNotifyPermission);

        // Must be set before initCurrentPlayData reads it below.
        sharedPreferences = getSharedPreferences(playDataSharedPreferencesKey, Context.MODE_PRIVATE);
        // getLocalAudioFile needs this handle, and every song switch calls it.
        initFavoriteDb();

        //系统多媒体控制
        systemMediaControlReceiver = new SystemMediaControlReceiver();
        // Passes hardware and system media buttons to the listener below as an action and key
        // code.
        mediaSessionManager = new MediaSessionManager(getApplicationContext());
        mediaSessionManager.setSystemMediaControlListener((action, keyCode) -> {
            // Keys are handled only on key down and only while audio focus is not marked lost.
            // playerPlay clears that mark.
            if (action == KeyEvent.ACTION_DOWN && !audio_Focus_loss) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        playerPlayToggle();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        //0 列表播放，1 列表循环，2 随机播放，3 单曲循环
                        if (PlayerPlayMode.RANDOM == playerPlayMode) {
                            playerRandomPlay();
                        } else {
                            playerNextLoop();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        playerPrev();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        // A play key while already playing skips ahead instead, using the same
                        // random-or-next choice as the next key.
                        if (player.isPlaying()) {
                            //0 列表播放，1 列表循环，2 随机播放，3 单曲循环
                            if (PlayerPlayMode.RANDOM == playerPlayMode) {
                                playerRandomPlay();
                            } else {
                                playerNextLoop();
                            }
                        } else {
                            playerPlay();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        playerPause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        // stop moves the player to idle, and it needs prepare again before it can
                        // play.
                        playerStop();
                        break;
                }
            }
        });

        /*
         * 初始化播放器
         */
        initPlayer();
        // 恢复上次的播放数据
        initCurrentPlayData();
        // 播放列表控制广播
        regMusicPlayBroadcast();
        // 通知栏播放控制
        if (hasNotifyPermission) {
            // 创建通知通道
            createNotificationChannel();
            // 显示通知
            showNotification();
        }

        runnable = new Runnable() {
            @Override
            public void run() {
                sendMusicStateBroadcast("MusicPlayStateReceiver.progress", null);
                mainHandler.postDelayed(this, 500); // 每500ms更新一次进度
            }
        };
        // Starts the ticker, which keeps running while paused, so listeners go on receiving
        // duration and position.
        mainHandler.post(runnable);

        /*
         *  获取音频焦点
         */
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requests lasting focus for music once, at creation. The listener is kept in a field so
        // onDestroy can abandon that same instance.
        audioManager.requestAudioFocus(audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            // Whether the player was playing at the last loss, so that regaining focus resumes
            // only music the loss interrupted.
            private boolean preChangePlayState = false;

            // 音频焦点,1表示获得焦点，-1表示长时间失去焦点，-2表示短暂失去焦点，-3表示短暂失去焦点但可降低音量
            @Override
            public void onAudioFocusChange(int focusChange) {
                System.out.println("音频焦点变化：" + focusChange);
                // Every other value, including -1, -2 and -3, pauses.
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    if (preChangePlayState) {
                        playerPlay();
                        audio_Focus_loss = false;
                    }
                } else {
                    // Recorded before pausing, since isPlaying is false afterwards. Two losses in
                    // a row (say -2 then -1) overwrite it with false because the first already
                    // paused, so the final gain does not resume.
                    preChangePlayState = player.isPlaying();
                    audio_Focus_loss = true;
                    playerPause();
                }
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    }


    /**
     * Opened in onCreate under playDataSharedPreferencesKey; it holds playItem and playList as
     * JSON strings plus playPosition.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Preferences file name; it is public so other classes can open the same stored play data.
     */
    public static final String playDataSharedPreferencesKey = "MyMusicCurrentPlayData";

    private void initFavoriteDb() {
        MyApplication instance = MyApplication.getInstance();
        FavoriteSongDb favoriteSongDb = instance.favoriteSongDb;
        // Borrows the application's FavoriteSongDb helper and keeps the writable handle for the
        // service's life, for getLocalAudioFile to query.
        favoriteDb = favoriteSongDb.getWritableDatabase();
    }

    /**
     * Persists the current item, list and index so initCurrentPlayData can restore them after a
     * restart; changePlayMusic calls this on every song change.
     */
    private void saveCurrentPlayData() {
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Writes nothing if any piece is missing, so this method never stores a partial set.
            if (playItem == null || playPosition == null || playList == null) {
                return;
            }
            editor.putString("playItem", JsonUtils.toJsonStr(playItem));
            editor.putString("playList", JsonUtils.toJsonStr(playList));
            editor.putInt("playPosition", playPosition);
            // apply writes in the background, so the main thread does not wait on disk.
            editor.apply();
        } catch (Exception e) {
            // Serialization failures are only logged, and playback goes on.
            e.printStackTrace();
        }
    }

    /**
     * Restores the saved state into the static fields without loading media. The player stays
     * empty until intentPlay finds playUrl null and calls initUrlListAndAutoPlay.
     */
    private void initCurrentPlayData() {
        try {
            // With nothing saved, the index becomes 0 and the mode ORDER.
            int playPosition = sharedPreferences.getInt("playPosition", 0);
            int playerPlayMode = sharedPreferences.getInt("playerPlayMode", PlayerPlayMode.ORDER);
            String playItem = sharedPreferences.getString("playItem", "");
            String playList = sharedPreferences.getString("playList", "");

            MusicPlayerService.playPosition = playPosition;
            MusicPlayerService.playerPlayMode = playerPlayMode;

            if (playItem != null && !playItem.isEmpty()) {
                MusicPlayerService.playItem = JsonUtils.jsonToObj(playItem, SongListItem.class);
                // Tells the UI which item is current before anything plays; the duration and
                // position in this broadcast come from the still empty player.
                sendMusicStateBroadcast("MusicPlayStateReceiver.init", JsonUtils.toJsonStr(MusicPlayerService.playItem));
            }

            if (playList != null && !playList.isEmpty()) {
                // The TypeReference keeps the generic element type, so Jackson builds SongListItem
                // objects rather than maps.
                MusicPlayerService.playList = JsonUtils.jsonToObj(playList, new TypeReference<List<SongListItem>>() {
                });
            }
        } catch (Exception e) {
            // Corrupt stored JSON is logged, and the fields keep whatever was assigned before the
            // failure.
            e.printStackTrace();
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.out.println("内存太低，播放器要被关闭啦~~请重启app~~~");
        // Only warns; nothing is freed here.
        ToastUtil.show("内存太低，播放器要被关闭啦~~请重启app~~~");
    }

    @Override
    public void onDestroy() {
        // Stops the progress ticker first, because it reads the player, which is released below.
        mainHandler.removeCallbacks(runnable);
        super.onDestroy();
        musicServiceReady = false;
        System.out.println("--- 音乐服务进程销毁");
        // Clears the static state, so code that reads it after the service is gone sees no current
        // song.
        playItem = null;
        playList = null;
        playPosition = null;
        // Pairs with regMusicPlayBroadcast in onCreate and removes all three receivers registered
        // there.
        unregMusicPlayBroadcast(); //销毁广播
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusChangeListener);
        // stop then release frees the player's decoders and network resources; the instance cannot
        // be used afterwards.
        if (player != null) {
            player.stop();
            player.release();
        }
        if (mediaSessionManager != null) {
            mediaSessionManager.release();
        }
    }

    /**
     * Set when focus is lost and cleared by playerPlay; while it is true, the media-key listener
     * ignores keys.
     */
    private boolean audio_Focus_loss = false;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    /**
     * Cached in onCreate. False means no notification view was built, so notification updates must
     * check it first.
     */
    private boolean hasNotifyPermission = false;


    /**
     * Builds the player and one listener that turns each batch of player events into state
     * broadcasts and notification updates, and at a track's end picks the next item by play mode.
     */
    private void initPlayer() {
        player = new ExoPlayer.Builder(this).build();
        // 设置播放监听器
        player.addListener(new Player.Listener() {
            @Override
            public void onEvents(Player player, Player.Events events) {
                // 接收到事件
                System.out.println("接收到事件onEvents=>" + events.toString());
                // Reads the current state instead of looking at which events fired, so every
                // batch, even one holding only an unrelated change, re-sends the state broadcast.
                int playbackState = player.getPlaybackState();
                boolean playWhenReady = player.getPlayWhenReady();
                switch (playbackState) {
                    case Player.STATE_IDLE: // 播放器空闲状态
                        System.out.println("播放器处于空闲状态");
                        // 发送状态到广播接收器
                        sendMusicStateBroadcast("MusicPlayStateReceiver.pause", null);
                        // 更新通知
                        updateNotify(playItem);
                        break;
                    case Player.STATE_BUFFERING: // 播放器正在缓冲
                        System.out.println("---- 播放器正在缓冲");
                        int bufferedPercentage = player.getBufferedPercentage();
                        long bufferedPosition = player.getBufferedPosition();
                        long bufferedDuration = player.getTotalBufferedDuration();
                        System.out.println("bufferedPercentage:" + bufferedPercentage);
                        System.out.println("bufferedPosition:" + bufferedPosition);
                        System.out.println("bufferedDuration:" + bufferedDuration);
                        // 发送状态到广播接收器
                        sendMusicStateBroadcast("MusicPlayStateReceiver.buffering", null);
                        break;
                    case Player.STATE_READY: // 播放器准备就绪
                        System.out.println("播放器准备就绪");
                        // 更新通知
                        updateNotify(playItem);
                        // 发送状态到广播接收器
                        sendMusicStateBroadcast("MusicPlayStateReceiver.ready", null);
                        // playWhenReady separates ready-and-playing from ready-but-paused; both
                        // first send ready, then play or pause.
                        if (playWhenReady) {
                            System.out.println("播放器准备就绪  播放中");
                            updateNotify(playItem);
                            // 发送状态到广播接收器
                            sendMusicStateBroadcast("MusicPlayStateReceiver.play", null);
                        } else {
                            System.out.println("播放器准备就绪  暂停中");
                            updateNotify(playItem);
                            // 发送状态到广播接收器
                            sendMusicStateBroadcast("MusicPlayStateReceiver.pause", null);
                        }
                        break;
                    case Player.STATE_ENDED: // 播放完成
                        System.out.println("播放完成");
                        // 发送状态到广播接收器
                        sendMusicStateBroadcast("MusicPlayStateReceiver.end", null);
                        // Playback ended, and the mode picks what follows. SINGLE_CYCLE replays
                        // the same item, LIST_LOOP wraps around the list, RANDOM picks another
                        // random index, and anything else advances and stops after the last item.
                        if (PlayerPlayMode.SINGLE_CYCLE == playerPlayMode) {
                            //单曲循环
                            player.seekTo(0);
                            // Seeking to 0 and playing leaves the ended state without reloading
                            // the media.
                            player.play();
                            break;
                        } else if (PlayerPlayMode.LIST_LOOP == playerPlayMode) {
                            //列表循环
                            playerNextLoop();
                            break;
                        } else if (PlayerPlayMode.RANDOM == playerPlayMode) {
                            //随机播放
                            playerRandomPlay();
                            break;
                        } else {
                            //默认列表播放
                            playerNext();
                            break;
                        }
                }

            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Errors are only logged here. The player drops to idle, which onEvents reports as
                // a pause.
                System.out.println("---- 播放错误： " + error.getMessage());
            }

            @Override
            public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
                System.out.println("时间改变：" + timeline);
                System.out.println("时间改变 reason：" + reason);
            }

        });
    }

    /**
     * Play/pause used by the notification button, intentPlay and the media key. When the track has
     * ended (position at or past duration) it rewinds to 0; otherwise it resumes.
     */
    private void playerPlayToggle() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            long currentPosition = player.getCurrentPosition();
            long duration = player.getDuration();
            if (currentPosition >= duration) {
                player.seekTo(0);
            } else {
                player.play();
            }

        }
    }

    private void playerPlay() {
        player.play();
        audio_Focus_loss = false;
    }

    private void playerPause() {
        player.pause();
    }

    /**
     * changePlayMusic calls this before each switch, so the old track stops while the new one
     * loads.
     */
    private void playerStop() {
        player.stop();
    }

    /**
     * Steps back one place. At index 0 it does nothing, so it does not wrap to the end the way
     * playerNextLoop wraps to the start.
     */
    private void playerPrev() {
        if (playPosition == 0 || playList == null || playList.size() == 0) {
            return;
        }
        playPosition--;
        changePlayMusic(playList.get(playPosition));
    }

    /**
     * Advances with wrap-around: with 3 items, index 2 goes to 0 and index 0 goes to 1. The next
     * button and media key use this in every mode except random, so next wraps even in ORDER mode.
     */
    private void playerNextLoop() {
        if (playList == null || playList.size() == 0) {
            return;
        }
        if (playPosition == playList.size() - 1) {
            playPosition = 0;
        } else {
            playPosition++;
        }
        changePlayMusic(playList.get(playPosition));
    }

    //0 列表播放，1 列表循环，2 随机播放，3 单曲循环
    private void playerRandomPlay() {
        if (playList == null || playList.size() == 0) {
            return;
        }
        // A one-item list has no other index to pick, so it replays from the start; the redraw
        // loop below would never end otherwise.
        if (playList.size() == 1) {
            player.seekTo(0);
            player.play();
        } else {
            // Math.random is in [0,1), so the index falls in 0..size-1; with 4 items, 0.6 gives
            // 2.4, which casts to 2.
            int newPosition = (int) (Math.random() * playList.size());
            // Redraws until the index differs from the current one, so random mode does not repeat
            // a song back to back; with n items, each draw hits the current index with chance 1/n.
            while (newPosition == playPosition) {
                newPosition = (int) (Math.random() * playList.size());
            }
            playPosition = newPosition;
            changePlayMusic(playList.get(playPosition));
        }
    }

    /**
     * List-order advance, used when a track ends in a mode other than single cycle, list loop or
     * random. At the last index it does nothing, so playback stays ended.
     */
    private void playerNext() {
        if (playList == null || playList.size() == 0) {
            return;
        }
        if (playPosition == playList.size() - 1) {
        } else {
            playPosition++;
            changePlayMusic(playList.get(playPosition));
        }
    }

    private void playerSeekTo(long position) {
        player.seekTo(position);
    }

    /**
     * Each state broadcast carries the player's duration and position along with the action, so
     * receivers can update progress from any message; data holds the item JSON for init messages
     * and is null otherwise.
     */
    private void sendMusicStateBroadcast(String action, String data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("duration", player.getDuration());
        intent.putExtra("currentPosition", player.getCurrentPosition());
        intent.putExtra("data", data);
        sendBroadcast(intent);
    }

    /**
     * Main-thread handler. It drives the progress ticker, and the fetch threads post player and
     * toast work to it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private MusicDataSendReceiver musicBroadcastReceiver;
    /**
     * Registered for the becoming-noisy broadcast; how it reacts is up to HeadphoneReceiver.
     */
    private HeadphoneReceiver headphoneReceiver;

    // 注册广播监听
    private void regMusicPlayBroadcast() {
        //接收控制
        musicControlReceiver = new MusicControlReceiver();
        // Maps the action strings sent by the notification buttons and by other app code onto the
        // same helpers the media keys use.
        musicControlReceiver.setReceiveListener(
                (action, context, intent) -> {
                    switch (action) {
                        case "intentPlay":
                            //启播：播放
                            if (!player.isPlaying() && playUrl == null && playItem != null) {
                                initUrlListAndAutoPlay(playItem);
                            } else {
                                playerPlayToggle();
                            }
                            break;
                        case "intentPrev":
                            playerPrev();
                            break;
                        case "intentNext":
                            //0 列表播放，1 列表循环，2 随机播放，3 单曲循环
                            if (PlayerPlayMode.RANDOM == playerPlayMode) {
                                playerRandomPlay();
                            } else {
                                playerNextLoop();
                            }
                            break;
                        case "intentSeekTo":
                            // The target comes from the intent's position extra (0 if missing),
                            // and ExoPlayer reads it as milliseconds.
                            long position = intent.getLongExtra("position", 0);
                            playerSeekTo(position);
                            break;
                        case "intentPause":
                            playerPause();
                            break;
                    }
                }
        );
        IntentFilter controlIntentFilter = new IntentFilter();
        controlIntentFilter.addAction("intentPlay");
        controlIntentFilter.addAction("intentNext");
        controlIntentFilter.addAction("intentPrev");
        controlIntentFilter.addAction("intentSeekTo");
        controlIntentFilter.addAction("intentPause");
        // Not exported, so other apps cannot send these control actions to it.
        ContextCompat.registerReceiver(this, musicControlReceiver, controlIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //接收切换音乐广播
        musicBroadcastReceiver = new MusicDataSendReceiver();
        // Same entry point as onStartCommand, so a broadcast can switch songs without restarting
        // the service.
        musicBroadcastReceiver.setOnPlayMusicListener((songListItem, dataType, playIndex) -> {
            doReceivePlaySong(songListItem, dataType, playIndex);
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("qb_music_play_broadcast_action");
        ContextCompat.registerReceiver(this, musicBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //接收耳机拔出事件广播
        headphoneReceiver = new HeadphoneReceiver();
        IntentFilter intentFilterNoisy = new IntentFilter();
        intentFilterNoisy.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The system sends this broadcast when audio output is about to move to the speaker, such
        // as when headphones are unplugged.
        registerReceiver(headphoneReceiver, intentFilterNoisy);

    }

    // 接收广播后的播放歌曲函数
    private void doReceivePlaySong(SongListItem songListItem, int dataType, int playIndex) {
        if (null == songListItem) return;

        // dataType 1 means songListItem is a parent whose pages become the new list, with
        // playIndex picking within them. dataType 2 means playIndex picks within the list already
        // loaded. Any other value does nothing.
        if (dataType == 1) {
            // 是播放列表
            List<SongListItem> pages = songListItem.getPages();
            if (null == pages || pages.size() <= 0) return;
            // Out-of-range indices are ignored rather than clamped; with 5 pages, an index of 5 or
            // -1 returns with nothing changed.
            if (playIndex < 0 || playIndex >= pages.size()) return;
            // Only this path sets parentPlayItem, so switching within the list with dataType 2
            // keeps the last parent.
            parentPlayItem = songListItem;
            playList = pages;
            playPosition = playIndex;
            playItem = playList.get(playIndex);
            changePlayMusic(playItem);
            return;
        }
        if (dataType == 2) {
            if (playList == null || playIndex < 0 || playIndex >= playList.size()) return;
            playPosition = playIndex;
            playItem = playList.get(playIndex);
            changePlayMusic(playItem);
            return;
        }
    }

    // 注销广播
    private void unregMusicPlayBroadcast() {
        // Each receiver must already be registered, or unregisterReceiver throws
        // IllegalArgumentException.
        unregisterReceiver(musicControlReceiver);
        unregisterReceiver(musicBroadcastReceiver);
        unregisterReceiver(headphoneReceiver);
    }

    // 获取播放地址并自动播放
    private void initUrlListAndAutoPlay(SongListItem song) {
        //判断本地缓存文件是否存在
        File localAudioFile = getLocalAudioFile(song.getBvid(), song.getCid());
        // A downloaded copy starts playing at once. The URL is still fetched below so playUrl gets
        // set, but the network stream is used only when no local file exists.
        if (localAudioFile != null) {
            doPlayAudioByFile(localAudioFile);
        }

        // findPlayUrl runs off the main thread, and player calls are posted back through
        // mainHandler because the player was built on the main looper.
        new Thread(() -> {
            try {
                SongUrl playUrl = songDataService.findPlayUrl(song.getBvid(), song.getCid());
                // Stored in the static field, so a later intentPlay toggles playback instead of
                // reloading.
                this.playUrl = playUrl;
                // 有缓存就不播放网络文件
                if (localAudioFile == null) {
                    mainHandler.post(() -> {
                        doPlayAudioByUrl(playUrl.getBaseUrl());
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Toasts must be shown from the main thread, hence the post.
                mainHandler.post(() -> {
                    ToastUtil.show("请检查网络，获取不到播放地址：" + e.getMessage());
                });
            }
        }).start();


    }

    // 仅加载播放地址数据，本地已有文件时使用
    private void initUrlList(SongListItem song) {
        new Thread(() -> {
            try {
                // Same lookup as initUrlListAndAutoPlay, but the result is only stored, because
                // the local file is already playing.
                SongUrl playUrl = songDataService.findPlayUrl(song.getBvid(), song.getCid());
                this.playUrl = playUrl;
            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(() -> {
                    ToastUtil.show("请检查网络，获取不到播放地址：" + e.getMessage());
                });
            }
        }).start();
    }

    // 切换播放音乐
    private void changePlayMusic(SongListItem song) {
        // Ignores null. Order matters: playItem is set first so the delayed thread can detect a
        // newer switch, and the old track stops before the new state is saved, announced and
        // shown.
        if (song != null) {
            System.out.println("播放音乐：" + song);
            playItem = song;
            playerStop(); //避免同时播放
            saveCurrentPlayData();
            sendMusicStateBroadcast("MusicPlayStateReceiver.init", JsonUtils.toJsonStr(song)); //初始化状态
            updateNotify(song);

            // Captured now, so the thread compares against this call's values rather than fields a
            // later switch may change.
            String bvid = song.getBvid();
            Long cid = song.getCid();

            // Waits 500 ms before loading, so quick successive switches do not each start a load
            // right away.
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                // Continues only if playItem is null or its cid matches the captured one by ==, so
                // a switch made during the wait can make this earlier thread stop without loading.
                if (playItem == null || playItem.getCid() == cid) {
                    File localAudioFile = getLocalAudioFile(bvid, cid);

                    if (localAudioFile != null) {
                        mainHandler.post(() -> {
                            doPlayAudioByFile(localAudioFile);
                        });
                    }

                    // Items without a cid first get one from itemDetail by bvid. The cid is
                    // written into the song on the main thread and loading goes on from there.
                    // localAudioFile is null on this path, because getLocalAudioFile returns null
                    // without a cid.
                    if (song.getCid() == null) {
                        try {
                            SongListItem songListItem = songDataService.itemDetail(song.getBvid());
                            mainHandler.post(() -> {
                                if (songListItem.getCid() != null) {
                                    song.setCid(songListItem.getCid());
                                    if (localAudioFile == null) {
                                        initUrlListAndAutoPlay(song);
                                    } else {
                                        initUrlList(song);
                                    }

                                } else {
                                    ToastUtil.show("没有找到 ccccccid");
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            mainHandler.post(() -> {
                                ToastUtil.show("播不了呀：" + e.getMessage());
                            });
                        }

                    } else {
                        // If a local file was already posted for playback, only the URL is
                        // fetched; otherwise the URL is fetched and then played.
                        if (localAudioFile == null) {
                            initUrlListAndAutoPlay(song);
                        } else {
                            initUrlList(song);
                        }
                    }
                } else {
                    System.out.println("不是播这首了，不往下了！");
                }
            }).start();

        }
    }


    /**
     * 播放url
     */
    private void doPlayAudioByUrl(String audioUrl) {
        // The header map becomes default request properties, so every HTTP request the data source
        // makes, including range requests during seeks, sends it.
        Map<String, String> header = new HashMap<>();
        header.put("referer", "https://www.bilibili.com");
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        dataSourceFactory.setDefaultRequestProperties(header);
        // Reads go through MyApplication.simpleCache first and fall back to HTTP.
        // FLAG_IGNORE_CACHE_ON_ERROR makes a cache error bypass the cache instead of failing
        // playback.
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                .setCache(MyApplication.simpleCache)
                .setUpstreamDataSourceFactory(dataSourceFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

        // A progressive source reads the URL as one media file, not as a manifest-based stream.
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory).createMediaSource(MediaItem.fromUri(audioUrl));
        // setMediaSource replaces whatever was loaded before, so loading a new song drops the old
        // one.
        player.setMediaSource(mediaSource);
        // 准备播放器
        player.prepare();
        // 开始播放
        player.setPlayWhenReady(true);

    }

    /**
     * 播放本地文件
     */
    private void doPlayAudioByFile(File file) {
        // 创建媒体项
        MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(file));
        // 设置媒体项并准备播放
        player.setMediaItem(mediaItem);
        // prepare starts loading, and setPlayWhenReady(true) starts playback once the player is
        // ready, which onEvents reports as ready, then play.
        player.prepare();
        player.setPlayWhenReady(true);
    }


    // 音乐播放通知栏
    private Notification notification;
    /**
     * One RemoteViews, built in showNotification and changed in place by updateNotifyData; it
     * stays null when notifications were off at creation.
     */
    private RemoteViews playerNotifyView;

    private void createNotificationChannel() {
        // Channels exist only from Android O on; older versions ignore the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH // 重要性：高
            );
            // A zero vibration pattern and no sound keep this high-importance channel silent.
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private void showNotification() {
        // PendingIntents need a mutability flag from Android S on; earlier versions get no flags.
        int pendingFlag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlag = PendingIntent.FLAG_IMMUTABLE;
        }

        // 创建一个PendingIntent，当用户点击通知时，启动应用中的MainActivity
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName(this, MainActivity.class);
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Tapping the notification opens MainActivity the way a launcher would, bringing an
        // existing task forward.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, pendingFlag);


        playerNotifyView = new RemoteViews(getPackageName(),
                R.layout.player_notify_layout);

        Intent intentPlay = new Intent("intentPlay");
        // All three broadcasts use request code 0 but differ in action, so each button keeps its
        // own PendingIntent instead of overwriting the others.
        PendingIntent intentPlayPendPlay = PendingIntent.getBroadcast(this, 0,
                intentPlay, pendingFlag);
        playerNotifyView.setOnClickPendingIntent(
                R.id.bt_play, intentPlayPendPlay);

        Intent intentPrev = new Intent("intentPrev");
        PendingIntent intentPrevPendPrev = PendingIntent.getBroadcast(this, 0,
                intentPrev, pendingFlag);
        playerNotifyView.setOnClickPendingIntent(
                R.id.bt_prev, intentPrevPendPrev);

        Intent intentNext = new Intent("intentNext");
        PendingIntent intentNextPendNext = PendingIntent.getBroadcast(this, 0,
                intentNext, pendingFlag);
        playerNotifyView.setOnClickPendingIntent(
                R.id.bt_next, intentNextPendNext);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this, "music_channel")
                .setSound(null)
                .setCustomContentView(playerNotifyView)
                .setOngoing(true)
                .setLocalOnly(true)
                .setVibrate(new long[]{0})
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        notification = builder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);

        // Puts the service in the foreground with this notification; this happens only when
        // notifications were enabled in onCreate.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Only the title is shown; the bitmap passed on is always null.
     */
    private void updateNotify(SongListItem songListItem) {
        if (songListItem == null) {
            return;
        }
        String name = songListItem.getTitle();
        Bitmap albumArtBitmap = null;

        updateNotifyData(name, albumArtBitmap);
    }

    private void updateNotifyData(String name, Bitmap albumArtBitmap) {
        // Without permission playerNotifyView was never built, so this guard also keeps the code
        // from touching a null view.
        if (!hasNotifyPermission) return;
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // 更新播放/暂停按钮的图标
        if (player.isPlaying()) {
            playerNotifyView.setImageViewResource(R.id.bt_play, R.drawable.ic_icon_pause_dark);
        } else {
            playerNotifyView.setImageViewResource(R.id.bt_play, R.drawable.ic_icon_play_dark);
        }

        // 更新歌曲名
        playerNotifyView.setTextViewText(R.id.text_music_name, name);
        // Re-posting the same notification object under the same id pushes the changed RemoteViews
        // to the shade.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }


    /**
     * Writable handle from FavoriteSongDb, opened in onCreate.
     */
    private SQLiteDatabase favoriteDb;

    @SuppressLint("Range")
    private File getLocalAudioFile(String bvid, Long cid) {
        File localAudio = null;
        if (bvid != null && cid != null) {
            //判断本地文件是否存在
            File doDirPath = getContextRootDir();
            //判断下载任务是否存在
            Cursor cursor = favoriteDb.rawQuery("select * from download_list where 1=1 and cid = " + cid, null);
            if (cursor.moveToNext()) {
                DownloadBean downloadBean = new DownloadBean();
                downloadBean.setTb_id(cursor.getLong(cursor.getColumnIndex("tb_id")));
                downloadBean.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                downloadBean.setState(cursor.getString(cursor.getColumnIndex("state")));
                downloadBean.setBvid(cursor.getString(cursor.getColumnIndex("bvid")));
                downloadBean.setCid(cursor.getString(cursor.getColumnIndex("cid")));
                downloadBean.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                downloadBean.setSize(cursor.getString(cursor.getColumnIndex("size")));
                System.out.println("存在下载记录，正在获取本地文件");
                //判断文件是否存在
                File filePath = new File(doDirPath, downloadBean.getFilePath());
                File fileAudio = new File(filePath, downloadBean.getFileName());
                if (fileAudio.exists() && fileAudio.isFile()) {
                    System.out.println("找到本地文件");
                    localAudio = fileAudio;
                } else {
                    System.out.println("警告！！存在下载记录，但是本地文件找不到或不存在");
                }
            }
            // Closed whether or not a row matched.
            cursor.close();
        }
        return localAudio;
    }

    /**
     * Base directory for the relative paths stored in download_list.
     */
    public File getContextRootDir() {
        return Environment.getExternalStorageDirectory().getAbsoluteFile();
    }


    /**
     * True from onCreate until onDestroy.
     */
    public static boolean musicServiceReady = false;
    /**
     * Source of play URLs and item details; this class calls it only from worker threads.
     */
    private ISongDataService songDataService = new BiliSongDataServiceImpl();
}
