/*
 * The start of the app here: `mvn -B test -Dtest=StartApp` (outside the default test set). Under
 * Robolectric, the Android host, it starts the stand-in web APIs and their routing, launches
 * MainActivity through AppHost, allows its permission request, delivers the services the app
 * starts, runs the main looper a while, prints what the home screen shows, and ends.
 */
package top.fenrivel.qbmusic.stub;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import top.fenrivel.qbmusic.MainActivity;
import top.fenrivel.qbmusic.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerAudioTrack.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        System.out.println("stand-in web APIs on " + host.web.base());
        MainActivity main = host.launchMain();
        host.run(2000);

        ViewPager pager = main.findViewById(R.id.view_pager);
        StringBuilder screen = new StringBuilder("\n==== home screen ====\n");
        screen.append("title: ").append(((TextView) main.findViewById(R.id.text_title)).getText()).append('\n');
        screen.append("buttons: ").append(((TextView) main.findViewById(R.id.bt_search)).getText())
                .append(", ").append(((TextView) main.findViewById(R.id.bt_settings)).getText()).append('\n');
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            screen.append("page ").append(i).append(": ").append(page.getClass().getSimpleName())
                    .append(i == pager.getCurrentItem() ? " (shown)" : "").append('\n');
        }
        Fragment current = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        dump(current.getView(), "  ", screen);
        System.out.println(screen);
        host.close();
    }

    private static void dump(View view, String indent, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof TextView) out.append(" \"").append(((TextView) view).getText()).append('"');
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ", out);
        }
    }
}
