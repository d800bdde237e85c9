/*
 * Process-wide setup and shortcuts for starting the app's services. onCreate builds a shared
 * ExoPlayer media cache, saves this instance in the static CONTEXT, and resets download rows that
 * were left marked as running. The play and start methods send intents to MusicPlayerService, and
 * startDownloadService starts DownloadService. Each play or start method uses a foreground start
 * when the platform and notification settings allow it and a plain start otherwise.
 */
package top.fenrivel.qbmusic;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.sadfxg.fasg.App;

import java.io.File;

import top.fenrivel.qbmusic.database.FavoriteSongDb;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.service.DownloadService;
import top.fenrivel.qbmusic.service.MusicPlayerService;
import top.fenrivel.qbmusic.utils.JsonUtils;

public class MyApplication extends App {

    private NotificationManager notificationManager;

    /**
     * Set in onCreate; getInstance and getContext return null if called before that point.
     */
    public static MyApplication CONTEXT;

    public MyApplication() {
        super(0);
    }

    public static MyApplication getInstance() {
        return CONTEXT;
    }

    public static MyApplication getContext() {
        return CONTEXT;
    }

    public FavoriteSongDb favoriteSongDb;
    /**
     * Static so player code can share one cache with no instance reference. Only one SimpleCache
     * may use a given directory at a time, so it is created once per process here.
     */
    public static SimpleCache simpleCache;

    public static String TAG = "MyApplication";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = getSystemService(NotificationManager.class);

        File cacheDir = new File(getCacheDir(), "qb_music_media_cache");
        // The evictor removes the least recently used media when the cache goes over 1024 * 1024 *
        // 100 = 104,857,600 bytes.
        LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(1024 * 1024 * 100); // 100 MB 缓存大小

        simpleCache = new SimpleCache(cacheDir, evictor, new ExoDatabaseProvider(this));

        CONTEXT = this;
        favoriteSongDb = new FavoriteSongDb(this);
        //初始化时将 下载中的更新为已停止
        favoriteSongDb.getWritableDatabase().execSQL("update download_list set state = 0  where state = 1");
        Log.d(TAG, "创建 application");

    }


    private void exitApp() {
        System.exit(0); // 关闭应用程序
    }

    public void startDownloadService() {
        Intent downloadIntent = new Intent(this, DownloadService.class);
        startService(downloadIntent);
    }




    public void startMusicService() {
        System.out.println("调用myApplication 启动音乐服务方法");
        Intent intentOne = new Intent(this, MusicPlayerService.class);
        // 在Android 8.0及以上，使用startForegroundService()来启动前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.areNotificationsEnabled()) {
            System.out.println("startForegroundService");
            startForegroundService(intentOne);
        } else {
            System.out.println("startService");
            startService(intentOne);
        }
    }

    /**
     * Uses dataType 1 by default.
     */
    public void playMusicItem(SongListItem parentData, int position) {

        playMusicItem(parentData, position, 1);

    }

    /**
     * The service receives the position and dataType as extras. The parent item goes as a JSON
     * string under "data" and is left out entirely when parentData is null.
     */
    public void playMusicItem(SongListItem parentData, int position, int dataType) {
        System.out.println("调用myApplication 启动音乐服务方法");
        Intent intentOne = new Intent(this, MusicPlayerService.class);
        intentOne.putExtra("position", position);
        intentOne.putExtra("dataType", dataType);
        if (parentData != null) {
            intentOne.putExtra("data", JsonUtils.toJsonStr(parentData));
        }
        // 在Android 8.0及以上，使用startForegroundService()来启动前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.areNotificationsEnabled()) {
            System.out.println("startForegroundService");
            startForegroundService(intentOne);
        } else {
            System.out.println("startService");
            startService(intentOne);
        }
    }

    public void destroyMusicService() {
        Intent intentOne = new Intent(this, MusicPlayerService.class);
        stopService(intentOne);
    }
}
