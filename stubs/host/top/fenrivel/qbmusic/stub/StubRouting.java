/*
 * Routing for the stand-in web APIs: an OkHttp interceptor that sends the app's requests for
 * api.bilibili.com and music.163.com to the local StubWebApis server, keeping path and query.
 * What runs the app here (the start and the tests) adds it to the app's two HTTP clients.
 */
package top.fenrivel.qbmusic.stub;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import top.fenrivel.qbmusic.http.BiliHttpClient;
import top.fenrivel.qbmusic.http.DefHttpClient;

public class StubRouting implements Interceptor {
    private static StubWebApis server;

    private final int port;

    private StubRouting(int port) {
        this.port = port;
    }

    /** Starts the stand-in once per JVM and routes both clients to it. */
    public static synchronized StubWebApis install() throws IOException {
        if (server == null) {
            server = new StubWebApis();
            StubRouting routing = new StubRouting(server.port());
            BiliHttpClient.client = BiliHttpClient.client.newBuilder().addInterceptor(routing).build();
            DefHttpClient.client = DefHttpClient.client.newBuilder().addInterceptor(routing).build();
        }
        return server;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String host = request.url().host();
        if (!host.equals("api.bilibili.com") && !host.equals("music.163.com")) {
            return chain.proceed(request);
        }
        HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
        return chain.proceed(request.newBuilder().url(url).removeHeader("Host").build());
    }
}
