/*
 * Drives the settings screen and the folder picker through their views, dialogs and popup menus
 * with Robolectric, and checks what each click starts, stores or shows. Small helpers open each
 * activity with an explicit intent, build folders with chosen last-modified times on the emulated
 * external storage, and read the picker's current listing back through its adapter. The picker
 * tests open at the storage root, step into folders by item clicks, climb with the back view and
 * store a choice with the select view. StoragePathPrefs holds the path that both screens read and
 * write.
 */
package com.MelbeZa.GlassPhotoFrameEditor;

import static com.MelbeZa.GlassPhotoFrameEditor.SaveScreenTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.MelbeZa.GlassPhotoFrameEditor.Activity.MoreAppActivity;
import com.MelbeZa.GlassPhotoFrameEditor.Activity.SettingActivity;
import com.MelbeZa.GlassPhotoFrameEditor.util.DeviceUtils;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import moc.Demomodule.pathpicker.DefaultPaths;
import moc.Demomodule.pathpicker.FolderItem;
import moc.Demomodule.pathpicker.PathPickerActivity;
import moc.Demomodule.pathpicker.StoragePathPrefs;

/**
 * Job 19, Settings, started as the home screen starts it; job 20, the path picker, started as
 * Settings starts it; and the rules they rest on: the stored path's default and reset, the
 * picker's listing filter and its free default folder name.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndPickerTest {
    /**
     * setup() takes the activity through create, start and resume, so its views are filled before
     * the test reads them.
     */
    private static SettingActivity openSettings() {
        return Robolectric.buildActivity(SettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup().get();
    }

    /** A second volume, as a device has one: a folder under /storage; the caller deletes it. */
    static TemporaryFolder secondVolume() throws Exception {
        // TemporaryFolder makes its folder inside the given parent, which must already exist, so
        // /storage is created first.
        new File("/storage").mkdirs();
        TemporaryFolder card = new TemporaryFolder(new File("/storage"));
        card.create();
        return card;
    }

    private static PathPickerActivity openPicker() {
        // the host's part: a device always has the /storage root that the picker lists for volumes
        new File("/storage").mkdirs();
        // The picker is built only after /storage exists, so its volume listing has a root to read
        // when it is created.
        return Robolectric.buildActivity(PathPickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PathPickerActivity.class)).setup().get();
    }

    /**
     * Backdates the folder by whole minutes. For example, 30 minutes sets the time 1,800,000 ms
     * before now. If the folder already exists, mkdirs does nothing and only the time is reset.
     */
    private static File folder(File parent, String name, long minutesAgo) {
        File dir = new File(parent, name);
        dir.mkdirs();
        dir.setLastModified(System.currentTimeMillis() - minutesAgo * 60000);
        return dir;
    }

    /**
     * Reads the names in adapter order, which is the order the screen shows. Each adapter item is
     * taken to be a FolderItem.
     */
    private static List<String> listed(PathPickerActivity picker) {
        ListView list = picker.findViewById(R.id.fold_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FolderItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void settingsShowPathSwitchVersionAndOpenEachLink() {
        SettingActivity settings = openSettings();
        ShadowActivity shadow = shadowOf(settings);
        // With nothing stored, the path row shows the default photo frame folder.
        assertEquals(DefaultPaths.photoFrameFolder, ((TextView) settings.findViewById(R.id.tv_select_path)).getText().toString());
        assertEquals("Glass Photo Frame Editor v10", ((TextView) settings.findViewById(R.id.tv_version_name)).getText().toString());

        settings.findViewById(R.id.ll_save_path).performClick();
        // Tapping the path row opens a dialog that repeats the current path. Its positive answer
        // starts the picker.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(DefaultPaths.photoFrameFolder, ((TextView) dialog.findViewById(R.id.tv_save_path)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PathPickerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        ((SwitchCompat) settings.findViewById(R.id.switch_notification)).performClick();
        // A tap on the notification switch turns it to blocked, as DeviceUtils reports it.
        assertTrue(DeviceUtils.isNotificationBlocked(settings));

        settings.findViewById(R.id.tv_feedback).performClick();
        // The feedback mail names the app and version in its subject, and its body carries the
        // device model.
        Intent mail = shadow.getNextStartedActivity();
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertEquals("Feedback to Glass Photo Frame Editor v10", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Model: "));

        // Update check and rate-us both open the same store page, built from the package name.
        String store = "https://play.google.com/store/apps/details?id=" + settings.getPackageName();
        settings.findViewById(R.id.tv_update_check).performClick();
        assertEquals(store, shadow.getNextStartedActivity().getDataString());
        settings.findViewById(R.id.tv_rate_us).performClick();
        assertEquals(store, shadow.getNextStartedActivity().getDataString());
        settings.findViewById(R.id.tv_suggest).performClick();
        // The suggest action starts an intent that carries the share intent in EXTRA_INTENT, as a
        // chooser does. That inner intent carries the store page as its text.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));
        settings.findViewById(R.id.tv_more_app).performClick();
        assertEquals(MoreAppActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherPathOffersDefaultAndNoMailAppToasts() {
        // The path is stored before the screen opens, because the label is filled when the screen
        // is created.
        StoragePathPrefs.saveStoragePath(RuntimeEnvironment.getApplication(), "/elsewhere");
        SettingActivity settings = openSettings();
        assertEquals("/elsewhere", ((TextView) settings.findViewById(R.id.tv_select_path)).getText().toString());
        settings.findViewById(R.id.ll_save_path).performClick();
        // The neutral answer resets the stored path, and the label follows at once without a
        // restart.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(DefaultPaths.photoFrameFolder, ((TextView) settings.findViewById(R.id.tv_select_path)).getText().toString());

        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent. That sends the feedback tap down its no-mail-app branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings.findViewById(R.id.tv_feedback).performClick();
        assertEquals("No email app installed in your device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedPathDefaultsAndResets() {
        Context context = RuntimeEnvironment.getApplication();
        // Loading before anything is saved gives the default.
        assertEquals(DefaultPaths.photoFrameFolder, StoragePathPrefs.loadStoragePath(context));
        StoragePathPrefs.saveStoragePath(context, "/elsewhere");
        // Reset returns the default it puts back, and a later load agrees.
        assertEquals(DefaultPaths.photoFrameFolder, StoragePathPrefs.resetStoragePath(context));
        assertEquals(DefaultPaths.photoFrameFolder, StoragePathPrefs.loadStoragePath(context));
    }

    @Test
    public void pickerOpensGoesBackAndSelects() {
        File root = Environment.getExternalStorageDirectory();
        File pictures = folder(root, "Pictures", 30);
        folder(pictures, "Frames", 5);
        // Gone is listed when the picker opens and is deleted only after that, so the list still
        // offers it.
        File gone = folder(root, "Gone", 20);
        PathPickerActivity picker = openPicker();
        ListView list = picker.findViewById(R.id.fold_list);

        // A listed folder that can no longer be listed (here removed since) opens empty.
        assertTrue(gone.delete());
        // Opening the deleted folder gives an empty listing instead of failing.
        list.performItemClick(null, listed(picker).indexOf("Gone"), 0);
        assertTrue(listed(picker).isEmpty());
        picker.findViewById(R.id._back).performClick();

        // Pictures holds only Frames, so the listing shows just that one name.
        list.performItemClick(null, listed(picker).indexOf("Pictures"), 0);
        assertEquals(Arrays.asList("Frames"), listed(picker));
        picker.findViewById(R.id._back).performClick();
        assertTrue(listed(picker).contains("Pictures"));

        // Select stores the folder currently opened, not the root, and then finishes the picker.
        list.performItemClick(null, listed(picker).indexOf("Pictures"), 0);
        picker.findViewById(R.id._select).performClick();
        assertEquals(pictures.getPath(), StoragePathPrefs.loadStoragePath(picker));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void pickerListsVisibleFoldersNewestFirst() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Newest first: Winter, Spring, Summer, Autumn; made in that order, which listFiles need not keep.
        String[] seasons = {"Winter", "Spring", "Summer", "Autumn"};
        for (int i = 0; i < seasons.length; i++) {
            folder(new File(root, "Old"), seasons[i], i + 1);
        }
        // Old is backdated only after its children exist, since making them updates Old's own
        // time. At 120 minutes against New's 10 minutes, New must come first.
        folder(root, "Old", 120);
        folder(root, "New", 10);
        // .hidden is the newest folder of all, so if dot-folders were listed it would head the
        // list.
        folder(root, ".hidden", 1);
        new File(root, "note.txt").createNewFile();
        PathPickerActivity picker = openPicker();
        ListView list = picker.findViewById(R.id.fold_list);
        // Pass 0 checks the listing built at start. Pass 1 checks the root listing rebuilt by the
        // back view, which must filter and sort the same way.
        for (int pass = 0; pass < 2; pass++) {
            // First the start listing, then the one the back button builds on the way up.
            List<String> names = listed(picker);
            assertFalse(names.contains(".hidden"));
            assertFalse(names.contains("note.txt"));
            assertTrue(names.indexOf("New") >= 0 && names.indexOf("New") < names.indexOf("Old"));
            list.performItemClick(null, names.indexOf("Old"), 0);
            assertEquals(Arrays.asList(seasons), listed(picker));
            picker.findViewById(R.id._back).performClick();
        }
        // Back is pressed until the picker finishes. The cap of 50 keeps the loop finite, and the
        // assertion after it then fails.
        for (int up = 0; up < 50 && !picker.isFinishing(); up++) {
            picker.findViewById(R.id._back).performClick();
        }
        assertTrue("back at the top leaves", picker.isFinishing());
    }

    @Test
    public void storageMenuListsTheCardThenInternalStorageWithItsOwnPathLabel() throws Exception {
        // The card folder exists before the picker opens, so its storage menu offers the card.
        TemporaryFolder card = secondVolume();
        try {
            PathPickerActivity picker = openPicker();
            TextView label = picker.findViewById(R.id.tv_path);
            String internal = label.getText().toString();
            picker.findViewById(R.id.iv_change_storage).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_sdcard));
            // The label shows a volume path without its leading slash and with a trailing one. For
            // example, /storage/x shows as storage/x/.
            assertEquals(card.getRoot().getPath().substring(1) + "/", label.getText().toString());
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_internal));
            // Switching back to internal storage restores the label the picker opened with.
            assertEquals(internal, label.getText().toString());
        } finally {
            // The card is deleted in finally, so a failed assertion does not leave an extra volume
            // under /storage for later tests.
            card.delete();
        }
    }

    @Test
    public void newFolderGetsAFreeNameAndRefusesEmptyOrTaken() {
        File root = Environment.getExternalStorageDirectory();
        // With New Folder and New Folder1 taken, the suggested name counts on to the first free
        // suffix, 2.
        folder(root, "New Folder", 5);
        folder(root, "New Folder1", 5);
        PathPickerActivity picker = openPicker();
        picker.findViewById(R.id.iv_new).performClick();
        EditText name = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.et_addName);
        assertEquals("New Folder2", name.getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(root, "New Folder2").isDirectory());
        // The created folder shows up in the listing without reopening the picker.
        assertTrue(listed(picker).contains("New Folder2"));

        picker.findViewById(R.id.iv_new).performClick();
        ((EditText) ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.et_addName)).setText("");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter Folder name", ShadowToast.getTextOfLatestToast());
        picker.findViewById(R.id.iv_new).performClick();
        ((EditText) ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.et_addName)).setText("New Folder");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Folder is already exist", ShadowToast.getTextOfLatestToast());
    }
}
