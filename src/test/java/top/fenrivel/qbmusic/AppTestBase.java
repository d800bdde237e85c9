/*
 * Base for the app's end-to-end tests, run under Robolectric with SpeakerAudioTrack registered as
 * a shadow. Before each test it launches MainActivity through an AppHost and gives it 100 ms;
 * after each it closes the host and resets MusicPlayerService's static playback fields so one
 * test's song or play mode does not carry into the next. Helpers act as a user would, switching
 * pages, scrolling to rows, tapping, holding, searching and playing, and they call host.run or
 * host.runUntil after each action so posted work gets time to finish. Reflection and Robolectric
 * shadows read what the screen does not show: the player, toasts, popups, dialogs, drawables and
 * database rows.
 */
package top.fenrivel.qbmusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import top.fenrivel.qbmusic.fragment.SearchFragment;
import top.fenrivel.qbmusic.service.MusicPlayerService;
import top.fenrivel.qbmusic.stub.AppHost;
import top.fenrivel.qbmusic.stub.SpeakerAudioTrack;

/** Runs the app as its user does: MainActivity through AppHost, against the stand-in web APIs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerAudioTrack.class)
public abstract class AppTestBase {
    /**
     * Owns the running app for one test; created in launch and closed in close.
     */
    protected AppHost host;
    protected MainActivity main;
    protected ViewPager pager;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        main = host.launchMain();
        pager = main.findViewById(R.id.view_pager);
        // Lets work posted during launch finish before the test acts.
        host.run(100);
    }

    @After
    public void close() {
        host.close();
        // These are statics, so they outlive the host that is closed just above; resetting them
        // keeps tests independent.
        MusicPlayerService.playUrl = null;
        MusicPlayerService.playerPlayMode = 0;
        MusicPlayerService.parentPlayItem = null;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T page(int index) {
        // Asks the pager's adapter for the fragment at that index; the unchecked cast trusts the
        // caller's type, so a wrong T fails with ClassCastException where the result is used.
        return (T) pager.getAdapter().instantiateItem(pager, index);
    }

    protected <T extends View> T view(Fragment fragment, int id) {
        // Needs the fragment's view to exist; before that getView returns null and this throws
        // NullPointerException.
        return fragment.getView().findViewById(id);
    }

    /** The laid-out row at a position, scrolled into view first. */
    protected View row(RecyclerView list, int position) {
        // Scrolling first gets the row bound; a position that is never laid out yields null, and a
        // caller chaining performClick on it gets NullPointerException.
        list.scrollToPosition(position);
        host.run(50);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Holds a finger on the view past the long-press time, then lifts it. */
    protected void hold(View view) {
        long down = SystemClock.uptimeMillis();
        // Down and up share the same downTime, so the view treats them as one gesture at point (1,
        // 1).
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Waits past the system long-press timeout plus a margin, so the long press fires while
        // the finger is still down.
        host.run(ViewConfiguration.getLongPressTimeout() + 300);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        host.run(100);
    }

    /** Holds an HTTP call on its thread until the latch opens (10 s at most). */
    protected static void await(CountDownLatch latch) throws IOException {
        try {
            // A timeout is not treated as an error: await simply returns after 10 s and the call
            // goes on; only an interrupt aborts, turned into InterruptedIOException so it can be
            // thrown where only IOException is declared.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String toast() {
        // Text of the latest toast Robolectric recorded, or null if none; ToastUtil posts its
        // toasts, so the host needs to run before this is read.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types the keyword on the search page and taps 搜索; the result list. */
    protected RecyclerView search(String keyword) {
        main.findViewById(R.id.bt_search).performClick();
        // Page 2 of the pager is the search fragment.
        SearchFragment fragment = page(2);
        ((EditText) view(fragment, R.id.edit_search)).setText(keyword);
        view(fragment, R.id.bt_search).performClick();
        RecyclerView list = view(fragment, R.id.list_view);
        // Waits up to 10 s for results; the outcome is not asserted, so the returned list may
        // still be empty.
        host.runUntil(() -> list.getAdapter().getItemCount() > 0, 10000);
        return list;
    }

    /** Searches, taps a row and waits until its song is loaded in the player. */
    protected void playFromSearch(String keyword, int position) {
        RecyclerView list = search(keyword);
        row(list, position).performClick();
        // Two bounded waits: first the stream URL is resolved, then the service must hold an item
        // and ExoPlayer must report playing; neither result is asserted.
        host.runUntil(() -> MusicPlayerService.playUrl != null, 10000);
        host.runUntil(() -> MusicPlayerService.playItem != null && player().isPlaying(), 5000);
    }

    protected MusicPlayerService service() {
        return host.service(MusicPlayerService.class);
    }

    protected static <T> T field(Object owner, String name) {
        // Walks up the class chain so fields declared in a superclass are found; the first class
        // that declares the name wins, so a subclass field hides a parent field of the same name.
        for (Class<?> cls = owner.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                @SuppressWarnings("unchecked") T value = (T) field.get(owner);
                return value;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                // Access failures become AssertionError, failing the test without forcing checked
                // exceptions on callers.
                throw new AssertionError(e);
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new AssertionError("no field " + name);
    }

    protected ExoPlayer player() {
        // Reads the service's field named player reflectively.
        return field(service(), "player");
    }

    /** The drawable resource an ImageView shows. */
    protected static int imageOf(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // Robolectric records the resource id a drawable was created from, so tests can compare
        // icons by R.drawable id; a view that is not an ImageView throws ClassCastException.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Opens the song detail popup from a search row's detail button; its content. */
    protected View detailFromSearch(String keyword, int position) {
        RecyclerView list = search(keyword);
        row(list, position).findViewById(R.id.bt_detail).performClick();
        // Fails the test unless a popup is showing within 10 s.
        assertTrue(host.runUntil(() -> popup() != null && popup().isShowing(), 10000));
        return popup().getContentView();
    }

    protected PopupWindow popup() {
        // The latest PopupWindow the application shadow recorded; earlier popups are not returned.
        return shadowOf(host.app).getLatestPopupWindow();
    }

    /** Taps the positive button of the dialog on screen. */
    protected void confirm() {
        // The latest dialog of any kind; it must be an androidx AlertDialog with a positive
        // button, or this throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
    }

    protected SQLiteDatabase db() {
        // DownloadsTest also reads download_list through this same database.
        return MyApplication.getInstance().favoriteSongDb.getWritableDatabase();
    }

    protected int count(String sql, Object... args) {
        String[] values = new String[args.length];
        // Every argument is bound as text, e.g. 10001 becomes "10001"; SQLite applies the column's
        // affinity to the bound value, so numeric columns still match.
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        try (Cursor cursor = db().rawQuery(sql, values)) {
            // The row count of the result; try-with-resources closes the cursor even if counting
            // throws.
            return cursor.getCount();
        }
    }
}
