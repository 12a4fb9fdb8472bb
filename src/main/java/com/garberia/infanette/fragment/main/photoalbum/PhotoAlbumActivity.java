/*
 * Shows the member's photos in a grid and lets the user select and delete them. onCreate builds
 * the handler first, then the views, then starts PhotoListLoader, whose result comes back through
 * the handler and fills the adapter. The grid's column width is computed once, on the first layout
 * pass, from the screen width. In edit mode a tap toggles the cell's selection, tracked in
 * selectStates (shared with the adapter), selectedIds and selectedCount. Otherwise a tap opens
 * PhotoAlbumDetailActivity at that photo. Deleting goes through a confirmation popup and
 * InfanetteApi.deletePhotos, after which the list is fetched again.
 */
package com.garberia.infanette.fragment.main.photoalbum;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.util.ImageOptionsFactory;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.json.ErrorMessageUtil;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;
import com.garberia.infanette.util.statusbar.TitleBarHelper;
import com.garberia.infanette.web.NetworkUtil;

import java.util.ArrayList;

public class PhotoAlbumActivity extends MyActivity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener {
    public GridView gridView;
    private PhotoListLoader loadThread;
    private int gridSpacing;
    private TextView titleText, editButton, emptyView;
    private LinearLayout deleteLayout;
    private int thumbnailSize, itemSize;
    private int screenWidth, screenHeight;
    /**
     * True while taps toggle selection instead of opening the detail view; only toggleEditMode
     * flips it.
     */
    private boolean editMode = false;
    private double ratio;
    private ImageView selectView;
    private PopupWindow deletePopup;
    private PhotoAlbumAdapter adapter;
    private PhotoList photoList;
    /**
     * Moves in step with selectedIds.size() and is shown in the title while in edit mode.
     */
    private int selectedCount = 0;
    /**
     * Ids of the selected photos as strings, in tap order; this list is what
     * InfanetteApi.deletePhotos receives.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();
    private ArrayList<String> currentUrls = new ArrayList<String>();
    /**
     * One flag per photo position, read by the adapter to show the tick icon. The adapter holds
     * this same list object, so changes made here appear after notifyDataSetChanged.
     */
    private ArrayList<Boolean> selectStates = new ArrayList<Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_photo_album);
        // onAfterInit must create handler before onInitData passes it to the PhotoListLoader
        // constructor, or the loader would hold no handler to post to.
        onAfterInit();
        onInitView();
        onInitData();
        onLoadData();
    }

    @Override
    protected void onLoadData() {
        super.onLoadData();

        TitleBarHelper.setTitleRes(activity, R.string.photo_album);
        // The left title bar button closes the album with a slide-out animation.
        TitleBarHelper.showLeftLayout(activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.in_lefttoright, R.anim.out_lefttoright);
            }
        });
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        // Each call starts a fresh loader thread; it runs again after a successful delete to
        // refetch the list.
        loadThread = new PhotoListLoader(this, handler);
        loadThread.start();
    }

    private void toggleEditMode() {
        // Leaving edit mode clears selectedIds and selectedCount here, while setEditMode(false)
        // clears the per-cell flags, so all three selection records reset together.
        if (!editMode) {
            deleteLayout.setVisibility(View.VISIBLE);
            editMode = true;
            setEditMode(editMode);
        } else {
            deleteLayout.setVisibility(View.GONE);
            selectedIds.clear();
            editMode = false;
            selectedCount = 0;
            setEditMode(editMode);
        }
    }

    @Override
    protected void onInitView() {
        super.onInitView();
        photoList = new PhotoList();
        titleText = (TextView) findViewById(R.id.title_text);
        editButton = (TextView) findViewById(R.id.edit_photo);
        // selectStates is handed over by reference: the activity writes the flags and the adapter
        // reads them.
        adapter = new PhotoAlbumAdapter(context, selectStates);
        deleteLayout = (LinearLayout) findViewById(R.id.delete_photo);
        deleteLayout.setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.grid_view);

        adapter.setRatio(ratio);
        // A column count of 0 marks the grid as not yet measured, which lets onGlobalLayout
        // compute the real columns on the first layout pass.
        adapter.setColumnCount(0);

        emptyView = (TextView) findViewById(R.id.photo_return_null);


        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(ImageOptionsFactory.createPauseOnScrollListener());
        gridView.setOnItemClickListener(this);
        initLayoutValues();
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Switches the title, the edit button text, the delete bar and the adapter's selection
     * backdrop between the two modes; entering edit mode shows the selected count in the title.
     */
    private void setEditMode(boolean isOpen) {
        if (isOpen) {
            updateTitle();
            editButton.setText("取消");
            deleteLayout.setVisibility(View.VISIBLE);
            adapter.setEditMode(true);
        } else {
            titleText.setText(R.string.photo_album);
            editButton.setText(R.string.editer_photos);
            deleteLayout.setVisibility(View.GONE);
            adapter.setEditMode(false);
            // Clears the flag for each photo of the current list; before any list has loaded,
            // photoList is the empty one from onInitView and nothing is cleared.
            for (int i = 0; i < photoList.getPhotos().size(); i++) {
                selectStates.set(i, false);
            }
            Log.i("--------------", "=================" + selectStates.toString());
        }
    }

    private void initLayoutValues() {
        this.ratio = 1;
        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        this.itemSize = thumbnailSize;
    }

    @Override
    protected void onAfterInit() {
        super.onAfterInit();
        // Message 160 carries the PhotoList from PhotoListLoader, 2000 its failure. Message 161
        // arrives after InfanetteApi.deletePhotos succeeds.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // photo list loaded
                    case 160:
                        PhotoList photoList = (PhotoList) msg.obj;
                        showPhotoList(photoList);
                        break;
                    // selected photos deleted
                    case 161:
                        // Leaving edit mode drops the deleted ids and flags, then a new loader
                        // fetches the list from the server again.
                        toggleEditMode();
                        onInitData();
                        ProgressDialogHelper.showThenDismiss(R.string.photo_delete_suceed);
                        break;
                    // photo list not loaded
                    case 2000:
                        CustomToast.showToasts(context, ErrorMessageUtil.getErrorMessage(context, msg.what));
                        break;
                }
            }
        };
    }

    private void showPhotoList(PhotoList photoList) {

        // An empty list hides the grid and the edit button and shows the empty text; the stored
        // photoList is left as it was.
        if (photoList.getPhotos().size() == 0) {
            editButton.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // The edit toggle is only wired to the right title bar layout once there are photos to
            // select.
            TitleBarHelper.showRightLayout(activity).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleEditMode();
                }
            });

            this.photoList = photoList;

            // One false flag per photo is appended before the adapter gets the list, because
            // getView reads selectStates at every position it draws.
            for (int i = 0; i < photoList.getPhotos().size(); i++) {
                selectStates.add(false);
            }
            adapter.setPhotoList(photoList);
        }
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every layout pass but only acts while the column count is still 0, so the sizes
        // are set once. Example: a 1080 px screen, itemSize 300 and gridSpacing at its default 0
        // give 1080 / 300 = 3 in integer division (Math.floor changes nothing), so columnWidth =
        // (1080 - 4 * 0) / 3 = 360. A screen narrower than one item falls back to 1 column, with
        // the screen width minus two spacings as its width.
        if (adapter != null && adapter.getColumnCount() <= 0) {
            readScreenSize();
            int columnCount = (int) Math.floor(screenWidth / (itemSize + gridSpacing));
            int columnWidth = 0;
            if (columnCount > 0) {
                columnWidth = (screenWidth - (columnCount + 1) * gridSpacing) / columnCount;
                adapter.setColumnCount(columnCount);
            } else {
                columnWidth = screenWidth - gridSpacing * 2;
                adapter.setColumnCount(1);
            }
            adapter.setItemSize(columnWidth);
            gridView.setColumnWidth(columnWidth);
        }
    }

    /**
     * Falls back to a 480 px width if the display reports a non-positive width or the lookup
     * throws; screenHeight is only set when the lookup succeeds.
     */
    private void readScreenSize() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            if (screenWidth <= 0) {
                screenWidth = 480;
            }
        } catch (Exception exception) {
            screenWidth = 480;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectView = (ImageView) view.findViewById(R.id.photo_select);

        if (editMode) {

            // A tap flips this position's flag and adds or removes the photo's id. Ids are
            // compared as strings, so the remove finds the string added earlier for the same
            // photo.
            if (!selectStates.get(position)) {
                selectStates.set(position, true);
                selectedCount++;
                selectedIds.add(photoList.getPhotos().get(position).getId() + "");
            } else {
                selectStates.set(position, false);
                selectedCount--;
                selectedIds.remove(photoList.getPhotos().get(position).getId() + "");
            }
            updateTitle();
        } else {
            // Every PhotoItem from PhotoListLoader shares one urls list that holds all photo urls
            // in list order, so this list plus position opens the pager on the tapped photo.
            currentUrls = photoList.getPhotos().get(position).getUrls();
            openDetail(position, currentUrls);
        }
        // Redraws the cells so the tick icon follows the new flag.
        adapter.notifyDataSetChanged();
    }

    private void updateTitle() {
        titleText.setText("已选中" + selectedCount + "项");
    }

    /**
     * The extra keys image_urls and image_index must match the ones PhotoAlbumDetailActivity
     * reads.
     */
    protected void openDetail(int currentIndex, ArrayList<String> urls) {
        Intent intent = new Intent(context, PhotoAlbumDetailActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", currentIndex);
        startActivity(intent);
        transitionType = 1;
        applyExitAnimation();
    }

    /**
     * Opens a full-screen, focusable popup at the bottom, over the delete bar, with a translucent
     * dark backdrop. Its backdrop, cancel and delete views all route their clicks to onClick.
     */
    private void showDeletePopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.photo_album_popupwindow, null);
        deletePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        deletePopup.setFocusable(true); // 设置PopupWindow可获得焦点
        ColorDrawable dw = new ColorDrawable(0xb0000000);

        deletePopup.setBackgroundDrawable(dw);
        deletePopup.showAtLocation((View) findViewById(R.id.delete_photo), Gravity.BOTTOM, 0, 0);
        TextView cancleDeletePhoto = (TextView) popupView.findViewById(R.id.photo_cancle_delete);
        TextView deletePhoto = (TextView) popupView.findViewById(R.id.photo_delete);
        cancleDeletePhoto.setOnClickListener(this);
        deletePhoto.setOnClickListener(this);

        RelativeLayout cancle = (RelativeLayout) popupView.findViewById(R.id.popwindow);
        cancle.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete_photo:
                // The confirmation popup only opens when at least one photo is selected; otherwise
                // a toast is shown instead.
                if (selectedIds.size() >= 1) {
                    showDeletePopup();
                } else {
                    CustomToast.showToast(context, "请选择想要删除的照片");
                }
                break;
            case R.id.popwindow:
                // A backdrop or cancel tap only closes the popup; the selection stays as it is.
                deletePopup.dismiss();
                break;
            case R.id.photo_cancle_delete:
                deletePopup.dismiss();
                break;
            case R.id.photo_delete:
                // The request is only sent when a network is available. Either way the popup
                // closes, and edit mode stays on until message 161 arrives.
                if (NetworkUtil.isNetworkAvailable(context)) {
                    InfanetteApi.deletePhotos(context, handler, selectedIds);
                } else {
                    CustomToast.showToasts(context, R.string.checknet_nonet_to_link);
                }
                deletePopup.dismiss();
                break;
        }
    }
}
