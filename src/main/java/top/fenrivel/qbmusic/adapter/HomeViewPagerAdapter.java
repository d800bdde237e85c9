/*
 * Supplies three pages to a ViewPager in a fixed order: related at 0, lyrics at 1, search at 2.
 * Besides serving them, it keeps a typed reference to each page. The host uses these to pass
 * playback-state changes to all three and to tell the lyrics page when it becomes active. getItem
 * serves the instances built in the constructor, while instantiateItem swaps in instances the
 * FragmentManager restored.
 */
package top.fenrivel.qbmusic.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import top.fenrivel.qbmusic.fragment.LyricFragment;
import top.fenrivel.qbmusic.fragment.RelatedFragment;
import top.fenrivel.qbmusic.fragment.SearchFragment;

public class HomeViewPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private RelatedFragment relatedFragment;
    private LyricFragment lyricFragment;
    private SearchFragment searchFragment;
    private Context context;

    public HomeViewPagerAdapter(Context context, @NonNull FragmentManager fm) {
        super(fm);
        this.context = context;
        relatedFragment = new RelatedFragment();
        lyricFragment = new LyricFragment();
        searchFragment = new SearchFragment();
        fragments = new ArrayList<>();
        fragments.add(relatedFragment);
        fragments.add(lyricFragment);
        fragments.add(searchFragment);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Returns the instance built in the constructor; the FragmentManager only asks for it when
        // it holds no fragment for that position.
        return fragments.get(position);
    }

    /**
     * After the activity is recreated, for example on rotation, the FragmentManager hands back the
     * pages it restored instead of calling getItem, so the fields follow the instances on screen.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Keeps the list in step with the instance really attached at this position.
        fragments.set(position, fragment);
        if (fragment instanceof RelatedFragment) {
            relatedFragment = (RelatedFragment) fragment;
        } else if (fragment instanceof LyricFragment) {
            lyricFragment = (LyricFragment) fragment;
        } else if (fragment instanceof SearchFragment) {
            searchFragment = (SearchFragment) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Fixed at 3, matching the three fragments added in the constructor.
        return 3;
    }

    public void notifyPlayState(String action, Context context, Intent intent) {
        // Each page gets the same action, context and intent, in the order related, lyrics,
        // search.
        relatedFragment.notifyPlayState(action,context,intent);
        lyricFragment.notifyPlayState(action,context,intent);
        searchFragment.notifyPlayState(action,context,intent);
    }

    public void activePageIndex(int index) {
        // Index 1 is the lyrics page by the order the constructor added them; other indexes do
        // nothing.
        if (index == 1) {
            // 来歌词Fragment那里设置一下数据
            lyricFragment.activePage();
        }
    }
}
