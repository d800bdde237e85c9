/*
 * Holds one shared OkHttp client for bilibili API calls and media downloads; its interceptor sets
 * a desktop browser User-Agent on every request, replacing any User-Agent the caller set.
 */
package top.fenrivel.qbmusic.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * bilibili 接口和媒体下载用的客户端：带浏览器 User-Agent，接口拒绝没有它的请求
 */
public class BiliHttpClient {
    /**
     * 15 s to connect and 30 s per read; a longer stall fails the call with an IOException.
     */
    public static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                    .build()))
            .build();
}
