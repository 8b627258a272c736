/*
 * ImageRequest whose URL carries the target size as query parameters. Its factories size a request
 * to the default display or to the avatar dimension resource, or leave it unsized when there is no
 * Context.
 */
package com.elsanor.di;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.elsanor.R;

public class SizedImageRequest extends ImageRequest {
    public static SizedImageRequest create(Context context, String url, boolean rounded) {
        SizedImageRequest result;

        // Without a Context the display size cannot be read, so the request is 0 by 0, which
        // ImageBitmapLoader decodes at screen size.
        if ( context == null ) {
            result = createUnsized(url, rounded);
        } else {
            Point size = new Point();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(size);

            result = new SizedImageRequest(size.x, size.y, url, rounded);
        }
        return result;
    }

    public static SizedImageRequest createUnsized(String url, boolean rounded) {
        SizedImageRequest imageRequest = new SizedImageRequest(0, 0, url, rounded);
        return imageRequest;
    }

    public static SizedImageRequest createAvatar(Context context, String url) {
        SizedImageRequest result;
        if (null == context) {
            result = SizedImageRequest.createUnsized(url, false);
        } else {
            // Avatars are square: both sides use the maxAvatarImageDiameter dimension in pixels,
            // and they are never rounded.
            int imageSize = context.getResources().getDimensionPixelOffset(R.dimen.maxAvatarImageDiameter);
            result = new SizedImageRequest(imageSize, imageSize, url, false);
        }
        return result;
    }

    public SizedImageRequest(int width, int height, String url, boolean rounded) {
        super(width, height, url, rounded);
    }

    @Override
    public String getUrl() {
        // Appends w and h only when positive: 200 by 100 on img gives img?w=200&h=100, 0 by 100
        // gives img?h=100, and an unsized request gives img? with an empty query.
        String url = super.getUrl();

        StringBuilder params = new StringBuilder();
        if ( getWidth() > 0 ) {
            params.append("w=" + getWidth());
        }
        if ( getHeight() > 0 ) {
            if ( params.length() > 0 ) {
                params.append("&");
            }
            params.append("h=" + getHeight());
        }

        return url + "?" + params.toString();
    }


}
