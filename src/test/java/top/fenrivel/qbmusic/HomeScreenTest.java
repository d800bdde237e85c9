/*
 * Drives the home screen: the three pager pages and their titles, the back key's return-to-home
 * and press-twice-to-background rule, the storage-permission flow that starts the music service or
 * offers the app's system settings page, and the settings, about and search screens. Each test
 * starts from the inherited main activity, pager and host. host.run lets queued work finish
 * between a UI action and its assertions. Intents fired by the screens are read back through
 * shadowOf(...).getNextStartedActivity.
 */
package top.fenrivel.qbmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import top.fenrivel.qbmusic.activity.AboutActivity;
import top.fenrivel.qbmusic.activity.DownloadActivity;
import top.fenrivel.qbmusic.activity.SearchActivity;
import top.fenrivel.qbmusic.activity.SettingsActivity;
import top.fenrivel.qbmusic.service.MusicPlayerService;

public class HomeScreenTest extends AppTestBase {

    /**
     * Reads the title bar text, which each check compares with the page the pager shows.
     */
    private String title() {
        return ((TextView) main.findViewById(R.id.text_title)).getText().toString();
    }

    /**
     * Sends a whole back press, down then up, through the activity's key dispatch, then runs 50 ms
     * of queued work so page changes and toasts are visible before the caller asserts.
     */
    private void back() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(50);
    }

    @Test
    public void homePagesAndTheirTitles() {
        // The app launches on page index 1, the home page. The search button moves to index 2 and
        // index 0 holds the liked list, each page with its own title.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("QB音乐", title());
        main.findViewById(R.id.bt_search).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("搜索", title());
        pager.setCurrentItem(0);
        assertEquals("我喜欢的", title());
        pager.setCurrentItem(1);
        assertEquals("QB音乐", title());

        // Settings is a separate activity rather than a page, so it is checked through the next
        // started intent.
        main.findViewById(R.id.bt_settings).performClick();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void backReturnsHomeThenTwoPressesLeave() throws InterruptedException {
        // From either side page, one back press returns to page 1 and does not leave the app.
        pager.setCurrentItem(2);
        back();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        back();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(shadowOf(main).isTaskMovedToBack());

        // On the home page the first press only shows the press-again toast, and the task stays in
        // front.
        back();
        assertEquals("再按一次返回桌面", toast());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        // the two-second window is kept on the wall clock
        Thread.sleep(2100);
        // Once the window has lapsed this press counts as a new first press, so the task stays.
        // The press right after falls inside the window and moves the task to the back without
        // finishing the activity.
        back();
        assertFalse(shadowOf(main).isTaskMovedToBack());
        back();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void allowingStartsTheMusicServiceAndDenyingForGoodOffersSettings() {
        // The first launch had storage granted, so the service is already running.
        assertNotNull(host.service(MusicPlayerService.class));
        // all-files access is never granted by a request: with the others allowed, a launch asks nothing
        shadowOf(host.app).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        assertNull(shadowOf(host.launch(MainActivity.class, null)).getLastRequestedPermission());

        // With every storage permission denied, a fresh launch requests them. After the refusal,
        // the dialog's positive button must open this app's details page in system settings,
        // addressed by a package: URI built from the app's own package name.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        MainActivity again = host.launch(MainActivity.class, null);
        host.denyPermissions(again);
        host.run(50);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("去设置", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm();
        Intent settings = shadowOf(again).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", host.app.getPackageName(), null), settings.getData());
    }

    @Test
    public void settingsShowsTheVersionAndOpensDownloadsAndAbout() {
        // Settings is brought up from the intent that the click started rather than launched
        // directly.
        main.findViewById(R.id.bt_settings).performClick();
        SettingsActivity settings = host.launchStarted();
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.text_version)).getText().toString());

        settings.findViewById(R.id.bt_download_manage).performClick();
        assertEquals(DownloadActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.bt_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // The author panel starts invisible, and each tap on the author view toggles it between
        // INVISIBLE and VISIBLE.
        View panel = settings.findViewById(R.id.scroll_view);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        settings.findViewById(R.id.view_author).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        settings.findViewById(R.id.view_author).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void aboutOpensWithItsOwnScreen() {
        main.findViewById(R.id.bt_settings).performClick();
        SettingsActivity settings = host.launchStarted();
        settings.findViewById(R.id.bt_about).performClick();
        AboutActivity about = host.launchStarted();
        // The about screen sets its own activity title and its content view is shown.
        assertEquals("关于", about.getTitle().toString());
        assertTrue(about.findViewById(android.R.id.content).isShown());
    }

    @Test
    public void searchActivityOpensWithItsBoxButtonAndList() {
        // Launched directly with no extras, the search screen has an EditText box, a button
        // labelled 搜索 and a RecyclerView for results.
        SearchActivity search = host.launch(SearchActivity.class, null);
        assertTrue(search.findViewById(R.id.edit_search) instanceof EditText);
        assertEquals("搜索", ((TextView) search.findViewById(R.id.bt_search)).getText().toString());
        assertTrue(search.findViewById(R.id.list_view) instanceof RecyclerView);
    }
}
