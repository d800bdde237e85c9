/*
 * Wraps one SongListItem in a mutable object; the no-argument constructor leaves it null, and
 * toString embeds the item's own string form.
 */
package top.fenrivel.qbmusic.events;

import top.fenrivel.qbmusic.entity.SongListItem;

public class ShowMusicDetailEvent {
    private SongListItem songListItem;

    public ShowMusicDetailEvent() {
    }

    public ShowMusicDetailEvent(SongListItem songListItem) {
        this.songListItem = songListItem;
    }

    @Override
    public String toString() {
        // String concatenation prints "null" here when no item has been set.
        return "ShowMusicDetailEvent{" +
                "songListItem=" + songListItem +
                '}';
    }

    public SongListItem getSongListItem() {
        return songListItem;
    }

    public void setSongListItem(SongListItem songListItem) {
        this.songListItem = songListItem;
    }
}
