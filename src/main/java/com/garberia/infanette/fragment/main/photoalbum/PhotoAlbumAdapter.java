/*
 * Supplies the album grid's cells. Each cell shows a square thumbnail, plus a selection backdrop
 * while edit mode is on and a tick icon when its flag in the shared selectStates list is true. A
 * thumbnail comes from a local DCIM copy found by photo name when PhotoFiles returns one;
 * otherwise ImageLoader downloads the photo's url with memory and disk caching. The activity calls
 * setItemSize after measuring the grid and setPhotoList once data arrives, and both calls trigger
 * a redraw.
 */
package com.garberia.infanette.fragment.main.photoalbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garberia.infanette.R;
import com.garberia.infanette.util.common.PhotoFiles;

import java.util.ArrayList;

public class PhotoAlbumAdapter extends BaseAdapter {

    private Context context;
    /**
     * Static, so all adapter instances share one list; setPhotoList replaces it with the
     * PhotoList's own list object.
     */
    private static ArrayList<PhotoItem> photoItems;
    private int itemHeight;
    private int itemSize;
    private int columnCount;
    private RelativeLayout.LayoutParams layoutParams;
    private double ratio = 0.526;
    private boolean editMode = false;
    private LayoutInflater inflater;
    private ArrayList<Boolean> selectStates;

    private DisplayImageOptions displayOptions;

    public PhotoAlbumAdapter(Context context, ArrayList<Boolean> selectStates) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // itemSize is still 0 at this point, so cells have zero size until setItemSize supplies
        // the measured width.
        this.layoutParams = new RelativeLayout.LayoutParams(this.itemSize, this.itemSize);
        this.photoItems = new ArrayList<PhotoItem>();
        this.selectStates = selectStates;

        // RGB_565 drops alpha and uses two bytes per pixel, half the memory of ARGB_8888.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photoItems.size();
    }

    @Override
    public Object getItem(int position) {
        return photoItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for every position; the activity works from the position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.photo_albums_item, null);
            holder = new ViewHolder();
            holder.photoImage = (ImageView) convertView.findViewById(R.id.photo_image);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.photo_select);
            holder.selectBackground = (RelativeLayout) convertView.findViewById(R.id.photo_select_bg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The cell takes the square size from setItemSize; the selection backdrop covers it.
        holder.photoImage.setLayoutParams(layoutParams);
        holder.selectBackground.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams));
        // The selection backdrop shows on every cell while edit mode is on.
        holder.selectBackground.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // selectStates must hold at least getCount() entries; the activity appends them before
        // calling setPhotoList.
        if (!selectStates.get(position)) {
            holder.selectIcon.setVisibility(View.GONE);
        } else {
            holder.selectIcon.setVisibility(View.VISIBLE);
        }

        // A local file under DCIM with the photo's name takes priority over the network copy.
        Bitmap bitmap = PhotoFiles.loadDcimPhoto(context, photoItems.get(position).getName());
        if (bitmap == null) {
            // Each item's urls is the shared list of all urls in list order, so index position
            // yields this item's own url.
            ImageLoader.getInstance().displayImage(photoItems.get(position).getUrls().get(position), holder.photoImage, displayOptions);
        } else {
            holder.photoImage.setImageBitmap(bitmap);
        }
        return convertView;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getColumnCount() {
        return this.columnCount;
    }

    /**
     * Cells are square: the height is set equal to the width, and fresh params are built so the
     * next getView pass applies them.
     */
    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
        this.itemHeight = this.itemSize;
        this.layoutParams = new RelativeLayout.LayoutParams(this.itemSize, this.itemHeight);
        notifyDataSetChanged();
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public void setPhotoList(PhotoList photoList) {
        photoItems = photoList.getPhotos();
        notifyDataSetChanged();
    }

    static class ViewHolder {
        ImageView photoImage, selectIcon;
        RelativeLayout selectBackground;
    }
}
