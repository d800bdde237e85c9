/*
 * Runs a one-at-a-time download queue backed by the download_list table. onStartCommand decodes a
 * JSON song item from the "data" extra, addDownload inserts or requeues its row, and
 * doStartDownload picks a pending row and hands it to startDownloadByBean. That method marks the
 * row as downloading, looks up the audio address on a worker thread and streams the response to
 * external storage from an OkHttp callback, updating a notification and posting EventBus events
 * through the main-thread handler. currentDownloadBean is shared between the main thread and the
 * network threads; every finishing path stores a final state, clears it and calls doStartDownload
 * so the queue keeps draining.
 */
package top.fenrivel.qbmusic.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import top.fenrivel.qbmusic.R;
import top.fenrivel.qbmusic.activity.DownloadActivity;
import top.fenrivel.qbmusic.api.service.ISongDataService;
import top.fenrivel.qbmusic.api.service.impl.BiliSongDataServiceImpl;
import top.fenrivel.qbmusic.database.FavoriteSongDb;
import top.fenrivel.qbmusic.entity.DownloadBean;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.entity.SongUrl;
import top.fenrivel.qbmusic.enums.DownloadState;
import top.fenrivel.qbmusic.events.DownloadProgressEvent;
import top.fenrivel.qbmusic.events.RefreshDownloadEvent;
import top.fenrivel.qbmusic.http.BiliHttpClient;
import top.fenrivel.qbmusic.utils.JsonUtils;
import top.fenrivel.qbmusic.utils.ToastUtil;

/**
 * A started, unbound service whose queue lives in the database rather than in memory, so pending
 * rows survive a restart of the service.
 */
public class DownloadService extends Service {


    // 通知渠道
    private static final String CHANNEL_ID = "download_channel";
    private static final String CHANNEL_NAME = "下载进度通知";

    /**
     * Created in onCreate; db is used for every query, from the main thread and from the network
     * threads alike.
     */
    private FavoriteSongDb favoriteSongDb;
    private SQLiteDatabase db;
    /**
     * The row being downloaded, or null when the service is idle and doStartDownload may start the
     * next one.
     */
    private DownloadBean currentDownloadBean;
    private NotificationManager notificationManager;
    private Handler mainHandler;
    /**
     * Read once in onCreate. When false, no channel is created and onCreate does not start the
     * queue, but onStartCommand still calls doStartDownload.
     */
    private boolean hasNotifyPermission = false;

    // 基础路径
    public final static String baseFilePath = "/qb_music/audio";

    // 文件名过滤表达式
    public final static Pattern PATTERN_FILE_NAME = Pattern.compile("[\\u4e00-\\u9fa5\\w-\\.《》【】——~]");

    // 数据服务
    private ISongDataService songDataService = new BiliSongDataServiceImpl();

