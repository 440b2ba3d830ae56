/*
 * Shows a four-page swipeable intro whose first three pages are images, and moves to MainActivity
 * as soon as the fourth page is selected. The activity listens to its own ViewPager and finishes
 * itself after starting MainActivity, so back does not return to the intro. Each page is an
 * ImageFragment that reads its drawable id from its arguments.
 */
package com.pelbevo.moshui.ui.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelbevo.moshui.MainActivity;
import com.pelbevo.moshui.R;

public class WelcomeActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    /**
     * Page count including the last, image-less page; mImages is sized by it, so getItem can index
     * every position.
     */
    private static final int IMAGE_COUNT = 4;

    ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_pager);
        mViewPager = (ViewPager) findViewById(R.id.vp_pages);

        mViewPager.setOnPageChangeListener(this);

        mViewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Index 3 is the last of the IMAGE_COUNT pages.
        if (3 == position) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Static, so it keeps no reference to the enclosing activity.
     */
    public static class MyAdapter extends FragmentPagerAdapter {
        private final int[] mImages;

        public MyAdapter(FragmentManager fm) {
            super(fm);
            mImages = new int[IMAGE_COUNT];
            mImages[0] = R.drawable.help_01;
            mImages[1] = R.drawable.help_02;
            mImages[2] = R.drawable.help_03;
            // 最后一页没有图片，滑到这一页即进入主界面
        }

        @Override
        public int getCount() {
            return IMAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment stored for the
            // position, so building a new one on each call is expected.
            return new ImageFragment(mImages[position]);
        }

        public static class ImageFragment extends Fragment {
            public ImageFragment() {
            }

            /**
             * The image id is kept in the arguments, so a fragment rebuilt by the system through
             * the no-argument constructor gets it too.
             */
            public ImageFragment(int imgId) {
                Bundle args = new Bundle();
                args.putInt("img_id", imgId);
                setArguments(args);
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
                // attachToRoot is false because the pager adds the returned view itself.
                final View view = inflater.inflate(R.layout.fragment_image, container, false);
                final ImageView iv = (ImageView) view.findViewById(R.id.imageView);
                iv.setImageResource(getArguments().getInt("img_id"));
                return view;
            }
        }
    }
}
