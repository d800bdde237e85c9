/*
 * Shared OkHttp client with the same 15 s connect and 30 s read timeouts as BiliHttpClient but no
 * User-Agent interceptor.
 */
package top.fenrivel.qbmusic.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 普通客户端（网易云歌词接口）
 */
public class DefHttpClient {
    public static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
}
