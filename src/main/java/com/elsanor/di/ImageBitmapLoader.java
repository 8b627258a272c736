/*
 * Turns an ImageRequest into a decoded Bitmap. It picks the request's base or full URL, opens a
 * stream from a local file or from the wrapped source loader, decodes it to a target size,
 * optionally rounds it, and closes the stream in every case. A request with zero width or height
 * is decoded to the default display's size instead.
 */
package com.elsanor.di;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.elsanor.view.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.BitmapDecoder;
import llc.ufwa.data.resource.loader.ResourceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageBitmapLoader implements ResourceLoader<ImageRequest, Bitmap> {
    private final boolean useBaseUrl;
    private static final Logger logger = LoggerFactory.getLogger(ImageBitmapLoader.class);
    private final ResourceLoader<String, InputStream> sourceLoader;
    private final File cacheDir;
    private final Context context;

    public ImageBitmapLoader(Context context, ResourceLoader<String, InputStream> sourceLoader, File cacheDir, boolean useBaseUrl)
    {
        this.useBaseUrl = useBaseUrl;
        this.context = context;
        this.sourceLoader = sourceLoader;
        this.cacheDir = cacheDir;
    }

    @Override
    public boolean exists(ImageRequest key) throws ConversionException {
        // Uses the same URL choice as get, so exists and get look up the same key.
        return sourceLoader.exists(useBaseUrl ? key.getBaseUrl() : key.getUrl());
    }

    @Override
    public Bitmap get(ImageRequest key) throws ConversionException {
        String url = useBaseUrl ? key.getBaseUrl() : key.getUrl();
        InputStream stream;
        if ( url.startsWith("file://") ) {
            String path = key.getBaseUrl();
            logger.debug("loading file image " + path);
            path = path.replace("file://", "");
            try {
                stream = new FileInputStream(new File(path));
            } catch (FileNotFoundException e) {
                logger.error("ERRPOR: ", e);
                // A missing file gives null, the same result as a null stream from the source
                // loader below.
                return null;
            }
        } else {
            stream = sourceLoader.get(url);
        }

        try {
            logger.debug("internal was " + stream + " for url " + url);

            if (stream == null) {
                return null;
            } else {
                // without a requested size, decode to the screen size
                if ( key.getWidth() == 0 || key.getHeight() == 0 ) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();

                    display.getSize(size);

                    Bitmap result = new BitmapDecoder(context, cacheDir, size.x, size.y).decode(stream);
                    return result;
                }
                else {
                    // Rounding is applied only in this branch, after decoding to the requested
                    // size.
                    Bitmap result = new BitmapDecoder(context, cacheDir, key.getWidth(), key.getHeight()).decode(stream);
                    if ( key.isRounded() ) {
                        return ImageUtils.roundBitmap(context, result);
                    } else {
                        return result;
                    }
                }
            }
        } finally {
            // Runs on every path, including decode failures; a failure to close is only logged.
            if ( stream != null ) {
                try {
                    stream.close();
                } catch (IOException e) {
                    logger.warn("WARNIGN:", e);
                }
            }
        }
    }
}
