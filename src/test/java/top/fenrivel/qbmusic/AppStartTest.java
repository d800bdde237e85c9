/*
 * Boots the app under Robolectric and checks the first screen: the application object is
 * MyApplication, and MainActivity opens on the middle of a three-page ViewPager with the title
 * QB音乐 and three fragments whose views are all built.
 */
package top.fenrivel.qbmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnHomePageWithItsThreePages() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // setup() runs create, start, resume and visible, so the fragments are attached and laid
        // out before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Index 1 of three pages, so the app opens with one page on each side of the current one.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("QB音乐", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        assertEquals(3, fragments.size());
        // Each fragment must have a view, so all three pages are created at launch, not only the
        // visible one.
        for (Fragment fragment : fragments) {
            assertNotNull(fragment.getView());
        }
    }
}
