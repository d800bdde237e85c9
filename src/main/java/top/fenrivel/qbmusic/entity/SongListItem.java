/*
 * One data holder shared by search results, video parts, favorites and the play list. Jackson
 * reads and writes it through the getter and setter pairs, so each property name is also its JSON
 * key, e.g. getTb_id maps to "tb_id". Because JsonUtils ignores unknown keys, extra fields in
 * incoming JSON are dropped, and because every field is boxed, a key absent from the JSON leaves
 * null instead of 0 or false. Parts nest as further items of the same type in pages.
 */
package top.fenrivel.qbmusic.entity;

import java.util.List;

/**
 * 歌曲/视频条目：搜索结果、分P、收藏和播放列表共用，Jackson 以 JSON 读写
 */
public class SongListItem {

    /**
     * Boxed Integer, so it stays null for an item that has no table row; the download row's key is
     * a Long instead.
     */
    private Integer tb_id;
    private Long id;
    /**
     * Long here, while aid and bvid are kept as strings.
     */
    private Long cid;
    private String title;
    private String aid;
    private String bvid;
    private String description;
    private String pic;
    private String tag;
    private String upic;
    private String author;
    private String durationStr;
    /**
     * Counts are boxed and null when the JSON lacks them; TextUtils.formatNumber takes an int, so
     * a null count has to be checked before it is passed there.
     */
    private Integer play;
    private Integer videoReview;
    private Integer favorites;
    private Integer duration;
    /**
     * Child items of the same type, one per part; each child can carry its own pages.
     */
    private List<SongListItem> pages;
    /**
     * Boxed Boolean, so it may be null besides true or false; unboxing a null into a boolean
     * throws NullPointerException.
     */
    private Boolean expendPages;

    @Override
    public String toString() {
        // Strings print in quotes and numbers bare; a null string prints as 'null' inside the
        // quotes, e.g. title='null'. pages prints only its size, so a video with three parts shows
        // pages=3 and nested items never print in full; with no list the ternary yields a null
        // Integer and prints null without unboxing.
        return "SongListItem{" +
                "tb_id=" + tb_id +
                ", id=" + id +
                ", cid=" + cid +
                ", title='" + title + '\'' +
                ", aid='" + aid + '\'' +
                ", bvid='" + bvid + '\'' +
                ", description='" + description + '\'' +
                ", pic='" + pic + '\'' +
                ", tag='" + tag + '\'' +
                ", upic='" + upic + '\'' +
                ", author='" + author + '\'' +
                ", durationStr='" + durationStr + '\'' +
                ", play=" + play +
                ", videoReview=" + videoReview +
                ", favorites=" + favorites +
                ", duration=" + duration +
                ", pages=" + (pages != null ? pages.size() : null) +
                ", expendPages=" + expendPages +
                '}';
    }

    public Integer getTb_id() {
        return tb_id;
    }

    public void setTb_id(Integer tb_id) {
        this.tb_id = tb_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCid() {
        return cid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getBvid() {
        return bvid;
    }

    public void setBvid(String bvid) {
        this.bvid = bvid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getUpic() {
        return upic;
    }

    public void setUpic(String upic) {
        this.upic = upic;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDurationStr() {
        return durationStr;
    }

    public void setDurationStr(String durationStr) {
        this.durationStr = durationStr;
    }

    public Integer getPlay() {
        return play;
    }

    public void setPlay(Integer play) {
        this.play = play;
    }

    public Integer getVideoReview() {
        return videoReview;
    }

    public void setVideoReview(Integer videoReview) {
        this.videoReview = videoReview;
    }

    public Integer getFavorites() {
        return favorites;
    }

    public void setFavorites(Integer favorites) {
        this.favorites = favorites;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public List<SongListItem> getPages() {
        return pages;
    }

    public void setPages(List<SongListItem> pages) {
        this.pages = pages;
    }

    public Boolean getExpendPages() {
        return expendPages;
    }

    public void setExpendPages(Boolean expendPages) {
        this.expendPages = expendPages;
    }
}
