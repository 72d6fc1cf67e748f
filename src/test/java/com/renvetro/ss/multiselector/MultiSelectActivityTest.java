/*
 * Tests the media picker under Robolectric. Before each test, MediaStoreFixture installs a media
 * store, and pictures are added to two folders under the app's external Pictures directory. open()
 * starts the picker with a group extra, openFolder() chooses a folder entry by its name, and tap()
 * clicks the touch area of a grid cell. Every step idles the main looper so that loads posted by
 * the picker have finished before the assertions run.
 */
package com.renvetro.ss.multiselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.ss.draw.DrawActivity;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import library.multiselector.MediaStoreFixture;
import library.multiselector.entity.DirectoryEntity;

/**
 * The media picker the chat's gallery button opens (PhotoManager.doReqGetContentByChat): folders
 * of the device's pictures, several picked, handed back to the chat; one picked for drawing is
 * cropped first.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectActivityTest {

    /**
     * Folders that addPicture writes pictures into; they are created afresh for each test.
     */
    private File camera;
    private File team;
    private MultiSelectActivity activity;

    @Before
    public void setUp() throws Exception {
        // Installed before any picture is added, so the picker reads the pictures the test adds.
        MediaStoreFixture.install();
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        camera = new File(pictures, "Camera");
        team = new File(pictures, "Team");
    }

    private void open() {
        Bundle extras = new Bundle();
        // The group is later checked to reach the drawing screen unchanged.
        extras.putString(App.EXTRA_GROUP, "team-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiSelectActivity.class).putExtras(extras);
        activity = Robolectric.buildActivity(MultiSelectActivity.class, intent).setup().get();
        // Idling lets the folder list load before a test reads it.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openFolder(String name) {
        ListView folders = activity.findViewById(R.id.list_dir);
        // Linear search by getDirName; if no entry matches, an AssertionError names the missing
        // folder.
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (name.equals(((DirectoryEntity) folders.getAdapter().getItem(i)).getDirName())) {
                // The click passes no view, with position and id both equal to the index.
                folders.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /** Taps the picture in the given cell of the grid. */
    private void tap(int cell) {
        GridView grid = activity.findViewById(R.id.myGridView);
        // The cell index counts from the first child the grid has laid out.
        grid.getChildAt(cell).findViewById(R.id.myTouch).performClick();
        idle();
    }

    @Test
    public void picturesOfOneFolderArePickedAndHandedBackToTheChat() throws Exception {
        File first = MediaStoreFixture.addPicture(camera, "a.png", Color.RED);
        File second = MediaStoreFixture.addPicture(camera, "b.png", Color.BLUE);
        MediaStoreFixture.addPicture(team, "c.png", Color.GREEN);
        open();

        ListView folders = activity.findViewById(R.id.list_dir);
        // "All photos", "Selected photos", then one entry a folder
        assertEquals(4, folders.getAdapter().getCount());
        openFolder("Camera");
        tap(0);
        tap(1);
        assertEquals("2", ((TextView) activity.findViewById(R.id.mySelectCount)).getText().toString());

        activity.findViewById(R.id.mySend).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(result.getBooleanExtra("is_multiple", false));
        ArrayList<String> paths = result.getStringArrayListExtra("paths");
        // Compared as sets, so the order of the returned paths is not checked.
        assertEquals(new HashSet<>(Arrays.asList(first.getPath(), second.getPath())), new HashSet<>(paths));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onePictureIsCroppedToTheDrawingsShapeBeforeItIsDrawnOn() throws Exception {
        MediaStoreFixture.addPicture(camera, "wide.png", Color.RED);
        open();
        openFolder("Camera");
        tap(0);
        activity.findViewById(R.id.myDraw).performClick();

        // the crop screen the picker starts cuts the 64x48 picture to the drawing's 100:125
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cropper.findViewById(android.R.id.button1).performClick();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();

        Intent draw = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), draw.getComponent().getClassName());
        assertEquals("team-1", draw.getStringExtra(App.EXTRA_GROUP));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(draw.getStringExtra("path"), size);
        assertEquals(48, size.outHeight);
        // The crop keeps the 48 px height, and width over height must be 0.8 within 0.03; for
        // example, 38 / 48 ≈ 0.79 passes.
        assertEquals(0.8, size.outWidth / 48.0, 0.03);
    }

    @Test
    public void anEleventhPictureIsRefusedWithTheLimitMessage() throws Exception {
        for (int i = 0; i < 11; i++) {
            // Eleven pictures in distinct shades of red, from 0 to 200 in steps of 20.
            MediaStoreFixture.addPicture(camera, "p" + i + ".png", Color.rgb(20 * i, 0, 0));
        }
        open();
        openFolder("Camera");
        for (int i = 0; i < 11; i++) {
            tap(i);
        }
        // The count stops at 10, and the eleventh tap only shows the limit dialog.
        assertEquals("10", ((TextView) activity.findViewById(R.id.mySelectCount)).getText().toString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.com_photo_limit_count),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theSelectedFolderWithNothingSelectedOnlyTellsSo() throws Exception {
        MediaStoreFixture.addPicture(camera, "a.png", Color.RED);
        open();
        // The entry is matched by the exact name the folder list shows for the selected pictures.
        openFolder("選択した写真");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.com_not_selected),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The folder list stays visible, so the picker did not switch to an empty grid.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_dir).getVisibility());
    }
}
