/*
 * Shows one image in a PinchImageView, loaded through the Universal Image Loader with disk and
 * memory caching. The image string comes from the "img" extra that invoke puts into the intent.
 */
package com.garnoza.ydzikao.business.questionpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.widget.PinchImageView;

public class ImgBrowserActivity extends BaseActivity{
    private PinchImageView pinchImg;
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .build();

    /**
     * Starts the viewer with request code 0. The string is passed unchanged to ImageLoader as the
     * image address.
     */
    public static void invoke(Activity activity, String img) {
        Intent it = new Intent(activity, ImgBrowserActivity.class);
        it.putExtra("img", img);
        activity.startActivityForResult(it, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_browser);
        pinchImg = findViewById(R.id.pinchImg);

        String img = getIntent().getStringExtra("img");
        ImageLoader.getInstance().displayImage(img,pinchImg,options);
    }
}