    /**
     * Each start adds at most one song and then nudges the queue. Returning START_STICKY lets the
     * system recreate the service with a null intent, which only resumes pending rows.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("onStartCommand 添加下载：" + startId);
        // 粘性重启时 intent 为 null
        String data = intent != null ? intent.getStringExtra("data") : null;
        if (data != null) {
            SongListItem songListItem = JsonUtils.jsonToObj(data, SongListItem.class);
            addDownload(songListItem);
        }

        // If addDownload already started a download, this call finds currentDownloadBean set and
        // only logs.
        doStartDownload();
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler, database and notification manager must exist before doStartDownload,
        // because startDownloadByBean uses all three.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.favoriteSongDb = new FavoriteSongDb(this);
        this.db = favoriteSongDb.getWritableDatabase();
        // 获取通知管理器
        notificationManager = this.getSystemService(NotificationManager.class);

        // 检查权限
        hasNotifyPermission = notificationManager.areNotificationsEnabled();
        if(hasNotifyPermission){
            // 渠道
            createNotificationChannel();
            // 开始下载
            doStartDownload();
        }

    }

    /**
     * 创建通知渠道
     */
    private void createNotificationChannel() {
        // 创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance, paired with a zero vibration pattern and no sound, so the progress
            // updates sent for each buffer stay silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            channel.setVibrationPattern(new long[]{0L});
            channel.setSound(null,null);
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * 展示下载进度通知
     */
    private void showNotification(int notificationId,String title, int progress) {

        // PendingIntent 的标志
        int pendingIntentFlag = 0;
        // Android 12 and later require a PendingIntent to declare its mutability; older versions
        // get flag 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE;
        }
        // 进度条通知内容
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(DownloadService.this, DownloadActivity.class));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification opens DownloadActivity; request code 0 is shared by every
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlag);
        // 构造通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("下载")
                .setContentText((progress == 100 ? "下载完成" : progress + "%") + " " + title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setProgress(100, progress, false)  // 设置进度
                .setAutoCancel(true);

        // 发送通知
        Notification notification = builder.build();
        NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        // The id is the row's tb_id, so each update replaces that row's previous notification. The
        // text reads, for example, "42% title" during a download and "下载完成 title" at 100.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * 展示下载失败通知
     */
    private void showNotificationFail(int notificationId, String title){

        // PendingIntent 的标志
        int pendingIntentFlag = 0;
        // Same tap target as the progress notification but with no progress bar; reusing the row's
        // id makes it replace that row's progress notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE;
        }
        // 进度条通知内容
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(DownloadService.this , DownloadActivity.class));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlag);
        // 构造通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("下载失败")
                .setContentText(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // 发送通知
        Notification notification = builder.build();
        NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        notificationManager.notify(notificationId, notification);
    }


    /**
     * Returning null means clients cannot bind; work arrives only through start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 开始下载任务
     */
    @SuppressLint("Range")
    public synchronized void doStartDownload(){

        // currentDownloadBean is the single-download gate, checked and set under this object's
        // lock, since a finishing download calls here from a network thread. Every finishing path
        // clears it before calling here again, so the next pending row gets picked. Calling this
        // while a download runs only logs.
        if(currentDownloadBean == null){
            // Takes one row with state 0, the pending value that requeueing writes. The highest
            // tb_id goes first, so with pending rows 3, 5 and 7, row 7 downloads first.
            Cursor cursor = db.rawQuery("select * from download_list where state = 0 order by tb_id desc limit 1", null);
            if(cursor.moveToNext()){
                DownloadBean tmpBean = new DownloadBean();
                // Column names must match the download_list schema; the "Range" lint is suppressed
                // because getColumnIndex is used directly.
                tmpBean.setTb_id(cursor.getLong(cursor.getColumnIndex("tb_id")));
                tmpBean.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                tmpBean.setState(cursor.getString(cursor.getColumnIndex("state")));
                tmpBean.setBvid(cursor.getString(cursor.getColumnIndex("bvid")));
                tmpBean.setCid(cursor.getString(cursor.getColumnIndex("cid")));
                tmpBean.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                tmpBean.setSize(cursor.getString(cursor.getColumnIndex("size")));

                // Set before starting, so any other call that takes the lock sees the service as
                // busy.
                this.currentDownloadBean = tmpBean;
                // The notification and the DOWNLOADING update run while the lock is held; the
                // method returns once the worker thread has started.
                startDownloadByBean(tmpBean);
            }else{
                System.out.println("已经全部下载完成了");
            }
            cursor.close();
        }else{
            System.out.println("已经有任务正在下载中了");
        }

    }

    /**
     * 添加下载
     * @param songListItem
     */
    @SuppressLint("Range")
    private void addDownload(SongListItem songListItem) {
        // An item without a cid is ignored here: no row is written and no toast is shown.
        Long cid = songListItem.getCid();
        if(cid != null){
            // 查看是否已经存在下载列表中
            Cursor cursor = db.rawQuery("select * from download_list where cid = " + songListItem.getCid(), null);
            if(cursor.moveToNext()){
                System.out.println("已存在下载列表");
                ToastUtil.show("已存在下载列表");
                int state = cursor.getInt(cursor.getColumnIndex("state"));
                // Only paused and failed rows are requeued. Pending, running or finished rows are
                // left as they are.
                if (state == DownloadState.PAUSE || state == DownloadState.FAIL) {
                    // 状态处于 下载暂停 和下载失败 的下载后调整状态 再开始下载
                    db.execSQL("update download_list set state = 0  where cid = ? ", new Object[]{cid});
                    // The requeued row now has state 0 and is eligible, unless another download
                    // holds the gate.
                    doStartDownload();
                }
            }else{
                // A new row gets the title plus ".mp3", the relative base path, size 0 and a
                // creation time in milliseconds.
                ContentValues contentValues = new ContentValues();
                contentValues.put("fileName",songListItem.getTitle() + ".mp3");
                contentValues.put("filePath",baseFilePath);
                contentValues.put("cid",songListItem.getCid());
                contentValues.put("bvid",songListItem.getBvid());
                contentValues.put("state", DownloadState.WAIT);
                contentValues.put("size", 0);
                contentValues.put("createdTime", System.currentTimeMillis());

                // insert returns the new row id, or -1 if the insert failed.
                long insert = db.insert("download_list", null, contentValues);
                System.out.println("添加结果：" + insert);
                DownloadBean downloadBean = new DownloadBean();
                downloadBean.setTb_id(insert);
                downloadBean.setFileName(contentValues.getAsString("fileName"));
                downloadBean.setFilePath(contentValues.getAsString("filePath"));
                downloadBean.setCid(contentValues.getAsString("cid"));
                downloadBean.setBvid(contentValues.getAsString("bvid"));
                downloadBean.setState(contentValues.getAsString("state"));
                downloadBean.setSize(contentValues.getAsString("size"));
                ToastUtil.show("已添加到下载");
                // doStartDownload reloads the next pending row from the table rather than using
                // the bean built above.
                doStartDownload();
            }
            cursor.close();

        }
    }

    /**
     * 更新下载状态
     * @param tb_id
     * @param state
     * @param size
     * @param fileName
     */
    public void updateDownloadState(long tb_id, int state, long size, String fileName){
        // A null or blank name keeps the stored fileName. The start and failure updates pass null,
        // while the size and completion updates pass the name actually written, which may be the
        // filtered one.
        if(fileName != null && !fileName.trim().isEmpty()){
            db.execSQL("update download_list set state = ?, size = ?, fileName = ? where tb_id = ? ", new Object[]{state, size, fileName, tb_id});
        }else{
            db.execSQL("update download_list set state = ?, size = ? where tb_id = ? ", new Object[]{state, size, tb_id});
        }
    }
    /**
     * Picks the app-specific external directory on Android 10 and later, the shared external root
     * below that, or the system root when no storage is mounted. startDownloadByBean resolves
     * paths against getContextRootDir, not this method.
     */
    public File getPath(Context context) {
        File filesDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   // 判断sd卡是否存在
        if (sdCardExist) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                filesDir = context.getExternalFilesDir(null);
            } else {
                filesDir = Environment.getExternalStorageDirectory();
            }
        } else {
            filesDir = Environment.getRootDirectory();
        }

        return filesDir;
    }

    /**
     * 外部存储根目录
     */
    public static File getContextRootDir() {
        // Shared external storage root, used as the base of each row's relative filePath.
        return Environment.getExternalStorageDirectory().getAbsoluteFile();
    }

    /**
     * 通过数据模型下载
     * @param downloadBean
     */
    public void startDownloadByBean(DownloadBean downloadBean) {

        final File rootDir = getContextRootDir();

        // Only logs whether all-files access is granted; the download proceeds either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean externalStorageManager = Environment.isExternalStorageManager();
            System.out.println("是否有全部文件的管理权限：" + (externalStorageManager));
        }
        Long tb_id = downloadBean.getTb_id();
        String cid = downloadBean.getCid();
        String filePath = downloadBean.getFilePath();
        // Removes spaces and colons, so "My Song: Live.mp3" becomes "MySongLive.mp3". This name is
        // used for notifications and for the first file attempt.
        final String finalFileName = downloadBean.getFileName().replaceAll(" ", "").replaceAll(":", "");

        // 通知展示
        showNotification(tb_id.intValue(), finalFileName, 0);
        //设置下载中
        updateDownloadState(tb_id, DownloadState.DOWNLOADING, 0L, null);
        // Posted through mainHandler, so the list refresh reaches EventBus on the main thread.
        this.emitRefreshDownloadEvent();

        // 开启下载线程
        new Thread(() -> {

            try {
                // This network lookup runs off the main thread. Any exception here or a bad cid
                // marks the row failed and moves the queue on.
                SongUrl playUrl = songDataService.findPlayUrl(downloadBean.getBvid(), Long.parseLong(downloadBean.getCid()));
                // 获取音频资源路径
                String audioUrl = playUrl.getBaseUrl();

                // 下载文件
                Request request = new Request.Builder()
                        .addHeader("referer", "https://www.bilibili.com")
                        .url(audioUrl).build();
                // The callback runs on an OkHttp thread, so the worker thread ends after enqueue
                // and the callback owns the row's final state.
                BiliHttpClient.client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        System.out.println("下载失败！");
                        e.printStackTrace();
                        // Shows the failure, stores FAIL with size 0, clears the gate and starts
                        // the next pending row.
                        showNotificationFail(tb_id.intValue(), finalFileName);
                        updateDownloadState(tb_id, DownloadState.FAIL, 0L, null);
                        currentDownloadBean = null;
                        doStartDownload();
                        emitRefreshDownloadEvent();
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx response is closed and routed through onFailure, so it is
                        // handled like a network error.
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException("下载地址返回 " + response.code()));
                            return;
                        }

                        InputStream in = null;
                        OutputStream out = null;

                        // The declared body length; it is stored as the row's size before reading
                        // and drives the progress percentage.
                        long total = response.body().contentLength();
                        System.out.println("总大小： " + total);

                        // 创建目录
                        File pathDir = new File(rootDir, filePath);
                        System.out.println("下载到目录：" + pathDir.getAbsolutePath());
                        // mkdirs creates every missing parent under the storage root; its result
                        // is only logged.
                        if (!pathDir.exists() || !pathDir.isDirectory()) {
                            boolean mkdirs = pathDir.mkdirs();
                            System.out.println("创建目录：" + mkdirs);
                        }
                        File file = new File(pathDir, finalFileName);
                        // A name containing separators or ".." would resolve outside pathDir, so
                        // the filtered name is tried instead; "a/b.mp3" becomes "ab.mp3".
                        if (!isDirectChild(pathDir, file)) {
                            file = new File(pathDir, DownloadService.formatFileName(finalFileName));
                        }
                        // Still invalid after filtering, for example an empty result (which
                        // resolves to pathDir itself) or "..": the row fails and the queue moves
                        // on.
                        if (!isDirectChild(pathDir, file)) {
                            System.out.println("文件名无效：" + finalFileName);
                            response.close();
                            showNotificationFail(tb_id.intValue(), finalFileName);
                            updateDownloadState(tb_id, DownloadState.FAIL, 0L, null);
                            currentDownloadBean = null;
                            doStartDownload();
                            emitRefreshDownloadEvent();
                            return;
                        }
                        // 初始化文件
                        if (!file.exists()) {
                            System.out.println("创建新文件");
                            try {
                                boolean newFile = file.createNewFile();
                                System.out.println("创建新文件:" + newFile);
                            }catch (Exception e){
                                System.out.println("创建文件失败：" + e.getMessage());
                                file = new File(pathDir, DownloadService.formatFileName(finalFileName));
                            }
                        }else {
                            // An existing file, such as one left by an earlier failed attempt, is
                            // replaced, so every run writes from byte zero.
                            System.out.println("删除文件");
                            file.delete();
                            file.createNewFile();
                        }

                        try {
                            System.out.println("获取输入流");
                            in = response.body().byteStream();
                            out = new FileOutputStream(file);

                            byte[] buff = new byte[1024 * 4];
                            int currLen = 0; // 已下载长度
                            int len = 0; // 本次读取长度
                            // 设置下载中和文件大小
                            updateDownloadState(tb_id, DownloadState.DOWNLOADING, total, file.getName());
                            emitRefreshDownloadEvent();

                            System.out.println("读取数据并保存到文件流");
                            while ((len = in.read(buff)) != -1) {
                                out.write(buff, 0, len);
                                currLen += len;
                                // Integer percentage of the declared length; 2,000,000 of
                                // 4,000,000 bytes gives 50.
                                int progress = (int) (currLen * 1.0f / total * 100);
                                // The notification and the progress event are sent once per buffer
                                // of up to 4 KB, keyed by the row id and the cid.
                                showNotification(tb_id.intValue(), finalFileName, progress);
                                emitDownloadProgressEvent(cid, progress);
                            }
                            System.out.println("下载完成 File downloaded successfully.");
                            // 设置下载完成
                            updateDownloadState(tb_id, DownloadState.COMPLETE, currLen, file.getName());
                            currentDownloadBean = null;
                            doStartDownload();

                        } catch (Exception ee) {
                            // A read or write error stores FAIL with size 0. The partial file
                            // stays on disk until a retry replaces it.
                            ee.printStackTrace();
                            // 下载失败
                            showNotificationFail(tb_id.intValue(), finalFileName);
                            updateDownloadState(tb_id, DownloadState.FAIL, 0L, null);
                            currentDownloadBean = null;
                            doStartDownload();

                        } finally {
                            // The streams are closed and a refresh event is posted on success and
                            // on failure alike.
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                            emitRefreshDownloadEvent();
                        }
                    }
                });

            } catch (Exception e1) {
                // Catches errors before the request is queued: a failed address lookup, a cid that
                // is not a number, or an unusable URL.
                e1.printStackTrace();
                // 下载失败
                showNotificationFail(tb_id.intValue(), finalFileName);
                updateDownloadState(tb_id, DownloadState.FAIL, 0L, null);
                currentDownloadBean = null;
                doStartDownload();
                emitRefreshDownloadEvent();
            }


        }).start();

    }


    /**
     * 文件名过滤
     *
     * @param text
     * @return
     */
    public static String formatFileName(String text) {

        // Keeps the matched characters in their original order, so "a/b?.mp3" becomes "ab.mp3"; a
        // name with no allowed characters becomes an empty string.
        Matcher matcher = PATTERN_FILE_NAME.matcher(text);
        StringBuffer buff = new StringBuffer();
        while (matcher.find()) {
            buff.append(matcher.group());
        }

        return buff.toString();
    }

    /**
     * 判断文件是否直接位于指定目录下
     */
    private static boolean isDirectChild(File dir, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links. For "../x.mp3" the parent is
        // <root>/qb_music, which is not pathDir, so the check returns false.
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }


    /**
     * 发送下载进度事件
     *
     * @param cid
     * @param progress
     */
    private void emitDownloadProgressEvent(String cid, Integer progress) {
        // A cid that does not fit an int, such as "3000000000", or one that is not numeric leaves
        // the event's cid null.
        Integer int_cid = null;
        if (cid != null) {
            try {
                int_cid = Integer.parseInt(cid);
            } catch (Exception e) {
            }
        }
        Integer finalInt_cid = int_cid;

        // Posted through mainHandler, so EventBus.post runs on the main thread even when progress
        // comes from an OkHttp thread.
        mainHandler.post(() -> EventBus.getDefault().post(new DownloadProgressEvent(finalInt_cid, progress)));

    }

    /**
     * 发送刷新下载列表
     */
    private void emitRefreshDownloadEvent() {
        // Tells listeners to reload the download list; it is called after each state change.
        mainHandler.post(() -> EventBus.getDefault().post(new RefreshDownloadEvent()));
    }
}
