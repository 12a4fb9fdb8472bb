/*
 * One pager page showing a single image from its url. newInstance stores the url in the argument
 * bundle, and onCreate reads it back. onCreateView wraps the image view in a PhotoAttacher whose
 * tap closes the whole detail activity. onActivityCreated starts the download and shows the
 * progress bar until the download finishes or fails.
 */
package com.garberia.infanette.fragment.main.photoalbum;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.garberia.infanette.R;
import com.garberia.infanette.fragment.main.photoalbum.photoview.PhotoAttacher;
import com.garberia.infanette.omeview.CustomToast;

public class PhotoAlbumDetailFragment extends Fragment {

    private String imageUrl;
    private ImageView imageView;
    private ProgressBar progressBar;
    private PhotoAttacher attacher;

    public static PhotoAlbumDetailFragment newInstance(String imageUrl) {
        final PhotoAlbumDetailFragment f = new PhotoAlbumDetailFragment();

        final Bundle args = new Bundle();
        // Arguments survive the fragment being destroyed and rebuilt by the pager or the system,
        // which constructor parameters would not.
        args.putString("url", imageUrl);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The url is null if no arguments were set.
        imageUrl = getArguments() != null ? getArguments().getString("url") : null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragmet_photo_album_detail, container, false);
        imageView = (ImageView) v.findViewById(R.id.photo_albums_detail_img);
        // The attacher must exist before onActivityCreated, because onLoadingComplete calls update
        // on it.
        attacher = new PhotoAttacher(imageView);

        attacher.setOnTapListener(new PhotoAttacher.OnTapListener() {
            @Override
            public void onTap(View view, float x, float y) {
                // A tap on the image leaves the detail view with the same slide animation used by
                // the album's back button.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.in_lefttoright, R.anim.out_lefttoright);
            }
        });
        progressBar = (ProgressBar) v.findViewById(R.id.photo_albums_detail_por);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so imageView, progressBar and attacher are already set; the
        // listener shows and hides the progress bar around the load.
        ImageLoader.getInstance().displayImage(imageUrl, imageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                super.onLoadingFailed(s, view, failReason);
                String message = null;
                // Only IO_ERROR gets a message text; the other listed types set it to empty, and a
                // type not listed would leave it null.
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "下载错误";
                        break;
                    case DECODING_ERROR:
                        message = "";
                        break;
                    case NETWORK_DENIED:
                        message = "";
                        break;
                    case OUT_OF_MEMORY:
                        message = "";
                        break;
                    case UNKNOWN:
                        message = "";
                        break;
                }
                CustomToast.showToast(getActivity(), message);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                progressBar.setVisibility(View.GONE);
                // The attacher is told to update after the bitmap is set, because the view's
                // content changed after the attacher was created.
                attacher.update();
            }
        });
    }
}
