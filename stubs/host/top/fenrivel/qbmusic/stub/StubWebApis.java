/*
 * Stand-in for the web APIs the app calls, which cannot be reached here: the bilibili web API
 * (search, video view, play URL), the NetEase music API (song search, lyric) and the media and
 * cover files their answers point to. A small HTTP server on 127.0.0.1 that answers from its own
 * catalogue below; every answer is computed from the request and the catalogue.
 */
package top.fenrivel.qbmusic.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubWebApis {

    /** A video of the catalogue; each part has its own cid. */
    public static class Video {
        public final String bvid, title, author, tag, description;
        public final long aid;
        public final int play;
        public final List<Part> parts;
        /** false: the play URL is given, but its media paths answer 404 */
        public final boolean mediaServed;

        Video(String bvid, long aid, String title, String author, String tag, int play, boolean mediaServed, Part... parts) {
            this.bvid = bvid;
            this.aid = aid;
            this.title = title;
            this.author = author;
            this.tag = tag;
            this.play = play;
            this.mediaServed = mediaServed;
            this.description = title + "（" + author + "）";
            this.parts = Arrays.asList(parts);
        }

        public int duration() {
            int sum = 0;
            for (Part part : parts) sum += part.duration;
            return sum;
        }
    }

    public static class Part {
        public final long cid;
        public final String name;
        public final int duration;

        Part(long cid, String name, int duration) {
            this.cid = cid;
            this.name = name;
            this.duration = duration;
        }
    }

    /** A song on the lyric side; lrc null means the song has no lyrics. */
    public static class Song {
        public final long id;
        public final String name, artist, lrc;

        Song(long id, String name, String artist, String lrc) {
            this.id = id;
            this.name = name;
            this.artist = artist;
            this.lrc = lrc;
        }
    }

    public static final List<Video> VIDEOS = new ArrayList<>(Arrays.asList(
            new Video("BV1sT411Q7qt", 170001, "晴天 - 周杰伦 钢琴版", "琴键上的猫", "周杰伦,晴天,钢琴", 1234567, true,
                    new Part(10001, "晴天", 269)),
            new Video("BV1dX4y1G7xd", 170002, "周杰伦 稻香 现场版", "音乐现场", "周杰伦,稻香,现场", 98765, true,
                    new Part(10002, "稻香", 223)),
            new Video("BV1hJ411C7eq", 170003, "【合集】陈奕迅 经典歌曲 三首", "粤语老歌", "陈奕迅,合集", 456789012, true,
                    new Part(10003, "十年", 205), new Part(10004, "富士山下", 259), new Part(10005, "浮夸", 283)),
            new Video("BV1qN4y1P7ya", 170004, "轻音乐 放松 学习", "白噪音小站", "轻音乐,纯音乐", 3456, true,
                    new Part(10006, "放松", 180)),
            new Video("BV1jL411k7ma", 170005, "林俊杰 江南 翻唱", "小林翻唱", "林俊杰,江南,翻唱", 22222, true,
                    new Part(10007, "江南", 250)),
            new Video("BV1xK4y1Z7ob", 170006, "断流的老歌 录音", "旧磁带", "老歌,录音", 512, false,
                    new Part(10008, "老歌", 200)),
            new Video("BV1Ac4y1D7cx", 170007, "AC/DC 现场 Live", "摇滚老炮", "摇滚,现场", 8888, true,
                    new Part(10009, "AC/DC 现场 Live", 240)),
            new Video("BV1Gq4y1M7nb", 170008, "【合集】邓紫棋 两首", "现场党", "邓紫棋,合集", 7777, true,
                    new Part(10010, "泡沫", 258), new Part(10011, "光年之外", 235))));

    static {
        // a long series by one uploader, so that a search for it fills more than one page
        for (int i = 1; i <= 24; i++) {
            VIDEOS.add(new Video(String.format(Locale.ROOT, "BV1sm4y1S7%02d", i), 171000 + i, "睡眠纯音乐 第" + i + "首",
                    "白噪音小站", "睡眠,纯音乐", 1000 + i, true, new Part(11000 + i, "第" + i + "首", 60 + i)));
        }
    }

    public static final List<Song> SONGS = Arrays.asList(
            new Song(186016, "晴天", "周杰伦", "[ti:晴天]\n[ar:周杰伦]\n[00:00.50]晴天\n[00:01.20]故事的小黄花\n"
                    + "[00:02.10]从出生那年就飘着\n[00:03.00][00:04.50]刮风这天 我试过握着你手\n[00:04.00]但偏偏 雨渐渐\n"),
            new Song(185807, "稻香", "周杰伦", "[00:00.00]稻香\n[00:01.00]对这个世界如果你有太多的抱怨\n[00:02.50]跌倒了 就不敢继续往前走\n"),
            new Song(65538, "十年", "陈奕迅", "[00:00.00]十年\n[00:01.00]如果那两个字没有颤抖\n"),
            new Song(65539, "江南", "林俊杰", null),
            // an id beyond the int range, as newer catalogue ids are
            new Song(2200000001L, "泡沫", "邓紫棋", "[00:00.00]泡沫\n[00:01.00]第一句\n"));

    private static final ObjectMapper JSON = new ObjectMapper();
    /** seconds of audio served for every part */
    public static final int AUDIO_SECONDS = 5;

    private final HttpServer server;

    public StubWebApis() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-web-apis");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public static Video video(String bvid) {
        for (Video video : VIDEOS) if (video.bvid.equals(bvid)) return video;
        return null;
    }

    public static Video videoOfCid(long cid) {
        for (Video video : VIDEOS) for (Part part : video.parts) if (part.cid == cid) return video;
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            System.out.println("[stub] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            switch (path) {
                case "/x/web-interface/search/all/v2":
                    json(exchange, search(query));
                    return;
                case "/x/web-interface/view":
                    json(exchange, view(query.get("bvid")));
                    return;
                case "/x/player/playurl":
                    json(exchange, playUrl(query.get("bvid"), query.get("cid")));
                    return;
                case "/api/search/get/web":
                    json(exchange, songSearch(query));
                    return;
                case "/api/song/lyric":
                    json(exchange, lyric(query.get("id")));
                    return;
            }
            Matcher media = Pattern.compile("/media/(\\d+)/(audio|video)\\.wav").matcher(path);
            if (media.matches()) {
                Video video = videoOfCid(Long.parseLong(media.group(1)));
                if (video == null || !video.mediaServed) {
                    send(exchange, 404, "text/plain", "no such media".getBytes(StandardCharsets.UTF_8));
                } else {
                    ranged(exchange, "audio/wav", wav(Long.parseLong(media.group(1))));
                }
                return;
            }
            Matcher pic = Pattern.compile("/pic/([A-Za-z0-9]+)\\.png").matcher(path);
            if (pic.matches()) {
                send(exchange, 200, "image/png", png(pic.group(1).hashCode()));
                return;
            }
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- bilibili ----

    private Map<String, Object> search(Map<String, String> query) {
        String keyword = query.getOrDefault("keyword", "").trim();
        if (keyword.isEmpty()) return error(-400, "请求错误");
        int page = intParam(query.get("page"), 1);
        int pageSize = intParam(query.get("pagesize"), 20);
        String[] terms = keyword.toLowerCase(Locale.ROOT).split("\\s+");
        List<Video> matches = new ArrayList<>();
        for (Video video : VIDEOS) {
            String haystack = (video.title + " " + video.author + " " + video.tag).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String term : terms) all &= haystack.contains(term);
            if (all) matches.add(video);
        }
        List<Object> rows = new ArrayList<>();
        for (int i = (page - 1) * pageSize; i >= 0 && i < matches.size() && i < page * pageSize; i++) {
            Video video = matches.get(i);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("type", "video");
            row.put("id", video.aid);
            row.put("aid", video.aid);
            row.put("bvid", video.bvid);
            row.put("title", highlight(video.title, terms));
            row.put("author", video.author);
            row.put("description", video.description);
            row.put("pic", "//127.0.0.1:" + port() + "/pic/" + video.bvid + ".png");
            row.put("upic", "//127.0.0.1:" + port() + "/pic/face" + video.aid + ".png");
            row.put("play", video.play);
            row.put("video_review", video.play / 100);
            row.put("favorites", video.play / 50);
            row.put("tag", video.tag);
            int seconds = video.duration();
            row.put("duration", seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60));
            rows.add(row);
        }
        Map<String, Object> users = new LinkedHashMap<>();
        users.put("result_type", "bili_user");
        users.put("data", new ArrayList<>());
        Map<String, Object> videos = new LinkedHashMap<>();
        videos.put("result_type", "video");
        videos.put("data", rows);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("page", page);
        data.put("pagesize", pageSize);
        data.put("numResults", matches.size());
        data.put("numPages", (matches.size() + pageSize - 1) / pageSize);
        data.put("result", Arrays.asList(users, videos));
        return ok(data);
    }

    /** Wraps each occurrence of a search term in the title the way the real search does. */
    private static String highlight(String title, String[] terms) {
        String result = title;
        for (String term : terms) {
            result = Pattern.compile(Pattern.quote(term), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                    .matcher(result).replaceAll(m -> Matcher.quoteReplacement("<em class=\"keyword\">" + m.group() + "</em>"));
        }
        return result;
    }

    private Map<String, Object> view(String bvid) {
        Video video = video(bvid);
        if (video == null) return error(-404, "啥都木有");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("bvid", video.bvid);
        data.put("aid", video.aid);
        data.put("videos", video.parts.size());
        data.put("title", video.title);
        data.put("desc", video.description);
        data.put("pic", "http://127.0.0.1:" + port() + "/pic/" + video.bvid + ".png");
        data.put("duration", video.duration());
        data.put("cid", video.parts.get(0).cid);
        Map<String, Object> owner = new LinkedHashMap<>();
        owner.put("mid", video.aid + 9000);
        owner.put("name", video.author);
        owner.put("face", "http://127.0.0.1:" + port() + "/pic/face" + video.aid + ".png");
        data.put("owner", owner);
        Map<String, Object> stat = new LinkedHashMap<>();
        stat.put("view", video.play);
        stat.put("reply", video.play / 100);
        stat.put("favorite", video.play / 50);
        data.put("stat", stat);
        List<Object> pages = new ArrayList<>();
        int index = 1;
        for (Part part : video.parts) {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("cid", part.cid);
            page.put("page", index++);
            page.put("part", part.name);
            page.put("duration", part.duration);
            pages.add(page);
        }
        data.put("pages", pages);
        return ok(data);
    }

    private Map<String, Object> playUrl(String bvid, String cidText) {
        Video video = video(bvid);
        long cid = cidText != null && cidText.matches("\\d+") ? Long.parseLong(cidText) : -1;
        if (video == null || videoOfCid(cid) != video) return error(-404, "啥都木有");
        String media = base() + "/media/" + cid + "/";
        Map<String, Object> audio = new LinkedHashMap<>();
        audio.put("id", 30280);
        audio.put("baseUrl", media + "audio.wav");
        audio.put("mimeType", "audio/wav");
        Map<String, Object> videoStream = new LinkedHashMap<>();
        videoStream.put("id", 32);
        // The video entry is the same WAV tone as the audio entry, with an audio mime type. In
        // bilibili's real DASH answer, this entry points to an actual video stream.
        videoStream.put("baseUrl", media + "video.wav");
        videoStream.put("mimeType", "audio/wav");
        Map<String, Object> dash = new LinkedHashMap<>();
        // Both lengths are fixed at AUDIO_SECONDS, whatever the part's catalogue duration. For
        // example, cid 10001 is listed as 269 seconds in view and search, yet its play URL reports
        // 5 seconds (5000 ms) and serves only 5 seconds of audio.
        dash.put("duration", AUDIO_SECONDS);
        dash.put("video", Arrays.asList(videoStream));
        dash.put("audio", Arrays.asList(audio));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("quality", 32);
        data.put("timelength", AUDIO_SECONDS * 1000);
        data.put("dash", dash);
        return ok(data);
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("code", 0);
        res.put("message", "0");
        res.put("ttl", 1);
        res.put("data", data);
        return res;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("code", code);
        res.put("message", message);
        res.put("ttl", 1);
        return res;
    }

    // ---- NetEase ----

    /** A song is a hit when its name or artist occurs in the query text. */
    private Map<String, Object> songSearch(Map<String, String> query) {
        String s = query.getOrDefault("s", "").toLowerCase(Locale.ROOT);
        int limit = intParam(query.get("limit"), 30);
        int offset = intParam(query.get("offset"), 0);
        List<Song> hits = new ArrayList<>();
        for (Song song : SONGS) {
            if (!s.isEmpty() && (s.contains(song.name.toLowerCase(Locale.ROOT)) || s.contains(song.artist.toLowerCase(Locale.ROOT)))) {
                hits.add(song);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("songCount", hits.size());
        if (offset < hits.size()) {
            List<Object> songs = new ArrayList<>();
            for (Song song : hits.subList(offset, Math.min(hits.size(), offset + limit))) {
                Map<String, Object> artist = new LinkedHashMap<>();
                artist.put("id", song.id + 500000);
                artist.put("name", song.artist);
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", song.id);
                row.put("name", song.name);
                row.put("artists", Arrays.asList(artist));
                songs.add(row);
            }
            result.put("songs", songs);
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("result", result);
        res.put("code", 200);
        return res;
    }

    private Map<String, Object> lyric(String idText) {
        Map<String, Object> res = new LinkedHashMap<>();
        Song found = null;
        for (Song song : SONGS) if (String.valueOf(song.id).equals(idText)) found = song;
        if (found == null) {
            res.put("msg", "歌曲不存在");
            res.put("code", 404);
            return res;
        }
        if (found.lrc == null) {
            res.put("nolyric", true);
        } else {
            Map<String, Object> lrc = new LinkedHashMap<>();
            lrc.put("version", 1);
            lrc.put("lyric", found.lrc);
            res.put("lrc", lrc);
        }
        res.put("code", 200);
        return res;
    }

    // ---- media ----

    /** A mono 16-bit 8 kHz WAV of AUDIO_SECONDS, its tone set by the cid. */
    public static byte[] wav(long cid) {
        int rate = 8000;
        int samples = rate * AUDIO_SECONDS;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        double frequency = 220 + cid % 12 * 40;
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (Math.sin(2 * Math.PI * frequency * i / rate) * 8000));
        }
        return buffer.array();
    }

    /** A 16x16 PNG of one colour taken from the seed. */
    public static byte[] png(int seed) throws IOException {
        int size = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(seed >> 16 & 0xff);
                raw.write(seed >> 8 & 0xff);
                raw.write(seed & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[4096];
        int len = deflater.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", Arrays.copyOf(buf, len));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- http ----

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.put(key, value);
        }
        return map;
    }

    private static int intParam(String value, int fallback) {
        return value != null && value.matches("\\d+") ? Integer.parseInt(value) : fallback;
    }

    private static void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }

    /** Serves bytes=start- and bytes=start-end ranges, which ExoPlayer asks for when it seeks. */
    private static void ranged(HttpExchange exchange, String type, byte[] body) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        // Only a single bytes=start- or bytes=start-end range is honoured. Suffix ranges such as
        // bytes=-500, and lists of ranges, fail this match and get the whole body with status 200.
        // HTTP allows a server to ignore Range in this way.
        if (m == null || !m.matches()) {
            send(exchange, 200, type, body);
            return;
        }
        int start = Integer.parseInt(m.group(1));
        int end = m.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(m.group(2)));
        if (start >= body.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(exchange, 416, type, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        send(exchange, 206, type, Arrays.copyOfRange(body, start, end + 1));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
