package top.fenrivel.qbmusic.api.service;

import java.util.List;

import top.fenrivel.qbmusic.entity.SongListItem;
import top.fenrivel.qbmusic.entity.SongUrl;

/**
 * 歌曲数据源接口
 */
public interface ISongDataService {

    /**
     * 根据关键字搜索视频
     * @return 搜索结果列表，cid不设置
     */
    List<SongListItem> searchList(int page, int pagesize, String keywords) throws Exception;


    /**
     *获取当前视频下的分集
     * @return 列到pages字段里面，分集集合，分集item的cid需要设置
     */
    SongListItem itemDetail(String bvid) throws Exception;

    /**
     * 获取播放地址
     */
    SongUrl findPlayUrl(String bvid, Long cid) throws Exception;

    /**
     *获取网易云搜索的歌词
     */
    String findSongLrc(String title) throws Exception;
}
