package top.fenrivel.qbmusic.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import top.fenrivel.qbmusic.api.service.impl.BiliSongDataServiceImpl;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.entity.SongUrl;
import top.fenrivel.qbmusic.http.BiliHttpClient;
import top.fenrivel.qbmusic.stub.StubRouting;

/** The four calls, answered by the stand-in web APIs through the app's own HTTP clients. */
public class BiliSongDataServiceImplTest {
    private final BiliSongDataServiceImpl service = new BiliSongDataServiceImpl();

    @BeforeClass
    public static void route() throws Exception {
        StubRouting.install();
    }

    @Test
    public void searchFindsTheMatchingVideosWithoutTags() throws Exception {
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
        assertEquals(3, detail.getPages().size());
        assertEquals("富士山下", detail.getPages().get(1).getTitle());
        assertEquals(Long.valueOf(10004), detail.getPages().get(1).getCid());
        assertEquals(Long.valueOf(10003), detail.getCid());
        assertEquals("粤语老歌", detail.getPages().get(2).getAuthor());
    }

    @Test
    public void playUrlPointsAtMediaThatIsServed() throws Exception {
        SongUrl url = service.findPlayUrl("BV1sT411Q7qt", 10001L);
        assertTrue(url.getBaseUrl().endsWith("/media/10001/audio.wav"));
        assertTrue(url.getVideoBaseUrl().endsWith("/media/10001/video.wav"));
        try (Response media = BiliHttpClient.client.newCall(new Request.Builder().url(url.getBaseUrl()).build()).execute()) {
            assertEquals(200, media.code());
            assertTrue(media.body().bytes().length > 44);
        }
    }

    @Test
    public void lyricsOfAKnownSong() throws Exception {
        String lrc = service.findSongLrc("晴天 - 周杰伦 钢琴版");
        assertTrue(lrc.contains("故事的小黄花"));
    }
}
