/*
 * Calls BiliSongDataServiceImpl's search, detail, play-address and lyrics methods over the routing
 * that StubRouting.install sets up once, and checks both the parsed entities and the error
 * messages. Tests that need a response shape the routing does not produce replace
 * BiliHttpClient.client with a copy whose interceptor returns a fixed JSON body without sending
 * anything. restore() puts the saved client back after every test, so one test's fixed answer
 * never reaches another.
 */
package top.fenrivel.qbmusic.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import top.fenrivel.qbmusic.api.service.impl.BiliSongDataServiceImpl;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.entity.SongUrl;
import top.fenrivel.qbmusic.http.BiliHttpClient;
import top.fenrivel.qbmusic.stub.StubRouting;

/** The four calls, answered by the stand-in web APIs through the app's own HTTP clients. */
public class BiliSongDataServiceImplTest {
    /**
     * JUnit builds a new test object for each method, so each test gets a fresh service.
     */
    private final BiliSongDataServiceImpl service = new BiliSongDataServiceImpl();

    /**
     * The client as route() left it, kept so that restore() can undo answer().
     */
    private static OkHttpClient routed;

    @BeforeClass
    public static void route() throws Exception {
        StubRouting.install();
        routed = BiliHttpClient.client;
    }

    @After
    public void restore() {
        BiliHttpClient.client = routed;
    }

    /** Answers every bilibili call with this body, for shapes the stand-in never gives. */
    private static void answer(String json) {
        // The interceptor never calls chain.proceed and builds the 200 response itself; OkHttp's
        // Response.Builder needs the request, protocol and message set before build().
        BiliHttpClient.client = routed.newBuilder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.get("application/json"), json)).build()).build();
    }

    /**
     * Returns the message of the exception the call throws; a call that returns normally fails the
     * test, and the null return only satisfies the compiler.
     */
    private static String failure(Callable call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no exception");
        return null;
    }

    /**
     * Unlike java.util.concurrent.Callable, run() returns nothing but may still throw checked
     * exceptions, so the lambdas can call void or value methods alike.
     */
    interface Callable {
        void run() throws Exception;
    }

    @Test
    public void searchFindsTheMatchingVideosWithoutTags() throws Exception {
        // Asks for page 1 with a page size of 20; only two videos match.
        List<SongListItem> found = service.searchList(1, 20, "周杰伦");
        assertEquals(2, found.size());
        assertEquals("晴天 - 周杰伦 钢琴版", found.get(0).getTitle());
        assertEquals("琴键上的猫", found.get(0).getAuthor());
        assertEquals("BV1dX4y1G7xd", found.get(1).getBvid());
        assertEquals("3:43", found.get(1).getDurationStr());
    }

    @Test
    public void itemDetailListsEveryPartWithItsCid() throws Exception {
        SongListItem detail = service.itemDetail("BV1hJ411C7eq");
        // Parts carry their own cid and author; the item's own cid is 10003, not part 1's 10004.
        assertEquals(3, detail.getPages().size());
        assertEquals("富士山下", detail.getPages().get(1).getTitle());
        assertEquals(Long.valueOf(10004), detail.getPages().get(1).getCid());
        assertEquals(Long.valueOf(10003), detail.getCid());
        assertEquals("粤语老歌", detail.getPages().get(2).getAuthor());
    }

    @Test
    public void playUrlPointsAtMediaThatIsServed() throws Exception {
        SongUrl url = service.findPlayUrl("BV1sT411Q7qt", 10001L);
        // Both addresses are served under /media/<cid>/.
        assertTrue(url.getBaseUrl().endsWith("/media/10001/audio.wav"));
        assertTrue(url.getVideoBaseUrl().endsWith("/media/10001/video.wav"));
        try (Response media = BiliHttpClient.client.newCall(new Request.Builder().url(url.getBaseUrl()).build()).execute()) {
            assertEquals(200, media.code());
            // A canonical WAV header is 44 bytes, so a longer body also carries sample data.
            assertTrue(media.body().bytes().length > 44);
        }
    }

    @Test
    public void lyricsOfAKnownSong() throws Exception {
        String lrc = service.findSongLrc("晴天 - 周杰伦 钢琴版");
        assertTrue(lrc.contains("故事的小黄花"));
        // a song id beyond the int range
        assertTrue(service.findSongLrc("泡沫 - 邓紫棋").contains("第一句"));
    }

    @Test
    public void aNonZeroCodeFailsWithTheServerMessage() {
        // A nonzero code is reported as 请求失败： plus the server's message, both for an unknown bvid
        // and for the unknown cid 99999.
        assertEquals("请求失败：啥都木有", failure(() -> service.itemDetail("BV1none")));
        assertEquals("请求失败：啥都木有", failure(() -> service.findPlayUrl("BV1sT411Q7qt", 99999L)));
    }

    @Test
    public void searchWithoutAVideoGroupGivesAnEmptyList() throws Exception {
        // A keyword with no match gives an empty list rather than an error.
        assertEquals(0, service.searchList(1, 20, "没有这个视频").size());
        // The only result group has a result_type other than video, so nothing is listed.
        answer("{\"code\":0,\"message\":\"0\",\"data\":{\"result\":[{\"result_type\":\"bili_user\",\"data\":[{}]}]}}");
        assertEquals(0, service.searchList(1, 20, "周杰伦").size());
        // A nonzero code in search uses its own prefix, 搜索失败：.
        answer("{\"code\":-412,\"message\":\"请求被拦截\"}");
        assertEquals("搜索失败：请求被拦截", failure(() -> service.searchList(1, 20, "周杰伦")));
    }

    @Test
    public void playUrlNeedsDashAudioOrADurl() throws Exception {
        // DASH data with video but an empty audio array fails.
        answer("{\"code\":0,\"message\":\"0\",\"data\":{\"dash\":{\"video\":[{\"id\":32,\"baseUrl\":\"http://v\"}],\"audio\":[]}}}");
        assertEquals("没有音频数据", failure(() -> service.findPlayUrl("BV1", 1L)));
        // Data with neither dash nor durl has no play address.
        answer("{\"code\":0,\"message\":\"0\",\"data\":{}}");
        assertEquals("无法获取播放地址呀~~", failure(() -> service.findPlayUrl("BV1", 1L)));
        // A durl entry serves as both the audio and the video address.
        answer("{\"code\":0,\"message\":\"0\",\"data\":{\"durl\":[{\"url\":\"http://a.flv\"}]}}");
        SongUrl url = service.findPlayUrl("BV1", 1L);
        assertEquals("http://a.flv", url.getBaseUrl());
        assertEquals("http://a.flv", url.getVideoBaseUrl());
    }
}
