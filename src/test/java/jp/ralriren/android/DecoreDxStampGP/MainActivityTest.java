/*
 * Robolectric tests drive MainActivity through its real screen: each test builds and sets up the
 * activity, drains the main looper, then clicks views or grid cells and checks the drawables,
 * dialogs, started intents, toasts and files on the shadow external storage. The private helpers
 * chain together: tapCell opens the preview dialog and digs out its image, and openDownloadDialog
 * clicks that image to reach the fragment tagged "refresh". save and saved build paths in the
 * folder that the download writes to. Storage permission stays off until grantStorage is called,
 * so tests that need the history list or a written file call it before clicking.
 */
package jp.ralriren.android.DecoreDxStampGP;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    /**
     * Runs the tasks already queued on the main looper, so dialogs, fragment transactions and
     * posted work started by a click are done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() {
        // setup() takes the activity through create, start and resume, and the idle that follows
        // lets the start popup appear, which the first test then reads as the latest dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static int resId(View imageView) {
        // Compares drawables by the resource id they were loaded from rather than by pixels; the
        // cast fails if the view is not an ImageView.
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static GridView grid(MainActivity activity) {
        return activity.findViewById(R.id.main_grid);
    }

    private static ImageView tapCell(MainActivity activity, int position) {
        GridView grid = grid(activity);
        // Goes through the grid's item click listener with the laid-out child at that index, with
        // the position passed again as the row id; getChildAt only reaches cells that are already
        // on screen.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
        // The preview is an AlertDialog with a custom view; appcompat's custom container holds the
        // inflated layout, whose first child group holds the preview image as its own first child.
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.custom);
        return (ImageView) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
    }

    private static DialogFragment openDownloadDialog(MainActivity activity, int position) {
        tapCell(activity, position).performClick();
        idle();
        // The same tag is later used for the completion dialog (see
        // downloadCompleteCallbackShowsToastAndDialog), so the cast only holds while the download
        // dialog is the fragment under it.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("refresh");
    }

    private static String openedPage(MainActivity activity) {
        // Takes the oldest started intent not yet read, so each banner click must be followed by
        // exactly one call to keep the queue in step; with nothing started it throws a
        // NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private static File saved(String name) {
        // Resolved against the shadow external storage root, which is where the history list and
        // the download both look.
        return new File(Environment.getExternalStorageDirectory(), "download/DecoreDxStampGP/stamp/" + name);
    }

    private static File save(String name) throws Exception {
        File file = saved(name);
        file.getParentFile().mkdirs();
        // A single byte is enough because callers only use the file's name, its modification time
        // or whether it exists.
        Files.write(file.toPath(), new byte[] {1});
        return file;
    }

    @Test
    public void launchShowsStampGridBannersAndStartPopup() {
        MainActivity activity = launch();
        GridView grid = grid(activity);
        // The stamp tab is the default: three columns and one cell per stamp_array entry, and only
        // entries containing "mp4" show the sound icon, while the others keep its space as
        // INVISIBLE.
        assertEquals(3, grid.getNumColumns());
        String[] stamps = activity.getResources().getStringArray(R.array.stamp_array);
        assertEquals(stamps.length, grid.getAdapter().getCount());
        for (int i = 0; i < stamps.length; i++) {
            View cell = grid.getChildAt(i);
            assertNotNull(((ImageView) cell.findViewById(R.id.hue_imageview)).getDrawable());
            assertEquals(stamps[i].contains("mp4") ? View.VISIBLE : View.INVISIBLE,
                    cell.findViewById(R.id.hue_oto_icon).getVisibility());
        }
        assertEquals(R.drawable.btn_yellow_stamp_on, resId(activity.findViewById(R.id.btn_top_stamp)));
        assertEquals(R.drawable.bar_stamp, resId(activity.findViewById(R.id.status_text_label)));
        assertEquals(R.drawable.bnr_shuwa, resId(activity.findViewById(R.id.ad_banner2)));
        // A request as the ad view's tag shows that loadAd was called, since the ad view keeps the
        // request it was given as its tag.
        assertTrue(activity.findViewById(R.id.adView).getTag() instanceof AdRequest);

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(R.drawable.popup_bnr_emoji, resId(popup.findViewById(R.id.popup_banner)));
        popup.findViewById(R.id.btn_batsu).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void tabButtonsSwitchGridColumnsAndOnImages() {
        MainActivity activity = launch();
        click(activity, R.id.btn_top_emoji);
        GridView grid = grid(activity);
        assertEquals(2, grid.getNumColumns());
        assertEquals(2, grid.getAdapter().getCount());
        View emojiImage = grid.getChildAt(0).findViewById(R.id.hue_imageview);
        // The emoji image height is 150 dp in pixels, for example 150 at density 1.0 or 300 at
        // 2.0; the delta of 1 absorbs rounding.
        assertEquals(150 * activity.getResources().getDisplayMetrics().density, emojiImage.getLayoutParams().height, 1);
        assertEquals(R.drawable.btn_yellow_emoji_on, resId(activity.findViewById(R.id.btn_top_emoji)));
        assertEquals(R.drawable.btn_yellow_stamp_off, resId(activity.findViewById(R.id.btn_top_stamp)));
        assertEquals(R.drawable.bar_emoji, resId(activity.findViewById(R.id.status_text_label)));

        click(activity, R.id.btn_top_histry);
        assertEquals(3, grid.getNumColumns());
        assertEquals(R.drawable.btn_yellow_history_on, resId(activity.findViewById(R.id.btn_top_histry)));
        assertEquals(R.drawable.btn_yellow_emoji_off, resId(activity.findViewById(R.id.btn_top_emoji)));
        assertEquals(R.drawable.bar_history, resId(activity.findViewById(R.id.status_text_label)));

        click(activity, R.id.btn_top_stamp);
        // Leaving the other tabs and coming back restores the stamp adapter and swaps the on and
        // off images back.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(R.drawable.btn_yellow_stamp_on, resId(activity.findViewById(R.id.btn_top_stamp)));
        assertEquals(R.drawable.btn_yellow_history_off, resId(activity.findViewById(R.id.btn_top_histry)));
    }

    @Test
    public void historyListsSavedFilesNewestFirstOnlyWithPermission() throws Exception {
        MainActivity activity = launch();
        // stamp_01 gets the later time although it sorts first by name, so the order checked below
        // can only come from the modification time.
        File older = save("stamp_02.png"), newer = save("stamp_01.png");
        older.setLastModified(1000000L);
        newer.setLastModified(2000000L);
        new File(older.getParentFile(), "folder").mkdir();

        click(activity, R.id.btn_top_histry);
        // Without permission the list is empty even though files exist.
        assertEquals(0, grid(activity).getAdapter().getCount());

        grantStorage();
        click(activity, R.id.btn_top_histry);
        GridView grid = grid(activity);
        // Two files plus a directory are present, and only the two files are counted.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("stamp_01.png", grid.getAdapter().getItem(0));
        assertEquals("stamp_02.png", grid.getAdapter().getItem(1));

        // Many files sharing a few modification times still sort, newest first.
        for (int i = 0; i < 300; i++) save("many_" + i + ".png").setLastModified(3000000L + i % 3 * 1000);
        // i % 3 * 1000 gives 3000000, 3001000 or 3002000, and 100 files share the newest time, so
        // any one of them may come first and the check is on the time rather than the name; 300
        // new plus 2 earlier gives 302.
        click(activity, R.id.btn_top_histry);
        assertEquals(302, grid.getAdapter().getCount());
        assertEquals(3002000L, saved((String) grid.getAdapter().getItem(0)).lastModified());
    }

    @Test
    public void tappingCellShowsEnlargedPreviewAndGifThroughGlide() throws Exception {
        MainActivity activity = launch();
        View cell = grid(activity).getChildAt(2);
        ImageView preview = tapCell(activity, 2);
        // A stamp preview is 1.5 times the cell width, truncated to int, so for example a 101 px
        // cell gives 151.
        assertEquals((int) (cell.getWidth() * 1.5), preview.getLayoutParams().width);
        assertNotNull(preview.getDrawable());

        click(activity, R.id.btn_top_emoji);
        cell = grid(activity).getChildAt(1);
        preview = tapCell(activity, 1);
        // An emoji preview is scaled by cell height instead, at 1.2 times.
        assertEquals((int) (cell.getHeight() * 1.2), preview.getLayoutParams().height);
        // The emoji image is set asynchronously, so the loop sleeps and drains the looper up to
        // 100 times at 50 ms, about five seconds, before giving up.
        for (int i = 0; i < 100 && preview.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(preview.getDrawable());
    }

    @Test
    public void downloadCopiesAssetAndTurnsIntoLineButton() throws Exception {
        MainActivity activity = launch();
        grantStorage();
        // Both the permission and a mounted storage state are needed for the save to go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DialogFragment dl = openDownloadDialog(activity, 0);
        ImageView button = dl.getDialog().findViewById(R.id.btnDL);
        assertEquals(R.drawable.btn_dl, resId(button));
        button.performClick();
        idle();

        File file = saved("stamp_01.png");
        try (InputStream asset = activity.getAssets().open("stamp_01.png")) {
            // The buffer is sized from the written file, and the asset has to fill it exactly and
            // then hit its end, so the copy is neither cut short nor padded.
            byte[] expected = new byte[(int) file.length()];
            assertEquals(expected.length, asset.read(expected));
            assertEquals(-1, asset.read());
            assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        }
        // The media scanner is given the new file's path, so other apps can find it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        // The completion dialog is added to the download dialog's child fragment manager, under
        // the same tag.
        assertTrue(dl.getChildFragmentManager().findFragmentByTag("refresh") instanceof DialogOKFragment);
        // The same button changes from download to send once the file exists.
        assertEquals(R.drawable.btn_line, resId(button));
        dl.dismiss();
        idle();

        // Reopening shows the send image straight away because the file is already on disk.
        dl = openDownloadDialog(activity, 0);
        assertEquals(R.drawable.btn_line, resId(dl.getDialog().findViewById(R.id.btnDL)));
        dl.getDialog().findViewById(R.id.btnCancel).performClick();
        idle();
        // Cancel removes the download fragment altogether, not just its dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("refresh"));
    }

    @Test
    public void downloadWithoutPermissionOrStorageSavesNothing() {
        MainActivity activity = launch();
        DialogFragment dl = openDownloadDialog(activity, 0);
        dl.getDialog().findViewById(R.id.btnDL).performClick();
        idle();
        assertFalse(saved("stamp_01.png").exists());
        // Clicking download without permission requests WRITE_EXTERNAL_STORAGE only and writes
        // nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // Passing a denied result back through the activity's callback shows the permission-denied
        // toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("パーミッションが許可されていません。", ShadowToast.getTextOfLatestToast());

        // Unlike the download test, this one never marks storage as mounted, so even with
        // permission the save is refused with a toast and no file appears.
        grantStorage();
        dl.getDialog().findViewById(R.id.btnDL).performClick();
        idle();
        assertEquals("ファイルを保存できません", ShadowToast.getTextOfLatestToast());
        assertFalse(saved("stamp_01.png").exists());
    }

    @Test
    public void lineButtonSendsSavedFileToLine() throws Exception {
        MainActivity activity = launch();
        grantStorage();
        // With the file already saved, the download button sends it instead of copying it again.
        save("stamp_01.png");

        DialogFragment dl = openDownloadDialog(activity, 0);
        dl.getDialog().findViewById(R.id.btnDL).performClick();
        idle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("jp.naver.line.android", sent.getPackage());
        assertEquals("image/png", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("jp.ralriren.android.DecoreDxStampGP.provider", uri.getAuthority());
        // The stream is a content URI from the app's own provider authority, which points at the
        // saved file under the stamp folder.
        assertTrue(uri.getPath().endsWith("/stamp/stamp_01.png"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("refresh"));

        // Once checkActivities is on, starting an intent that no installed activity resolves
        // throws ActivityNotFoundException; no target app is installed here, so the send fails and
        // the app shows an error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        openDownloadDialog(activity, 0).getDialog().findViewById(R.id.btnDL).performClick();
        idle();
        assertEquals("LINEアプリが起動できません", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannersOpenThePageOfTheBannerShown() {
        MainActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_banner).performClick();
        // Each banner opens a store details page built from the same prefix and a package name.
        assertEquals(STORE + "ralriren.jp.android.application.DecoreAndEmojiDX.GP", openedPage(activity));

        activity.finish();
        Dialog exit = ShadowDialog.getLatestDialog();
        // The exit dialog reuses the popup layout but shows a different banner from the one in the
        // start popup.
        assertEquals(R.drawable.popup_bnr_nasio, resId(exit.findViewById(R.id.popup_banner)));
        exit.findViewById(R.id.popup_banner).performClick();
        assertEquals(STORE + "ralriren.jp.android.application.yarukinashio_GP", openedPage(activity));

        Dialog dl = openDownloadDialog(activity, 0).getDialog();
        // In the download dialog the shuwa banner sits in the view named bannerNashio.
        assertEquals(R.drawable.popup_bnr_shuwa, resId(dl.findViewById(R.id.bannerNashio)));
        dl.findViewById(R.id.bannerNashio).performClick();
        assertEquals(STORE + "jp.ralriren.android.shuwataishi", openedPage(activity));

        activity.finish();
        // A second exit dialog in the same activity shows the emoji banner again, so the popup
        // banner changes from one showing to the next.
        assertEquals(R.drawable.popup_bnr_emoji, resId(ShadowDialog.getLatestDialog().findViewById(R.id.popup_banner)));

        click(activity, R.id.ad_banner2);
        assertEquals(STORE + "jp.ralriren.android.shuwataishi", openedPage(activity));
        // Called directly with a null view; this page adds a language query parameter after the
        // package name.
        activity.onClickBanner1(null);
        assertEquals(STORE + "info.androidx.dietlistf&hl=ja", openedPage(activity));
    }

    @Test
    public void bottomBannerRotatesOncePerLaunch() {
        launch();
        MainActivity second = launch();
        // Taking this test's first launch as showing bnr_shuwa, as the first test sees, the banner
        // moves shuwa, nashio, emoji and back to shuwa, one step per launch, so the position
        // carries over between activity instances.
        assertEquals(R.drawable.bnr_nashio, resId(second.findViewById(R.id.ad_banner2)));
        click(second, R.id.ad_banner2);
        assertEquals(STORE + "ralriren.jp.android.application.yarukinashio_GP", openedPage(second));
        MainActivity third = launch();
        assertEquals(R.drawable.bnr_emoji, resId(third.findViewById(R.id.ad_banner2)));
        assertEquals(R.drawable.bnr_shuwa, resId(launch().findViewById(R.id.ad_banner2)));
    }

    @Test
    public void backShowsExitDialogWhoseButtonsCloseAppOrDialog() {
        MainActivity activity = launch();
        // Back ends in finish() where the platform finishes the activity; Android 12+ moves a root
        // task back instead, so the test calls it directly.
        activity.finish();
        // finish() is intercepted to show the exit dialog instead of closing the activity.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.btnBack).performClick();
        assertFalse(exit.isShowing());
        // btnBack only dismisses the dialog and leaves the activity running, while btnFinish below
        // goes on to finish it.
        assertFalse(activity.isFinishing());

        activity.finish();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFinish).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadCompleteCallbackShowsToastAndDialog() {
        MainActivity activity = launch();
        // The completion callback is called directly with a null view; it shows a "callback" toast
        // and puts a DialogOKFragment under the "refresh" tag in the activity's own fragment
        // manager.
        activity.onDownloadBtnClick(null);
        idle();
        assertEquals("callback", ShadowToast.getTextOfLatestToast());
        DialogFragment ok = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("refresh");
        assertTrue(ok instanceof DialogOKFragment);
        assertTrue(ok.getDialog().isShowing());
    }
}
