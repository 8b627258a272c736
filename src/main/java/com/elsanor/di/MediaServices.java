/*
 * Contract for the app-wide service container: image, thumbnail, bitmap-cache and video loaders, a
 * serializable cache, the shared executor, the API proxy and its session store, plus upload,
 * photo-picking and shake helpers. DefaultMediaServices builds each of these once and returns the
 * same instances.
 */
package com.elsanor.di;

import android.graphics.Bitmap;

import com.elsanor.activities.LoadingIndicatorController;
import com.elsanor.activities.SessionStore;
import com.elsanor.activities.photopicker.FileCache;
import com.elsanor.activities.shake.ShakePresenter;
import com.elsanor.core.api.AuthenticatedStoreHouseAPI;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.services.CountingExecutor;

import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.ExecutorService;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.cache.MutableCache;
import llc.ufwa.data.resource.loader.AsyncResourceLoader;

public interface MediaServices {
    /**
     * Stores a stream under key so later bitmap-cache loads can use it; the store may throw
     * ConversionException.
     */
    public void precache(String key, InputStream stream) throws ConversionException;

    CountingExecutor getUploadQueue();

    FileCache getPhotoPicker();

    ShakePresenter getActivityHelper();

    public AsyncResourceLoader<ImageRequest, Bitmap> getImageLoader();

    public AsyncResourceLoader<ImageRequest, Bitmap> getBitmapCacheLoader();

    public AsyncResourceLoader<ZoomRequest, Bitmap> getThumbnailLoader();

    public AsyncResourceLoader<StorehouseVideo, InputStream> getVideoLoader();

    public MutableCache<String, Serializable> getSerializableCache();

    public ExecutorService getExecutor();

    public StoreHouseAPI getApi();

    public LoadingIndicatorController getTaskRunner();

    public AuthenticatedStoreHouseAPI.SessionPersistanceRetriever getSessionRetriever();

    public SessionStore getSessionManager();

    public void clearCaches();

    /**
     * Replaces the API proxy; objects previously returned by getApi are not updated.
     */
    public void recreateApi();
}
