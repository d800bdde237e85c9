/*
 * Fetches song data for the player from two JSON-over-HTTP services: a video site for search, part
 * listings and stream addresses, and a music site for lyrics. Each request follows the same steps.
 * It builds a GET URL from a parameter map and sends it synchronously through a static client:
 * BiliHttpClient for video calls and DefHttpClient for lyrics. It throws on a non-2xx response,
 * parses the body with JsonUtils and checks the service's own status code before mapping fields.
 * searchList leaves cid unset, so the cid that findPlayUrl needs comes from itemDetail, either its
 * top-level cid or one of its pages. findSongLrc works from a title alone, and the only shared
 * state is a static regex.
 */
package top.fenrivel.qbmusic.api.service.impl;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import top.fenrivel.qbmusic.api.service.ISongDataService;
import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.entity.SongUrl;
import top.fenrivel.qbmusic.http.BiliHttpClient;
import top.fenrivel.qbmusic.http.DefHttpClient;
import top.fenrivel.qbmusic.utils.JsonUtils;

public class BiliSongDataServiceImpl implements ISongDataService {

    /**
     * Matches everything from a '<' to the next '>', so a title like "<em
     * class=\"keyword\">love</em> song" becomes "love song" after replaceAll; it is applied to
     * titles in both search and detail results.
     */
    private static final String HTML_TAG_REGEX = "<[^>]+>";

    /**
     * Has nothing to initialise, because every method reaches its HTTP client through static
     * fields.
     */
    public BiliSongDataServiceImpl(){

    }

