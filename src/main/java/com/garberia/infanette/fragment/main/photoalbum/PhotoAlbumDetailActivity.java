/*
 * A full-screen pager over the url list and start index sent by PhotoAlbumActivity.openDetail,
 * with one PhotoAlbumDetailFragment per url. An indicator text shows the 1-based page number and
 * the page count through the viewpager_indicator string. The current page is saved when the
 * activity is destroyed and is restored in place of the intent's index.
 */
package com.garberia.infanette.fragment.main.photoalbum;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.fragment.main.photoalbum.photoview.HackyViewPager;

import java.util.ArrayList;

public class PhotoAlbumDetailActivity extends FragmentActivity {

    private ArrayList<String> imageUrls;
    private DetailPagerAdapter pagerAdapter;
    private HackyViewPager pager;
    private int currentIndex;
    private TextView indexText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiti_photo_album_detail);
        // Defaults to the first page when the extra is missing.
        currentIndex = getIntent().getIntExtra("image_index", 0);
        imageUrls = getIntent().getStringArrayListExtra("image_urls");
        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager(), imageUrls);
        pager = (HackyViewPager) findViewById(R.id.photo_viewpager);
        pager.setAdapter(pagerAdapter);
        indexText = (TextView) findViewById(R.id.pager_id);
        // The initial text shows page 1. The listener below is registered before setCurrentItem,
        // so jumping to a later index fires onPageSelected and corrects the text.
        CharSequence text = getString(R.string.viewpager_indicator, 1, pager.getAdapter().getCount());
        indexText.setText(text);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // position is 0-based, so 1 is added: the third of five pages reads as 3 of 5.
                CharSequence text = getString(R.string.viewpager_indicator, position+1, pager.getAdapter().getCount());
                indexText.setText(text);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // After recreation, the saved page takes the place of the intent's index.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("STATE_POSITION");
        }
        pager.setCurrentItem(currentIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("STATE_POSITION", pager.getCurrentItem());
    }

    /**
     * FragmentStatePagerAdapter keeps only nearby page fragments alive and saves the state of the
     * rest, which suits many full-size images.
     */
    private class DetailPagerAdapter extends FragmentStatePagerAdapter {

        public ArrayList<String> urls;

        public DetailPagerAdapter(FragmentManager fm, ArrayList<String> urls) {
            super(fm);
            this.urls = urls;
        }

        @Override
        public int getCount() {
            // A missing image_urls extra gives null, shown as zero pages.
            return urls == null ? 0 : urls.size();
        }


        @Override
        public Fragment getItem(int position) {
            return PhotoAlbumDetailFragment.newInstance(urls.get(position));
        }
    }
}
