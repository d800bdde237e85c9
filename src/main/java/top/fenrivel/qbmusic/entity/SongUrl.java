/*
 * Plain data holder for a song's addresses: an id, a base URL, a video base URL, and nested lists
 * of further SongUrl entries for audio and video. It has only getters, setters and a toString that
 * prints every field. There is no validation, so any field may be null.
 */
package top.fenrivel.qbmusic.entity;

import java.util.List;

public class SongUrl {

    @Override
    public String toString() {
        return "SongUrl{" +
                "id=" + id +
                ", baseUrl='" + baseUrl + '\'' +
                ", videoBaseUrl='" + videoBaseUrl + '\'' +
                ", audioList=" + audioList +
                ", videoList=" + videoList +
                '}';
    }

    private Integer id;
    private String baseUrl;
    private String videoBaseUrl;
    /**
     * The lists hold the same type, so each entry can carry its own URLs and further nested lists.
     */
    private List<SongUrl> audioList;
    private List<SongUrl> videoList;

    public List<SongUrl> getVideoList() {
        return videoList;
    }

    public void setVideoList(List<SongUrl> videoList) {
        this.videoList = videoList;
    }

    public List<SongUrl> getAudioList() {
        return audioList;
    }

    public void setAudioList(List<SongUrl> audioList) {
        this.audioList = audioList;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getVideoBaseUrl() {
        return videoBaseUrl;
    }

    public void setVideoBaseUrl(String videoBaseUrl) {
        this.videoBaseUrl = videoBaseUrl;
    }
}
