/*
 * Shows device images, and short videos when asked, from the media store in a three-column grid,
 * then returns what was picked to the caller as an activity result. setUpPresenters queries the
 * external and internal stores and builds the item list on a background thread. It then installs
 * the adapter and a Next handler, which picks one of three tasks from the intent extras.
 * SpaceUploadTask uploads images and returns URL strings, CacheUploadTask copies files into a
 * cache, and ContentUploadTask creates content records through uploadFile. Each task runs on the
 * shared upload queue, reports progress through the view and returns its result tagged with the
 * request number it was started with. The view finishes the activity only while that number still
 * equals requestCount.
 */
package com.elsanor.activities.photopicker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.LoadingView;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.photopicker.PhotoPickerAdapter.PhotoItem;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.awsapi.AWSAPIImpl;
import com.elsanor.core.awsapi.AWSAPIResponse;
import com.elsanor.core.data.bean.StorehouseAppStatus;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.core.util.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.io.StreamUtil;
import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhotoPickerActivity extends BaseActivity<PhotoPickerView> {
    /**
     * Acts as the loading view (see createLoadingView) and receives upload progress from
     * setProgress. Its Runnable bumps requestCount, so when it runs, any task already in flight no
     * longer matches and its result is ignored on arrival.
     */
    private final ProgressDialogController progressTracker = new ProgressDialogController(this, new Runnable() {
        @Override
        public void run() {
            requestCount++;
        }
    });
    
    /**
     * Single thread used only in setUpPresenters, to read the media cursors and build the adapter
     * off the calling thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    
    /**
     * Number of the latest request. Each Next click pre-increments it, so the first task carries 1
     * and a second click sends 2, and the progress controller's Runnable also bumps it. Results
     * carrying any other number are dropped.
     */
    private int requestCount;
    
    @Override
    protected Set<Display2> getViews() {
        Set<Display2> views = new HashSet<>();
        // Each show method wraps the result list in an ArrayList extra under its own key
        // (file.responses.extra for cache mode, aws.responses.extra for content,
        // imagePaths.responses.extra for paths), sets RESULT_OK and finishes, but only when the
        // request number still matches.
        PhotoPickerView pickerView = new PhotoPickerView() {
            public void showItems(int originatingRequest, List<PickedFile> items) {
                if (requestCount==originatingRequest) {
                    Intent data = new Intent();
                    // putExtra needs a Serializable value here; copying into an ArrayList supplies
                    // one whatever list type the task built.
                    data.putExtra("file.responses.extra", new ArrayList(items));
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
            
            public void showContent(int originatingRequest, List<StorehouseContent> items) {
                if (requestCount==originatingRequest) {
                    Intent data = new Intent();
                    data.putExtra("aws.responses.extra", new ArrayList(items));
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
            
            public void showPaths(int originatingRequest, List<String> paths) {
                if (requestCount==originatingRequest) {
                    Intent data = new Intent();
                    data.putExtra("imagePaths.responses.extra", new ArrayList(paths));
                    setResult(RESULT_OK, data);
                    finish();
                }
            }

            // Called from the upload queue's thread with a 1-based index and the total item count.
            public void setProgress(int index, int total) {
                logger.debug("setting progress");
                progressTracker.setProgress(index, total);
            }
            
            // Used when the app status needed for uploading cannot be fetched; it finishes without
            // calling setResult.
            public void exit() {
                finish();
            }
        };
        
        views.add(pickerView);
        
        return views;
    }
    
    @Override
    protected LoadingView createLoadingView() {
        return progressTracker;
    }

    @Override
    protected Class<PhotoPickerView> getControllerClass() {
        return PhotoPickerView.class;
    }

    @Override
    protected Set<Binding<?>> getTasks() {
        return null;
    }

    private static final Logger logger = LoggerFactory.getLogger(PhotoPickerActivity.class);

    @Override
    protected void setUpPresenters() {
        final Intent intent = getIntent();

        setContentView(R.layout.photo_picker_activity);
        
        if (intent!=null && intent.getBooleanExtra("intent-extra-firstTimeUserExperience", false)) {
            findViewById(R.id.photoPicker_ftueText).setVisibility(View.VISIBLE);
        }
        
        // Each option defaults to false when the intent or its extras are missing, and the
        // settings mode defaults to NONE, which selects no settings upload.
        final boolean singleSelection = (intent!=null && intent.getExtras()!=null) ? intent.getExtras().getBoolean("single.selection", false) : false;
        final boolean cacheMode = (intent!=null && intent.getExtras()!=null) ? intent.getExtras().getBoolean("cache.mode", false) : false;
        final boolean includeVideo = (intent!=null && intent.getExtras()!=null) ? intent.getExtras().getBoolean("include.video", false) : false;
        
        final String imageSelectSettingMode = (intent!=null && intent.getExtras()!=null) ? intent.getExtras().getString("select.image.for.settings.extra", "NONE") : "NONE";

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a grid layout manager
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(mLayoutManager);
        
        // These are the columns readMediaCursor looks up by name with getColumnIndexOrThrow, so
        // removing one here makes that method throw.
        final String[] projection = {
            MediaStore.Files.FileColumns._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Video.VideoColumns.DURATION
        };
        
        // Matches every image row, and with includeVideo also video rows whose duration is under
        // 30000 ms, giving a clause of the form media_type=1 OR (media_type=3 AND duration<
        // 30000).
        final String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            + (includeVideo ? (" OR (" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO+" AND "+MediaStore.Video.VideoColumns.DURATION+"< 30000)") : "");

        // Both volumes are queried newest first and their rows are appended external before
        // internal, so the grid is ordered within each volume but not across the two.
        final Uri uriExternal = MediaStore.Files.getContentUri("external");
        final Uri uriInternal = MediaStore.Files.getContentUri("internal");
        
        final CursorLoader cursorLoaderExternal = new CursorLoader(this,
               uriExternal, projection, selection, null,
               MediaStore.Files.FileColumns.DATE_ADDED+" DESC");
        
        final CursorLoader cursorLoaderInternal = new CursorLoader(this,
                uriInternal, projection, selection, null,
                MediaStore.Files.FileColumns.DATE_ADDED+" DESC");
        
        // loadInBackground runs each query synchronously on the thread running setUpPresenters and
        // returns an open cursor; the executor task reads and closes both.
        final Cursor cursorExternal = cursorLoaderExternal.loadInBackground();
        final Cursor cursorInternal = cursorLoaderInternal.loadInBackground();
        
        final Button nextButton = (Button) findViewById(R.id.next_button);
        // Stays disabled until the adapter's listener reports a non-empty selection.
        nextButton.setEnabled(false);
        
        ((ImageButton)findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        // Reading the cursors and building the adapter happen on the executor; only setAdapter is
        // posted to the UI thread.
        executor.execute(new Runnable() {
            public void run() {
                List<PhotoItem> files = new ArrayList<>();
                
                try {
                    files.addAll(readMediaCursor(cursorExternal, includeVideo));
                    files.addAll(readMediaCursor(cursorInternal, includeVideo));
                } finally {
                    cursorExternal.close();
                    cursorInternal.close();
                }
                
                // The listener ties the Next button's enabled state to whether anything is
                // selected; singleSelection is passed straight to the adapter.
                final PhotoPickerAdapter adapter = new PhotoPickerAdapter(PhotoPickerActivity.this, files,
                    new PhotoPickerAdapter.OnSelectionChangedListener() {
                        public void onSelectionChanged(Set<PhotoItem> selectedItems) {
                            if (selectedItems.size()>0) {
                                nextButton.setEnabled(true);
                            }
                            else {
                                nextButton.setEnabled(false);
                            }
                        }
                    }, singleSelection);
                
                runOnUiThread(new Runnable() {
                    public void run() {
                        // specify an adapter
                        recyclerView.setAdapter(adapter);
                    }
                });
             
                // Installed only after the adapter exists, because the click handler reads the
                // selection from it.
                nextButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        List<PhotoItem> selectedItems = adapter.getSelectedItems();
                        
                        // A settings mode other than NONE takes precedence over cacheMode, and
                        // ContentUploadTask is the fallback. ++requestCount hands each new task a
                        // fresh number, so a later click makes results from earlier tasks be
                        // ignored.
                        if (imageSelectSettingMode!=null && !"NONE".equals(imageSelectSettingMode)) {
                            enqueueTask( new SpaceUploadTask(getApplicationContext(), selectedItems, imageSelectSettingMode, ++requestCount));
                        }
                        else if (cacheMode) {
                            enqueueTask( new CacheUploadTask(getApplicationContext(), selectedItems, ++requestCount));
                        }
                        else {
                            enqueueTask( new ContentUploadTask(getApplicationContext(), selectedItems, ++requestCount));
                        }
                    }
                });
            }
        });
    }

    /**
     * Walks the cursor from its current position to the end and keeps rows whose MIME type starts
     * with image/png or image/jpeg, plus any video/ type when includeVideo is set. Each kept item
     * gets its 0-based position in the list returned by this call, so numbering restarts at 0 for
     * the second cursor.
     */
    private List<PhotoItem> readMediaCursor(Cursor c, boolean includeVideo) {
        final int idCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
        final int dataCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        final int dateCol = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED);
        
        final int mediaTypeCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
        final int mimeTypeCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
        final int titleCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE);
        final int durationCol = c.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);

        List<PhotoItem> files = new ArrayList<>();
        
        while (c.moveToNext()) {
            int id = c.getInt(idCol);
            String data = c.getString(dataCol);
            String dateTaken = c.getString(dateCol);
            
            String mediaType = c.getString(mediaTypeCol);
            String mimeType = c.getString(mimeTypeCol);
            String title = c.getString(titleCol);
            int duration = c.getInt(durationCol);
            
            logger.debug("data "+data);
            
            logger.debug("mediaType "+mediaType);
            logger.debug("mimeType "+mimeType);

            final boolean isImage;
            final boolean isVideo;
            
            // The kind is decided from the MIME type alone: image/webp falls to the last branch
            // and is dropped, and video/mp4 is kept only when includeVideo is true.
            if (mimeType.startsWith("image/png") || mimeType.startsWith("image/jpeg")) {
                isImage = true;
                isVideo = false;
            }
            else if (includeVideo && mimeType.startsWith("video/")) {
                isImage = false;
                isVideo = true;
            }
            else {
                isImage = false;
                isVideo = false;
            }
            
            if (isImage || isVideo) {
                // files.size() before the add is the item's position, so kept rows are numbered 0,
                // 1, 2 no matter how many rows were skipped between them.
                files.add(new PhotoItem(data, mimeType, files.size(), duration));
            }
        }
        
        return files;
    }
    
    /**
     * Reads width and height from the file's EXIF tags and swaps them for a 90 or 270 degree
     * orientation, so the result is the displayed size. A missing size tag reads as 1 and a
     * missing orientation counts as normal; for example a 4000x3000 photo tagged ROTATE_90 gives
     * 3000x4000. Throws IOException when ExifInterface cannot read the file.
     */
    public static Size getImageSize(String imagePath) throws IOException {
        logger.debug("getting image size "+imagePath);
        
        ExifInterface exifInterface = new ExifInterface(imagePath);
        
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        int imageWidth = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 1);
        int imageHeight = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 1);
        
        logger.debug("orientation "+orientation);
        logger.debug("image size "+imageWidth+" "+imageHeight);
        
        switch(orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
        case ExifInterface.ORIENTATION_ROTATE_270:
            return new Size(imageHeight, imageWidth);
        default: return new Size(imageWidth, imageHeight);
        }
    }
    
    /**
     * Uploads the selected images and returns their locations as strings: "/" plus the file URL
     * when selectMode is select.for.space, the full file URL for any other mode.
     */
    private static final class SpaceUploadTask implements ResultCallback {
        private final int requestId;
        private final Context appContext;
        private final List<PhotoItem> items;
        private final String selectMode;
        
        /**
         * The controller passed in must be a PhotoPickerView, otherwise the cast throws before any
         * upload starts.
         */
        public void onResult(Exitable controller) {
            runTask((PhotoPickerView) controller);
        }
        
        public SpaceUploadTask(Context applicationContext, List<PhotoItem> items, String selectMode, int requestId) {
            this.requestId = requestId;
            // Keeps the application context, not the activity, so a queued task does not hold on
            // to the activity.
            this.appContext = applicationContext.getApplicationContext();
            this.items = items;
            this.selectMode = selectMode;
        }

        public void runTask(final PhotoPickerView controller) {
            final MediaServices services = StorehouseApplication.getServiceLocator();
            
            services.getUploadQueue().execute(new Runnable() {
                public void run() {
                    final String taskId = services.getTaskRunner().beginLoading();

                    try {
                        // Upload parameters come from the current app status. If fetching it
                        // throws APIException, the whole batch is abandoned and the view exits
                        // with no result.
                        AWSAPIImpl api = createApi(services.getApi().getAppStatus());
                        
                        List<String> paths = new ArrayList<>();
                        
                        for (PhotoItem pickedMedia : items) {
                            // The index counts successful uploads so far plus one, so a failed or
                            // skipped item repeats the index. For example, with 3 items where the
                            // first fails, the first two calls both report 1 of 3.
                            controller.setProgress(paths.size()+1, items.size());
                            try {
                                String pickedName = pickedMedia.getFileName();
                                
                                // The extension is the text after the last dot, or empty when
                                // there is none; /sdcard/DCIM/photo.jpeg gives jpeg.
                                int extensionIndex = pickedName.lastIndexOf(".");
                                
                                String fileExtension;
                                
                                if (extensionIndex==-1) {
                                    fileExtension = "";
                                }
                                else {
                                    fileExtension = pickedName.substring(extensionIndex+1);
                                }
                                
                                // Only image MIME types are uploaded here; a video in the
                                // selection produces no path.
                                if (pickedMedia.getMimeType().startsWith("image/")) {
                                    

                                    File imageFile = new File(pickedMedia.getFileName());
                                    InputStream imageStream = new FileInputStream(imageFile);
                                    
                                    try {
                                        AWSAPIResponse response = api.uploadMedia(imageStream, pickedMedia.getMimeType(), fileExtension, imageFile.length());
                                        
                                        logger.debug("full file URL "+response.getFullFileURL());
                                        logger.debug("location "+response.getLocation());
                                        logger.debug("extras "+response.getExtras());
                                        
                                        if ("select.for.space".equals(selectMode)) {
                                            paths.add("/"+response.getFileURL());
                                        }
                                        else {
                                            paths.add(response.getFullFileURL());
                                        }
                                    }
                                    finally {
                                        imageStream.close();
                                    }
                                }
                            }
                            catch(FileNotFoundException e) {
                                logger.debug("ERROR:", e);
                            }
                            catch(IOException e) {
                                logger.error("ERROR", e);
                            }
                        }
                        
                        controller.showPaths(requestId, paths);
                    } catch (APIException e) {
                        logger.error("ERROR couldn't get user profile", e);
                        controller.exit();
                    } finally {
                        // endLoading runs in finally, so every beginLoading is matched even when the
                        // upload throws.
                        services.getTaskRunner().endLoading(taskId);
                    }
                }
            });
        }
    }
    
    /**
     * Uploads each selected file with uploadFile and returns the resulting StorehouseContent
     * objects in selection order.
     */
    private static final class ContentUploadTask implements ResultCallback {
        private final int requestId;
        private final Context appContext;
        private final List<PhotoItem> items;

        public void onResult(Exitable controller) {
            runTask((PhotoPickerView) controller);
        }
        
        public ContentUploadTask(Context applicationContext, List<PhotoItem> items, int requestId) {
            this.requestId = requestId;
            this.appContext = applicationContext.getApplicationContext();
            this.items = items;
        }

        public void runTask(final PhotoPickerView controller) {
            final MediaServices services = StorehouseApplication.getServiceLocator();

            services.getUploadQueue().execute(new Runnable() {
                public void run() {
                    final String taskId = services.getTaskRunner().beginLoading();
                    
                    try {
                        AWSAPIImpl api = createApi(services.getApi().getAppStatus());
                        
                        List<StorehouseContent> content = new ArrayList<>();
                        
                        for (PhotoItem pickedMedia : items) {
                            controller.setProgress(content.size()+1, items.size());
                            try {
                                // uploadFile returns null for a video whose thumbnail cannot be
                                // made. Those items, and items whose upload throws, are left out,
                                // so content can be shorter than items.
                                StorehouseContent result = uploadFile(appContext, pickedMedia.getFileName(), pickedMedia.getMimeType(), api, services);
                                if (result!=null) {
                                    content.add(result);
                                }
                            }
                            catch(APIException e) {
                                logger.error("ERROR", e);
                            }
                            catch(FileNotFoundException e) {
                                logger.debug("ERROR:", e);
                            }
                            catch(IOException e) {
                                logger.error("ERROR", e);
                            }
                        }
                        
                        // Sent even when every item failed; the list is then empty, and the
                        // activity still finishes with RESULT_OK if the request is current.
                        controller.showContent(requestId, content);
                    } catch (APIException e) {
                        logger.error("ERROR couldn't get user profile", e);
                        controller.exit();
                    } finally {
                        services.getTaskRunner().endLoading(taskId);
                    }
                }
            });
        }
    }
    
    /**
     * Copies each selected file into a named cache file obtained from services.getPhotoPicker()
     * and returns PickedFile pairs of item and copy. Nothing is uploaded and no app status is
     * fetched, so this task has no exit path.
     */
    private static final class CacheUploadTask implements ResultCallback {
        private final int requestId;
        private final Context appContext;
        private final List<PhotoItem> items;

        public void onResult(Exitable controller) {
            runTask((PhotoPickerView) controller);
        }
        
        public CacheUploadTask(Context applicationContext, List<PhotoItem> items, int requestId) {
            this.requestId = requestId;
            this.appContext = applicationContext.getApplicationContext();
            this.items = items;
        }

        public void runTask(final PhotoPickerView controller) {
            final MediaServices services = StorehouseApplication.getServiceLocator();

            services.getUploadQueue().execute(new Runnable() {
                public void run() {
                    final String taskId = services.getTaskRunner().beginLoading();
                    
                    try {
                        List<PickedFile> pickedFiles = new ArrayList<>();
                        
                        for (PhotoItem pickedMedia : items) {
                            controller.setProgress(pickedFiles.size()+1, items.size());
                            try {
                                final String fileName = pickedMedia.getFileName();
                                
                                
                                // Only the last path segment is passed on, for example
                                // /sdcard/DCIM/img.jpg becomes img.jpg, and the cache file's name
                                // is built from it.
                                String cacheFileName = new File(fileName).getName();
                                final File cachedFile = services.getPhotoPicker().createNamedFile(cacheFileName);
                                
                                // The nested finally blocks close the input before the output, and
                                // close the output even if opening the input fails. The item is
                                // added only after a complete copy.
                                final OutputStream out = new FileOutputStream(cachedFile);
                                
                                try {
                                    InputStream openStream = new FileInputStream(pickedMedia.getFileName());
                            
                                    try {
                                        StreamUtil.copy(openStream, out);
                                    } finally {
                                        openStream.close();
                                    }
                                } finally {
                                    out.close();
                                }
                                
                                pickedFiles.add(new PickedFile(pickedMedia, cachedFile));
                            }
                            catch(IOException e) {
                                logger.error("ERROR:", e);
                            }
                        }
                        
                        controller.showItems(requestId, pickedFiles);
                    }
                    finally {
                        services.getTaskRunner().endLoading(taskId);
                    }
                }
            });
        }
    }
    
    /**
     * Result entry for cache mode, returned in the file.responses.extra list; it pairs the cached
     * copy with the picked item, whose MIME type it reports.
     */
    public static class PickedFile implements Serializable {
        private final File file;
        private final PhotoItem pickedMedia;
        
        public PickedFile(PhotoItem pickedMedia, File file) {
            this.file = file;
            this.pickedMedia = pickedMedia;
        }
        
        public File getFile() {
            return file;
        }
        
        public String getMimeType() {
            return pickedMedia.getMimeType();
        }
    }
    
    /**
     * Uploads one image, or one video together with a generated poster image, and creates the
     * matching content record through services.getApi(). Any MIME type not starting with image/
     * takes the video branch, which returns null when no thumbnail can be made. IOException and
     * APIException from reading, uploading or creating the record propagate to the caller.
     */
    public static StorehouseContent uploadFile(Context context, final String path, String mimeType, AWSAPIImpl api, MediaServices services) throws IOException, APIException {
        StorehouseContent result = null;
        
        logger.debug("uploading file "+path);

        // Uses the same extension rule as SpaceUploadTask: the text after the last dot, or empty.
        int extensionIndex = path.lastIndexOf(".");
        
        String fileExtension;
        
        if (extensionIndex==-1) {
            fileExtension = "";
        }
        else {
            fileExtension = path.substring(extensionIndex+1);
        }
        
        if (mimeType.startsWith("image/")) {
            // The size is read before uploading so it can be passed to createImage, with EXIF
            // rotation already applied.
            Size imageSize = getImageSize(path);
            
            logger.debug("image size "+imageSize.getWidth()+" "+imageSize.getHeight());
            
            File imageFile = new File(path);

            InputStream imageStream = new FileInputStream(imageFile);
            try {
                AWSAPIResponse response = api.uploadMedia(imageStream, mimeType, fileExtension, imageFile.length());
                
                logger.debug("full file URL "+response.getFullFileURL());
                logger.debug("extras "+response.getExtras());
                
                result = services.getApi().createImage(response.getFullFileURL(), imageSize, response.getExtras());
                
                // The media of the new record is cast to StorehouseImage to obtain the URL used as
                // the precache key.
                StorehouseImage content = (StorehouseImage)result.getMedia();
                
                logger.debug("content "+content.getUrl());

                // A fresh stream on the local file fills the cache without a download. A
                // ConversionException is only logged, and the created record is still returned.
                try {
                    // precache uploaded media
                    StorehouseApplication.getServiceLocator().precache(content.getUrl(), new FileInputStream(imageFile));
                }
                catch(ConversionException e) {
                    logger.error("ERROR PRECACHING:", e);
                }
            }
            finally {
                imageStream.close();
            }
        }
        else {
            // upload video image
            Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(new File(path).getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            
            // A null thumbnail means no frame could be extracted; then nothing is uploaded and the
            // method returns null.
            logger.debug("thumb "+videoThumb+" for path "+new File(path).getPath());

            if (videoThumb==null) {
                logger.debug("couldn't create video cover image");
            }
            else {
                // The thumbnail is written as a JPEG at quality 100 to a temp file in the cache
                // dir so it can be measured and streamed, and the finally below deletes it.
                File cacheDir = context.getCacheDir();
                
                final File file = File.createTempFile("videoUpload_"+System.currentTimeMillis(), "tmp", cacheDir);

                final OutputStream out = new FileOutputStream(file);
                
                try {
                    videoThumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                finally {
                    out.close();
                }
                
                // The poster's dimensions are read back from the JPEG just written, using
                // getImageSize.
                final Size imageDimensions = getImageSize(file.getAbsolutePath());

                final InputStream imageStream = new FileInputStream(file);

                try {
                    // The poster is uploaded before the video so that both full URLs are known
                    // when createVideo is called.
                    final AWSAPIResponse imageResponse = api.uploadMedia(imageStream, "image/jpeg", "jpg", file.length());

                    final File videoFile = new File(path);
                    
                    final InputStream videoStream = new FileInputStream(videoFile);

                    try {
                        final AWSAPIResponse videoResponse = api.uploadMedia(videoStream, mimeType, fileExtension, videoFile.length());
                        
                        logger.debug("full file URL "+videoResponse.getFullFileURL());
                        logger.debug("extras "+videoResponse.getExtras());
                        
                        // The retriever is released in the finally before the frame's width and
                        // height are read into videoSize.
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        Bitmap firstFrame;
                        try {
                            mediaMetadataRetriever.setDataSource(new File(path).getPath());
                         
                            firstFrame = mediaMetadataRetriever.getFrameAtTime();
                        } finally {
                            mediaMetadataRetriever.release();
                        }
                        
                        Size videoSize = new Size(firstFrame.getWidth(), firstFrame.getHeight());
                        
                        logger.debug("video size "+videoSize.getWidth()+" "+videoSize.getHeight());
                        
                        // createVideo receives the video URL and size, the poster URL and size,
                        // and the video upload's extras.
                        result = services.getApi().createVideo(videoResponse.getFullFileURL(), videoSize, imageResponse.getFullFileURL(), imageDimensions, videoResponse.getExtras());
                        
                        // Precaching happens only when the returned media is a StorehouseVideo.
                        // The poster is cached from the local temp file under the poster image's
                        // URL, which has to happen before the finally deletes that file.
                        if (result.getMedia() instanceof StorehouseVideo) {
                            StorehouseVideo content = (StorehouseVideo)result.getMedia();
        
                            try {
                                StorehouseApplication.getServiceLocator().precache(content.getPosterImage().getUrl(), new FileInputStream(file));
                            }
                            catch(ConversionException e) {
                                logger.error("ERROR PRECACHING VIDEO:", e);
                            }
                        }
                    } finally {
                        videoStream.close();
                    }
                }
                finally {
                    // Closing and deleting run even when an upload throws, so the temp poster file
                    // is removed on failure too.
                    imageStream.close();
                    file.delete();
                }
            }
        }
        
        return result;
    }
    
    /**
     * Builds an uploader from the direct-upload parameters in the app status (post URL, key
     * prefix, policy, access key and signature) plus a fixed string argument. Each call makes a
     * new instance, and each task builds one per batch.
     */
    public static AWSAPIImpl createApi(StorehouseAppStatus status) {
        final AWSAPIImpl api = new AWSAPIImpl(
                status.getDirectUploadS3Params().getPostURL(), 
                status.getDirectUploadS3Params().getKeyPrefix(), 
                status.getDirectUploadS3Params().getPolicy(), 
                status.getDirectUploadS3Params().getAccessKey(), 
                status.getDirectUploadS3Params().getSignature(),
                "SampleApp/2.0 (iPod touch; iOS 8.4; Scale/2.00)");
        return api;
    }

    /**
     * Left empty, so the picker takes no action when the app reports it is not ready.
     */
    @Override
    protected void onAppNotReady() {
    }
}
