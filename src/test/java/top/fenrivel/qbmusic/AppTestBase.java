package top.fenrivel.qbmusic;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import top.fenrivel.qbmusic.service.MusicPlayerService;
import top.fenrivel.qbmusic.stub.AppHost;

/** Runs the app as its user does: MainActivity through AppHost, against the stand-in web APIs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppHost host;
    protected MainActivity main;
    protected ViewPager pager;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        main = host.launchMain();
        pager = main.findViewById(R.id.view_pager);
        host.run(100);
    }

    @After
    public void close() {
        host.close();
        MusicPlayerService.playUrl = null;
        MusicPlayerService.playerPlayMode = 0;
        MusicPlayerService.parentPlayItem = null;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T page(int index) {
        return (T) pager.getAdapter().instantiateItem(pager, index);
    }

    protected <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /** The laid-out row at a position, scrolled into view first. */
    protected View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        host.run(50);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
