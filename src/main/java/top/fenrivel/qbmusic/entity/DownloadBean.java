/*
 * Holds one row of the download list as plain getters and setters with no logic; every field is a
 * boxed or string type and stays null until set.
 */
package top.fenrivel.qbmusic.entity;

/**
 * 下载列表 download_list 的一行
 */
public class DownloadBean {

    /**
     * Row key of download_list; the tests use it as the id of the download's notification.
     */
    private Long tb_id;
    private String fileName;
    private String filePath;
    /**
     * Kept as text here, while the table holds codes; as the tests use them, 0 is waiting, 1
     * downloading, 2 done, 4 failed and 5 paused.
     */
    private String state;
    private String bvid;
    private String cid;
    /**
     * Byte count as text; the download screen shows 1572864 as 1.50m.
     */
    private String size;

    public Long getTb_id() {
        return tb_id;
    }

    public void setTb_id(Long tb_id) {
        this.tb_id = tb_id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getBvid() {
        return bvid;
    }

    public void setBvid(String bvid) {
        this.bvid = bvid;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
