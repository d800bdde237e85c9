/*
 * Holds a nullable tab index in a mutable object; the no-argument constructor leaves it null until
 * setTabIndex is called.
 */
package top.fenrivel.qbmusic.events;

public class ChangeTabEvent {
    private Integer tabIndex;

    public ChangeTabEvent() {
    }

    public ChangeTabEvent(Integer tabIndex) {
        this.tabIndex = tabIndex;
    }

    @Override
    public String toString() {
        return "ChangeTabEvent{" +
                "tabIndex=" + tabIndex +
                '}';
    }

    public Integer getTabIndex() {
        return tabIndex;
    }

    public void setTabIndex(Integer tabIndex) {
        this.tabIndex = tabIndex;
    }
}