    /**
     * Requests one page of combined search results and takes the first group whose result_type is
     * "video". Each entry in that group maps to a SongListItem with cid unset. A nonzero service
     * code throws with the service message, while a missing or empty video group returns an empty
     * list rather than failing.
     */
    @Override
    public List<SongListItem> searchList(int page, int pagesize, String keywords) throws Exception {
        List<SongListItem> songListItemList = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        // page and pagesize are sent as decimal strings, so page 2 with pagesize 20 adds page=2
        // and pagesize=20; HashMap iteration means the order of query parameters is not fixed.
        params.put("page", page+"");
        params.put("pagesize", pagesize+"");
        params.put("keyword", keywords);
        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://api.bilibili.com/x/web-interface/search/all/v2").newBuilder();
        if (params != null) {
            // addQueryParameter percent-encodes each value, so keywords with spaces or non-ASCII
            // text can be passed raw.
            params.forEach(urlBuilder::addQueryParameter);
        }
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build()).get();
        Request request = requestBuilder.addHeader("Accept", "*/*")
                .addHeader("Host", "api.bilibili.com")
                .build();
        try {
            // execute is synchronous: it blocks the caller until the response arrives or an
            // IOException is thrown.
            Response response = BiliHttpClient.client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw  new RuntimeException("请求不成功" + response.toString());
            }
            String resultString = response.body().string();
            JsonNode res = JsonUtils.toJsonNode(resultString);
            // asInt(-1) turns a non-numeric code into -1, so it fails the zero check instead of
            // passing as success.
            int code = res.get("code").asInt(-1);
            String message = res.get("message").asText("");
            if(code!=0) throw new Exception("搜索失败：" + message);
            JsonNode data = res.get("data");
            JsonNode videoList = null;
            // result holds one group per result type; only the first group of type video is used
            // and the loop stops there.
            for (JsonNode item: data.get("result")){
                if("video".equals(item.get("result_type").asText(""))){
                    videoList = item.get("data");
                    break;
                }
            }
            if(videoList ==null || videoList.size() ==0 ) return songListItemList;
            for (JsonNode item : videoList){
                SongListItem songListItem = new SongListItem();
                songListItem.setTitle(item.get("title").asText("").replaceAll(HTML_TAG_REGEX, ""));
                songListItem.setAuthor(item.get("author").asText(""));
                songListItem.setId(item.get("id").asLong());
                songListItem.setAid(item.get("aid").asText());
                songListItem.setBvid(item.get("bvid").asText());
                songListItem.setDescription(item.get("description").asText());
                // Duration is kept as raw text and set to null when the field is absent, whereas
                // itemDetail stores duration as an integer.
                songListItem.setDurationStr(item.get("duration")!=null?item.get("duration").asText():null);
                songListItem.setPic(item.get("pic").asText());
                // asInt(0) makes the counters 0 when the value is not numeric.
                songListItem.setVideoReview(item.get("video_review").asInt(0));
                songListItem.setFavorites(item.get("favorites").asInt(0));
                songListItem.setPlay(item.get("play").asInt(0));
                songListItem.setUpic(item.get("upic").asText());
                songListItem.setTag(item.get("tag").asText());
                songListItemList.add(songListItem);
            }
            return songListItemList;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Loads one video by bvid and returns its metadata together with its parts in pages. Each part
     * carries its own cid for findPlayUrl, and a nonzero service code throws.
     */
    @Override
    public SongListItem itemDetail(String bvid) throws Exception {
        SongListItem resultSong = new SongListItem();
        List<SongListItem> pages = new ArrayList<>();
        // The pages list is attached before the request, so a response without a pages array still
        // yields an empty, non-null list.
        resultSong.setPages(pages);
        Map<String, String> params = new HashMap<>();
        params.put("bvid", bvid);
        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://api.bilibili.com/x/web-interface/view").newBuilder();
        if (params != null) {
            params.forEach(urlBuilder::addQueryParameter);
        }
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build()).get();
        Request request = requestBuilder.addHeader("Accept", "*/*")
                .addHeader("Host", "api.bilibili.com")
                .build();
        try {
            Response response = BiliHttpClient.client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw  new RuntimeException("请求不成功" + response.toString());
            }
            String resultString = response.body().string();
            JsonNode res = JsonUtils.toJsonNode(resultString);
            int code = res.get("code").asInt(-1);
            String message = res.get("message").asText("");
            if(code!=0) throw new Exception("请求失败：" + message);
            JsonNode data = res.get("data");
            JsonNode owner = data.get("owner");
            JsonNode stat = data.get("stat");
            JsonNode pagesNode = data.get("pages");
            resultSong.setTitle(data.get("title").asText("").replaceAll(HTML_TAG_REGEX, ""));
            // owner and stat are null-checked, so a missing block leaves author and upic null and
            // the three counters 0.
            resultSong.setAuthor(owner!=null?owner.get("name").asText(""):null);
            resultSong.setUpic(owner!=null?owner.get("face").asText(""):null);
            resultSong.setAid(data.get("aid").asText());
            // A non-numeric cid becomes 0L.
            resultSong.setCid(data.get("cid").asLong(0L));
            resultSong.setBvid(data.get("bvid").asText());
            resultSong.setDuration(data.get("duration").asInt(0));
            resultSong.setDescription(data.get("desc").asText());
            resultSong.setPic(data.get("pic").asText());
            // The count read from stat.reply goes into videoReview, stat.favorite into favorites
            // and stat.view into play.
            resultSong.setVideoReview(stat != null ? stat.get("reply").asInt(0) : 0);
            resultSong.setFavorites(stat != null ? stat.get("favorite").asInt(0) : 0);
            resultSong.setPlay(stat != null ? stat.get("view").asInt(0) : 0);
            // Each part takes its own title (from part), cid, duration and first_frame image, then
            // copies bvid, description, aid, author, reply count and play count from the parent so
            // it can be shown or played on its own.
            if(pagesNode != null){
                for (JsonNode item : pagesNode){
                    SongListItem songListItem = new SongListItem();
                    songListItem.setTitle(item.get("part").asText(""));
                    songListItem.setCid(item.get("cid").asLong(0L));
                    songListItem.setDuration(item.get("duration").asInt(0));
                    songListItem.setPic(item.get("first_frame") != null? item.get("first_frame").asText(""): null);
                    songListItem.setBvid(resultSong.getBvid());
                    songListItem.setDescription(resultSong.getDescription());
                    songListItem.setAid(resultSong.getAid());
                    songListItem.setAuthor(resultSong.getAuthor());
                    songListItem.setVideoReview(resultSong.getVideoReview());
                    songListItem.setPlay(resultSong.getPlay());
                    // A missing or blank first_frame falls back to the parent cover: for
                    // first_frame "  ", trim gives an empty string, so the parent pic is used.
                    if(songListItem.getPic() == null || songListItem.getPic().trim().isEmpty()) songListItem.setPic(resultSong.getPic());
                    pages.add(songListItem);
                }
            }
            return resultSong;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Requests stream addresses for one part of a video. Two response shapes are handled: a dash
     * block with separate audio and video streams, or a durl list of combined files. If neither is
     * present it throws.
     */
    @Override
    public SongUrl findPlayUrl(String bvid, Long cid) throws Exception {
        SongUrl songUrlResult = new SongUrl();
        List<SongUrl> audioUrlList = new ArrayList<>();
        List<SongUrl> videoUrlList = new ArrayList<>();
        songUrlResult.setAudioList(audioUrlList);
        songUrlResult.setVideoList(videoUrlList);
        Map<String, String> params = new HashMap<>();
        params.put("bvid", bvid);
        params.put("cid", cid+"");
        // fnval and fnver are sent as fixed values on every request.
        params.put("fnval", "16");
        params.put("fnver", "0");
        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://api.bilibili.com/x/player/playurl").newBuilder();
        if (params != null) {
            params.forEach(urlBuilder::addQueryParameter);
        }
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build()).get();
        Request request = requestBuilder.addHeader("Accept", "*/*")
                .addHeader("Host", "api.bilibili.com")
                .build();
        try {
            Response response = BiliHttpClient.client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw  new RuntimeException("请求不成功" + response.toString());
            }
            String resultString = response.body().string();
            JsonNode res = JsonUtils.toJsonNode(resultString);
            int code = res.get("code").asInt(-1);
            String message = res.get("message").asText("");
            if(code!=0) throw new Exception("请求失败：" + message);
            JsonNode data = res.get("data");
            JsonNode dash = data.get("dash");
            JsonNode durlNode = data.get("durl");
            // In the dash branch, audio is required, and an absent or empty audio array throws.
            // Video is optional and simply leaves videoList empty.
            if(dash != null){
                JsonNode audioListNode = dash.get("audio");
                if(audioListNode==null || audioListNode.size()==0) throw new Exception("没有音频数据");
                for (JsonNode item : audioListNode){
                    SongUrl temp = new SongUrl();
                    temp.setBaseUrl(item.get("baseUrl").asText(""));
                    temp.setId(item.get("id").asInt());
                    audioUrlList.add(temp);
                }
                JsonNode videoListNode = dash.get("video");
                if(videoListNode != null && videoListNode.size() > 0){
                    for (JsonNode item : videoListNode){
                        SongUrl temp = new SongUrl();
                        temp.setBaseUrl(item.get("baseUrl").asText(""));
                        temp.setId(item.get("id").asInt());
                        videoUrlList.add(temp);
                    }
                }
                // The top-level id and baseUrl come from the first audio entry and videoBaseUrl
                // from the first video entry; with audio entries A then B, the result carries A's
                // id and URL.
                if(audioUrlList.size()>0) {
                    songUrlResult.setId(audioUrlList.get(0).getId());
                    songUrlResult.setBaseUrl(audioUrlList.get(0).getBaseUrl());
                }
                if(videoUrlList.size()>0) {
                    songUrlResult.setVideoBaseUrl(videoUrlList.get(0).getBaseUrl());
                }
            }else if(durlNode != null && durlNode.size() > 0){
                for (JsonNode item : durlNode){
                    SongUrl temp = new SongUrl();
                    temp.setBaseUrl(item.get("url").asText(""));
                    audioUrlList.add(temp);
                    videoUrlList.add(temp);
                }
                songUrlResult.setBaseUrl(audioUrlList.get(0).getBaseUrl());
                songUrlResult.setVideoBaseUrl(audioUrlList.get(0).getBaseUrl());
            }else{
                throw new Exception("无法获取播放地址呀~~");
            }
            return songUrlResult;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Finds lyrics with two requests to the music site. The first searches songs by title with
     * type=1, limit 10 and offset 0; the second fetches the lyric of the matched song id. Success
     * here is code 200, unlike the 0 used by the video methods. A bad status, empty results, no
     * match or a missing lyric all throw.
     */
    @Override
    public String findSongLrc(String title) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("s", title);
        params.put("type", "1");
        params.put("limit", "10");
        params.put("offset", "0");
        HttpUrl.Builder urlBuilder = HttpUrl.parse("http://music.163.com/api/search/get/web").newBuilder();
        if (params != null) {
            params.forEach(urlBuilder::addQueryParameter);
        }
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build()).get();
        Request request = requestBuilder.addHeader("Accept", "*/*")
                .addHeader("Host", "music.163.com")
                .build();
        try {
            // Uses DefHttpClient rather than the video-site client, both for this search and for
            // the lyric request below.
            Response response = DefHttpClient.client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw  new RuntimeException("请求不成功" + response.toString());
            }
            String resultString = response.body().string();
            JsonNode searchRes = JsonUtils.toJsonNode(resultString);
            int code = searchRes.get("code").asInt(-1);
            if(code !=200) throw new Exception("歌曲搜索返回状态码不成功！");
            if(searchRes.get("result")==null || searchRes.get("result").get("songs")==null || searchRes.get("result").get("songs").size()<=0) throw new Exception("搜索结果为空！");
            System.out.println("--- 开始匹配歌曲");
            JsonNode matchedSong = null;
            JsonNode songs = searchRes.get("result").get("songs");
            // Songs are scanned in the order returned, and the first whose name and first artist
            // name both appear as case-insensitive substrings of the title wins. For example, the
            // title "Artist X - Song Y (live)" matches "Song Y" by "Artist X" but not "Song Y" by
            // "Artist Z".
            for (JsonNode song : songs){
                long id = song.get("id").asLong(-1);
                String name = song.get("name").asText("").trim();
                JsonNode artists = song.get("artists");
                System.out.println("遍历歌曲："+name);
                System.out.println("id："+id);
                // Songs with no usable first-artist name are skipped: indexOf("") is 0, so an
                // empty artist would otherwise pass the artist check for any title.
                if(artists == null || artists.size() == 0 || artists.get(0).get("name") == null || artists.get(0).get("name").asText("").trim().isEmpty()) {
                    System.out.println("歌手信息为空！");
                    continue;
                }
                String artistName = artists.get(0).get("name").asText("").trim();
                //歌曲名和歌手匹配
                if(title.toLowerCase().indexOf(name.toLowerCase()) >=0 && title.toLowerCase().indexOf(artistName.toLowerCase()) >=0 ){
                    matchedSong = song;
                    break;
                }
            }
            if (matchedSong == null) throw new Exception("匹配不到歌曲！");
            // id falls back to -1 if the matched song's id is not numeric.
            long id = matchedSong.get("id").asLong(-1);
            String name = matchedSong.get("name").asText();
            System.out.println("匹配到歌曲："+ name +"，id："+id);
            System.out.println("开始获取歌词");
            //获取歌词
            Map<String, String> paramsLrc = new HashMap<>();
            // The matched id is sent as a decimal string, and lv is a fixed value.
            paramsLrc.put("id", id+"");
            paramsLrc.put("lv", "1");
            HttpUrl.Builder urlBuilderLrc = HttpUrl.parse("http://music.163.com/api/song/lyric").newBuilder();
            if (paramsLrc != null) {
                paramsLrc.forEach(urlBuilderLrc::addQueryParameter);
            }
            Request.Builder requestBuilderLrc = new Request.Builder().url(urlBuilderLrc.build()).get();
            Request requestLrc = requestBuilderLrc.addHeader("Accept", "*/*")
                    .addHeader("Host", "music.163.com")
                    .build();
            Response responseLrc = DefHttpClient.client.newCall(requestLrc).execute();
            if (!responseLrc.isSuccessful()) {
                responseLrc.close();
                throw  new RuntimeException("请求不成功" + responseLrc.toString());
            }
            String resultLrcString = responseLrc.body().string();
            JsonNode searchLrcRes = JsonUtils.toJsonNode(resultLrcString);
            int codeLrc = searchLrcRes.get("code").asInt(-1);
            if(codeLrc !=200) throw new Exception("获取歌曲歌词返回状态码不成功！");
            // Both lrc and lrc.lyric must exist, or it throws; the lyric text is then returned as
            // received, without parsing it.
            if(searchLrcRes.get("lrc")==null || searchLrcRes.get("lrc").get("lyric")==null) throw new Exception("无歌词文件！");
            String lrcString = searchLrcRes.get("lrc").get("lyric").asText();
            System.out.println("找到歌词文件");
            return lrcString;
        } catch (Exception e) {
            throw e;
        }
    }
}
