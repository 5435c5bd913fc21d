package com.model.cjx.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.model.cjx.http.HttpUtils;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ImageLoadUtil {

    /** The address each view waits for, so a recycled view shows only its latest image. */
    private static final Map<ImageView, String> wanted = new WeakHashMap<>();

    /**
     * Loads the image at url into the view off the main thread; a null or unusable address leaves the
     * view empty.
     */
    public static void setImage(final Activity activity, final ImageView imageView, final String url) {
        imageView.setImageDrawable(null);
        wanted.put(imageView, url);
        if (url == null) {
            return;
        }
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            return;
        }
        HttpUtils.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                response.close();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(wanted.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
