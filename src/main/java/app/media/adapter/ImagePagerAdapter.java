/*
 * Feeds a ViewPager one page per scan path. Each page is an ImageView inflated and added in
 * instantiateItem and removed in destroyItem. getItemPosition forces every page to rebuild after
 * notifyDataSetChanged.
 */
package app.media.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.camcameradoc.scanner.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The pages of ViewImagesActivity, one a scan path: the scan, loaded by the image loader the
 * activity sets up. The list is the activity's own, so a path it removes drops its page.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> imagePaths;

    public ImagePagerAdapter(Context context, ArrayList<String> imagePaths) {
        this.context = context;
        this.imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the ImageView itself, so identity is the
        // test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.view_images_page, container, false);
        ImageLoader.getInstance().displayImage("file://" + imagePaths.get(position), imageView);
        // The view has to be in the container before it is returned, or the pager shows nothing.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    // After a delete the paths shift, so every page is built again for its new position.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
