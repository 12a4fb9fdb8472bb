package com.garberia.infanette.fragment.main.photoalbum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.TestServer;
import com.garberia.infanette.activity.MainActivity;
import com.garberia.infanette.fragment.main.MainFragmentTest;
import com.garberia.infanette.fragment.main.photoalbum.photoview.HackyViewPager;
import com.garberia.infanette.util.common.PhotoFiles;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static com.garberia.infanette.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo album: grid, viewer and delete against the server stand-in's photo store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAlbumTest {

    private Activity album;

    /**
     * A 60 by 40 solid-colour JPEG; quality 95 is still lossy, so decoded pixels only come close
     * to the colour, which near allows for.
     */
    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** A logged-in member with `count` blue photos in the server stand-in's store. */
    private JSONArray memberWithPhotos(String phone, int count) throws Exception {
        MainFragmentTest.login(phone, null);
        for (int i = 0; i < count; i++) {
            // Each upload is made as the logged-in member, so the photos land in that member's
            // store.
            TestServer.post("UploadPhoto", "memberId", MainFragmentTest.memberId, "clientKey", MainFragmentTest.clientKey,
                    "photoStream", Base64.encodeToString(jpeg(Color.BLUE), Base64.DEFAULT));
        }
        // The list as the server now holds it; gridShowsLocalCopyOrServerPhoto uses an entry's
        // name to place a local copy.
        return TestServer.post("GetPhotoList", "dataJson", MainFragmentTest.session("")).getJSONArray("data");
    }

    private GridView grid() {
        return (GridView) album.findViewById(R.id.grid_view);
    }

    private int centerColor(ImageView view) {
        // Needs a BitmapDrawable already set, so callers wait for the drawable before sampling.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private void openAlbum(int photos) throws Exception {
        openAlbum(photos, new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumActivity.class));
    }

    private void openAlbum(int photos, Intent intent) throws Exception {
        album = Robolectric.buildActivity(PhotoAlbumActivity.class, intent).setup().get();
        // Waiting for child views as well as the adapter count makes getChildAt return laid-out
        // cells.
        waitFor(() -> grid().getCount() == photos && grid().getChildCount() == photos);
    }

    private static boolean near(int expected, int color) {
        // Only red and blue are compared, each within 29: a decoded pixel of (250, 4, 6) counts as
        // red, while a blue photo's red near 0 does not.
        return Math.abs(Color.red(expected) - Color.red(color)) < 30 && Math.abs(Color.blue(expected) - Color.blue(color)) < 30;
    }

    @Test
    public void gridShowsLocalCopyOrServerPhoto() throws Exception {
        JSONArray photos = memberWithPhotos("13900005001", 2);
        // A red file in DCIM named like the first server photo makes that cell show the local
        // copy, while the second cell is fetched from the server and shows blue.
        PhotoFiles.DCIM_DIR.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(PhotoFiles.DCIM_DIR, photos.getJSONObject(0).getString("name")))) {
            out.write(jpeg(Color.RED));
        }
        // the home tab's album button
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.photo_albums).performClick();
        // The album is opened with the very intent the home screen's click started.
        openAlbum(2, shadowOf(home).getNextStartedActivity());
        ImageView local = (ImageView) grid().getChildAt(0).findViewById(R.id.photo_image);
        ImageView remote = (ImageView) grid().getChildAt(1).findViewById(R.id.photo_image);
        waitFor(() -> remote.getDrawable() != null);
        assertTrue(near(Color.RED, centerColor(local)));
        assertTrue(near(Color.BLUE, centerColor(remote)));
        assertTrue(((PhotoAlbumAdapter) grid().getAdapter()).getColumnCount() > 0);
        // Cells are square: each photo is as tall as a grid column is wide.
        assertEquals(grid().getColumnWidth(), local.getHeight());
    }

    @Test
    public void emptyAlbumShowsEmptyText() throws Exception {
        // Logged in with no uploads, so the server's list comes back empty.
        MainFragmentTest.login("13900005002", null);
        album = Robolectric.buildActivity(PhotoAlbumActivity.class).setup().get();
        waitFor(() -> album.findViewById(R.id.photo_return_null).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, album.findViewById(R.id.edit_photo).getVisibility());
        assertEquals(View.GONE, grid().getVisibility());
    }

    @Test
    public void unreachableServerShowsNetworkError() throws Exception {
        MainFragmentTest.login("13900005005", null);
        // Points the infanette.server property at a local port with nothing listening, so the
        // album's request fails and the network-error toast is expected.
        System.setProperty("infanette.server", "http://127.0.0.1:1/");
        try {
            album = Robolectric.buildActivity(PhotoAlbumActivity.class).setup().get();
            waitFor(() -> album.getString(R.string.err_network).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // In finally so TestServer.start() runs even when the wait fails.
            TestServer.start();
        }
    }

    @Test
    public void viewerPagesZoomsAndClosesOnTap() throws Exception {
        memberWithPhotos("13900005003", 2);
        openAlbum(2);
        // Opening the second cell starts the viewer at index 1; the indicator counts from 1, so it
        // reads 2/2.
        grid().performItemClick(grid().getChildAt(1), 1, 0);
        Intent intent = shadowOf(album).getNextStartedActivity();
        ActivityController<PhotoAlbumDetailActivity> controller = Robolectric.buildActivity(PhotoAlbumDetailActivity.class, intent).setup();
        Activity viewer = controller.get();
        TextView indicator = (TextView) viewer.findViewById(R.id.pager_id);
        HackyViewPager pager = (HackyViewPager) viewer.findViewById(R.id.photo_viewpager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/2", indicator.getText().toString());

        pager.setCurrentItem(0);
        assertEquals("1/2", indicator.getText().toString());
        // the pages' fragments are kept for a recreation
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertTrue(state.containsKey("android:support:fragments"));

        ImageView image = (ImageView) pager.getChildAt(0).findViewById(R.id.photo_albums_detail_img);
        waitFor(() -> image.getDrawable() != null);
        // mapRadius(100) is how long 100 px becomes under the image matrix, a measure of the zoom.
        float before = image.getImageMatrix().mapRadius(100);
        pinch(image);
        // The pinch must enlarge the image by more than 20%.
        assertTrue(image.getImageMatrix().mapRadius(100) > before * 1.2f);

        long t = SystemClock.uptimeMillis();
        // A short tap with no movement; idling a second afterwards lets the delayed tap handling
        // run and close the viewer.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(viewer.isFinishing());
    }

    /** Two fingers moving apart from 40 px to 240 px. */
    private static void pinch(View view) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            // half is half the gap between the fingers: step 0 gives x 180 and 220, 40 px apart,
            // step 10 gives 80 and 320, 240 px apart.
            float half = 20 + step * 10;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 200 - half;
            coords[1].x = 200 + half;
            coords[0].y = coords[1].y = 200;
            // Step 0 brings the second finger down, with pointer index 1 shifted into the action;
            // later steps move both fingers.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // The first finger must go down alone, with pointer count 1, before the second
                // joins.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // Events are 20 ms apart; no up events follow, so the gesture ends with both fingers
            // still down.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void deleteSelectedPhotos() throws Exception {
        memberWithPhotos("13900005004", 2);
        openAlbum(2);
        // The right title button switches the grid into selection mode.
        album.findViewById(R.id.layout_right).performClick();
        album.findViewById(R.id.delete_photo).performClick();
        assertEquals("请选择想要删除的照片", ShadowToast.getTextOfLatestToast());

        grid().performItemClick(grid().getChildAt(0), 0, 0);
        assertEquals("已选中1项", ((TextView) album.findViewById(R.id.title_text)).getText().toString());
        album.findViewById(R.id.delete_photo).performClick();
        // Delete asks for confirmation in a popup, whose delete button sends the request.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.photo_delete).performClick();
        waitFor(() -> grid().getCount() == 1);
        assertEquals(View.GONE, album.findViewById(R.id.delete_photo).getVisibility());
        TextView tip = (TextView) ProgressDialogHelper.instance.findViewById(R.id.dialog_text_title);
        assertEquals(album.getString(R.string.photo_delete_suceed), tip.getText().toString());
        // The server's own list confirms the deletion, not only the grid.
        assertEquals(1, TestServer.post("GetPhotoList", "dataJson", MainFragmentTest.session("")).getJSONArray("data").length());
    }
}
