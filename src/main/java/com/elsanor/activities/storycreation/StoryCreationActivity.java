package com.elsanor.activities.storycreation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsanor.DialogFactory;
import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.StoryTask;
import com.elsanor.activities.photopicker.PhotoPickerActivity;
import com.elsanor.activities.photopicker.PhotoPickerAdapter;
import com.elsanor.activities.shake.ShakeListener;
import com.elsanor.activities.story.ElementGroup;
import com.elsanor.activities.story.GridGrouper;
import com.elsanor.activities.story.StoryActivity;
import com.elsanor.activities.story.StoryAdapter;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.awsapi.AWSAPIImpl;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseElement;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseMedia;
import com.elsanor.core.data.bean.StorehouseMediaRepresentation;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseText;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.core.data.bean.editor.StorehouseContentEditor;
import com.elsanor.core.data.bean.editor.StorehouseElementEditor;
import com.elsanor.core.data.bean.editor.StorehouseStoryEditor;
import com.elsanor.core.data.template.StoryTemplate;
import com.elsanor.core.util.MagicLayout;
import com.elsanor.core.util.Point;
import com.elsanor.core.util.Size;
import com.elsanor.utils.KeyboardVisibilityHelper;
import com.elsanor.view.FontLoader;
import com.elsanor.view.ImageUtils;
import com.elsanor.view.ViewGeometry;
import com.elsanor.widget.InterceptingRelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import llc.ufwa.concurrency.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the presenter's callback target: StoryCreationPresenter calls showEditor,
 * showEditPrompt, showCreationHeader, requestTextEdit, saveStory and onEditEnd on it. The activity
 * itself owns the views and the adapter, and the presenter keeps the current editor state.
 */
public class StoryCreationActivity extends BaseActivity<StoryCreationListener> implements StoryCreationPresenter.StoryCreationCallbacks {

    private static final Logger logger = LoggerFactory.getLogger(StoryCreationActivity.class);
    private static final String TAG = StoryCreationActivity.class.getSimpleName();

    private ActionBar actionBar;
    private RecyclerView recyclerView;
    private StoryAdapter adapter;
    /**
     * Drag-over work goes to elementDragExecutor and resize work to elementResizeExecutor. Drops
     * go to elementDropExecutor, a single-thread executor, so drops run one at a time in the order
     * they arrive.
     */
    private final Executor elementResizeExecutor = new LatestOnlyExecutor();
    private final Executor elementDragExecutor = new LatestOnlyExecutor();
    private final Executor elementDropExecutor = Executors.newSingleThreadExecutor();

    private ViewGroup headerControlsHolder;
    private View standardHeader;
    private View editHeader;
    private KeyboardVisibilityHelper scrollHelper;
    /**
     * Set by the camera and video capture listeners just before the capture activity starts. It is
     * read back by saveImageFile when request code 214 or 215 returns, so only the most recent
     * capture's file is kept.
     */
    private File pendingPhotoFile;
    private StoryCreationPresenter editingController;
    private final Map<String, String> mimeTypes = new HashMap<>();
    /**
     * Read from the "spaceId.extra" intent extra. It is only used when a new story is created;
     * when it is null, createStory receives an empty set of space IDs.
     */
    private String spaceId = null;
    /**
     * A single thread handles picker and capture results, so contents from consecutive results are
     * built and added in the order the results arrived.
     */
    private Executor resultExecutor = Executors.newSingleThreadExecutor();
    /**
     * A null value means no existing story was requested, and setUpPresenters then falls back to
     * new-story mode or finishes.
     */
    private String storyID;

    @Override
    protected Set<llc.ufwa.binding.Binding<?>> getTasks() {

        // The only binding supplied is the activity helper from the application's service locator.
        Set<llc.ufwa.binding.Binding<?>> set = new HashSet<>();
        MediaServices _mediaServices = StorehouseApplication.getServiceLocator();

        set.add(_mediaServices.getActivityHelper());

        return set;
    }


    /**
     * Deletes the picker's cached files on the shared application executor, off the UI thread. It
     * is called when the editor exits after a publish or failed build, and when the user confirms
     * deleting the draft.
     */
    private void clearStoryCache() {
        MediaServices mediaService = StorehouseApplication.getServiceLocator();
        mediaService.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                StorehouseApplication.getServiceLocator().getPhotoPicker().clearFiles();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The canceled-story event is recorded before the default back handling finishes the
        // activity.
        getApp().getStorageCache().trackCanceledCreatingOrEditingStory();
        super.onBackPressed();
    }

    @Override
    protected Set<llc.ufwa.display.Display2> getViews() {
        // Two displays are registered: a StoryCreationListener that receives results from the
        // queued tasks, and a ShakeListener that re-runs the automatic layout.
        Set<llc.ufwa.display.Display2> result = new HashSet<>();
        result.add(new StoryCreationListener() {

            // Each openStory call groups its elements on this single background thread, which
            // keeps GridGrouper work off the UI thread.
            private final Executor listenerExecutor = Executors.newSingleThreadExecutor();

            // This is the only place in this class that attaches the adapter to the RecyclerView,
            // so the list shows nothing until a story has been opened. Grouping runs in the
            // background, and the adapter is then updated on the UI thread with both the groups
            // and the story.
            @Override
            public void openStory(final StorehouseStory story) {
                final String scrollState = getLoadingController().beginLoading();
                listenerExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        GridGrouper.GroupingResult result = new GridGrouper().group(story.getElements());
                        StoryCreationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.setAdapter(adapter);
                                adapter.updateStory(result.getGroups(), story);
                                // The scrollState token from beginLoading() must be handed back to
                                // endLoading().
                                getLoadingController().endLoading(scrollState);
                                handleFirstTimeExperience();
                                // refreshScrollItems is posted to the RecyclerView, so it runs on
                                // a later UI message, after the new rows from updateStory have
                                // been handled.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.refreshScrollItems();
                                    }
                                });
                            }
                        });
                    }
                });
            }

            // This screen ignores the space, position and favorite display calls.
            @Override
            public void showSpace(StorehouseSpace space) {
            }

            @Override
            public void showPosition(int position) {
            }

            @Override
            public void setStoryFavorite(StorehouseStory story, boolean favorite) {
            }

            // PublishStoryTask calls this on the upload-queue thread, with created set to true
            // when the story was newly created and false when an existing one was updated. It
            // records the matching analytics event and, in first-time-experience mode, sets the
            // posted story as the activity result.
            @Override
            public void onStoryUpdated(StorehouseStory story, boolean created) {

                if (created)
                    StoryCreationActivity.this.getApp().getStorageCache().trackCreatedStory();
                else
                    StoryCreationActivity.this.getApp().getStorageCache().trackUpdatedStory();

                // if first time user experience, return the results to the parent Activity
                Intent intent = getIntent();
                if (intent != null && intent.getBooleanExtra("intent-extra-firstTimeUserExperience", false)) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result-extra-ftueCreateStory", story);
                    setResult(Activity.RESULT_OK, returnIntent);
                }
            }

            // Called after a successful publish and when NewStoryFromPhotosTask fails to build
            // media. It clears cached picker files and then closes the editor.
            @Override
            public void exit() {
                clearStoryCache();
                StoryCreationActivity.this.finish();
            }

            // Receives the content rebuilt from a cropped file by CroppedPhotoTask, usually on the
            // upload queue. A null info is ignored. Otherwise the file's MIME type is recorded for
            // publishing, the element is rebuilt with the new content off the UI thread, and then
            // it is swapped into the story and its adapter position is redrawn on the UI thread.
            @Override
            public void onCropReady(StorehouseContent content, ElementMediaInfo info) {
                if (info != null) {
                    logger.debug("putting mime in map " + info.getFile().getAbsolutePath() + " mime " + info.getMimeType());
                    mimeTypes.put(info.getFile().getAbsolutePath(), info.getMimeType());
                    final StorehouseElement storehouseElement = StorehouseElementEditor.editContent(info.getElement(), content);
                    StoryCreationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            info.getStory().replaceElement(storehouseElement);
                            adapter.notifyItemChanged(info.getAdapterPosition());
                        }
                    });
                }

            }

            // Receives content rebuilt from a video result by PhotoReloadTask. Its MIME type is
            // recorded for publishing, and the content becomes the story background through
            // adapter.setBackground on the UI thread.
            @Override
            public void onVideoReady(StorehouseContent content, MediaFileInfo info) {
                if (info != null) {
                    logger.debug("putting mime in map " + info.getFile().getAbsolutePath() + " mime " + info.getMimeType());
                    mimeTypes.put(info.getFile().getAbsolutePath(), info.getMimeType());
                    StoryCreationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setBackground(content);
                        }
                    });
                }

            }
        });

        result.add(new ShakeListener() {
            @Override
            public void onShake() {

                // The adapter is null until setUpPresenters() has run, so a shake before that is
                // ignored.
                if (adapter == null) {
                    logger.debug("adapter null or zero");
                    return;
                }

                // When the edit header is showing, an element edit is open. Clicking its done
                // button commits that edit before the shake re-lays-out the elements.
                if (editHeader.getParent() == headerControlsHolder) {
                    Button _done = (Button) editHeader.findViewById(R.id.done_button);
                    _done.callOnClick();
                }

                // The re-layout is posted, so it runs on a later UI message, after the done click
                // and anything that click posted.
                headerControlsHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        // elems is a copy that the matching loop below removes from, so each
                        // element is matched once. currentElems keeps the original order for
                        // building the output.
                        List<StorehouseElement> elems = new ArrayList<StorehouseElement>(adapter.getElements());
                        List<StorehouseElement> currentElems = new ArrayList<StorehouseElement>(elems);

                        if (elems == null || elems.size() == 0) {
                            logger.debug("current elems null or zero");
                            return;
                        }
                        final int initialElemCount = elems.size();
                        logger.debug("shook " + elems.size());
                        // Each element is keyed to its MagicLayout input item. The default variety
                        // then computes one set of attributes for the whole collection of items.
                        Map<StorehouseElement, MagicLayout.InputItem> inputItemMap = new HashMap<>();
                        for (StorehouseElement _storehouseElement : elems) {
                            inputItemMap.put(_storehouseElement, _storehouseElement.magicLayoutInputItem());
                        }

                        List<MagicLayout.ElementAttribute> elemAttrs = MagicLayout.elementAttributes(inputItemMap.values(), MagicLayout.Variety.defaultVariety);

                        Map<StorehouseElement, MagicLayout.ElementAttribute> elementMap = new HashMap<StorehouseElement, MagicLayout.ElementAttribute>();
                        // Each attribute is given to the first remaining element whose input item
                        // it supports, and that element is removed from the pool. For example,
                        // with elements A, B, C and attributes x, y, if x supports A and B, A gets
                        // x, and y then only considers B and C. An attribute that supports no
                        // remaining element is dropped.
                        for (MagicLayout.ElementAttribute elemAttribute : elemAttrs) {

                            StorehouseElement _element = null;
                            for (StorehouseElement _testElement : elems) {
                                if (elemAttribute.supportsItem(inputItemMap.get(_testElement))) {
                                    _element = _testElement;
                                    break;
                                }
                            }
                            if (_element != null) {
                                elems.remove(_element);
                                elementMap.put(_element, elemAttribute);
                            }
                        }
                        // The output keeps the original element order. Matched elements get their
                        // new attributes through editAttributes, and unmatched elements pass
                        // through unchanged, so the count should equal initialElemCount.
                        List<StorehouseElement> shakenElements = new ArrayList<StorehouseElement>();
                        for (StorehouseElement element : currentElems) {
                            MagicLayout.ElementAttribute attr = elementMap.get(element);
                            if (attr == null) {
                                shakenElements.add(element);
                            } else {
                                shakenElements.add(StorehouseElementEditor.editAttributes(element, attr));
                            }

                        }
                        logger.debug("shookenElems " + shakenElements.size());

                        if (initialElemCount != shakenElements.size())
                            logger.error("OUTPUT OF SHAKE NOT SAME SIZE SOMETHING BAD HERE");
                        // Saved with forcedChange true, so saveStory also calls
                        // notifyDataSetChanged and every row is redrawn with its new attributes.
                        saveStory(StorehouseStoryEditor.editElements(adapter.getStory(), shakenElements), true);
                    }
                });
            }
        });
        return result;
    }


    /**
     * When the edit header is attached, clicking its done button commits the open edit and runs
     * the same handler the user would trigger. The null check covers a header layout without a
     * done button.
     */
    @Override
    public void onEditEnd() {
        if (editHeader.getParent() == headerControlsHolder) {
            Button _done = (Button) editHeader.findViewById(R.id.done_button);
            if (_done != null) {
                _done.callOnClick();
            }
        }
    }


    @Override
    public void saveStory(final StorehouseStory story, final boolean forcedChange) {
        GridGrouper.GroupingResult result  = new GridGrouper().group(story.getElements());
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                adapter.updateStory(result.getGroups(), story);

                if (forcedChange) {
                    logger.debug("force changed");
                    adapter.notifyDataSetChanged();
                }
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.refreshScrollItems();
                    }
                });
            }
        });
    }

    @Override
    protected void setUpPresenters() {

        // Determine what mode story creation is occurring in

        // id of story to load into editor - null if NEW editor
        Intent intent = getIntent();
        // This is the extra the story screen uses to open an existing story. When it is present,
        // the story is loaded by StoryLoader and newStoryMode is not checked.
        this.storyID = intent.getStringExtra("storehouse.story.id");

        // determine if the new story mode triggered the editor
        boolean newStoryMode = intent.getBooleanExtra("new.story.mode", false);

        // Space id
        this.spaceId = intent.getStringExtra("spaceId.extra");

        // sets the view to the story creation layout
        setContentView(R.layout.activity_story_creation);

        // The resizing holder will resize regular elements, given motion input.
        final InterceptingRelativeLayout resizingHolder = (InterceptingRelativeLayout) findViewById(R.id.resizing_holder);
        // The reordering holder will reorder elements by drag-and-drop
        final ReorderingRelativeLayout reorderingHolder = (ReorderingRelativeLayout) findViewById(R.id.reordering_holder);

        // Hit-testing is delegated to the adapter. The resizing holder asks for an edit-mode
        // border at the touch point, and the reordering holder asks for a regular-mode border.
        resizingHolder.setBorderTouchDetector(new BorderTouchDetector() {
            @Override
            public ElementTouchTarget detectBorderTouch(float x, float y) {
                return adapter.findEditBorderAt(x, y);
            }
        });
        reorderingHolder.setElementTouchDetector(new ElementTouchDetector() {
            @Override
            public ElementTouchTarget isElementClickDown(float x, float y) {
                return adapter.findRegularBorderAt(x, y);
            }
        });
        // elementResizing fires repeatedly during a resize drag, and elementResized fires once
        // when the touch ends. Both go through resizeElement, and only the final call passes
        // finalTouch as true.
        resizingHolder.setElementUpdatedListener(new ElementResizedListener() {
            @Override
            public void elementResizing(StorehouseElement element, float deltaGridWidth, float deltaGridHeight, ElementTouchTarget.ResizeAxis axis) {
                resizeElement(element, deltaGridWidth, deltaGridHeight, false, axis);

                // While the resize is in progress, the editor overlay is removed and the
                // presenter's current editor is cleared.
                showEditor((ViewPair) null);
                editingController.pushEditor(null);

            }

            @Override
            public void elementResized(StorehouseElement element, float deltaGridWith, float deltaGridHeight, ElementTouchTarget.ResizeAxis axis) {
                resizeElement(element, deltaGridWith, deltaGridHeight, true, axis);
            }

            // Runs on elementResizeExecutor. It rebuilds the adapter's element list, replacing
            // only the element whose ID matches the one being resized, and saves the story only
            // when its grid size or layout type actually changed. forcedChange is !finalTouch, so
            // intermediate steps force a full redraw and the final step uses the adapter's normal
            // update.
            private void resizeElement(final StorehouseElement element, final float deltaGridWith, final float deltaGridHeight, final boolean finalTouch, final ElementTouchTarget.ResizeAxis axis) {

                elementResizeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<StorehouseElement> newElements = new ArrayList<StorehouseElement>();

                        List<StorehouseElement> elements = adapter.getElements();
                        logger.debug("elements from adapter " + elements.size());
                        boolean updateComplete = false;
                        for (StorehouseElement candidate : elements) {
                            if (element.getID().equals(candidate.getID())) {
                                StorehouseElement newElement = null;
                                Size previousGridSize = candidate.getGridSize();
                                // The X axis passes 1 for the height argument and the Y axis
                                // passes 1 for the width argument, so only the dragged dimension
                                // changes. Any other axis value, null included, is handled the
                                // same way as BOTH.
                                if (axis == ElementTouchTarget.ResizeAxis.BOTH) {
                                    newElement = StorehouseElementEditor.editSizes(element, deltaGridWith, deltaGridHeight);
                                } else if (axis == ElementTouchTarget.ResizeAxis.X) {
                                    newElement = StorehouseElementEditor.editSizes(element, deltaGridWith, 1);
                                } else if (axis == ElementTouchTarget.ResizeAxis.Y) {
                                    newElement = StorehouseElementEditor.editSizes(element, 1, deltaGridHeight);
                                    if (newElement.getLayoutType().equals("grid") && element.getLayoutType().equals("block")) {
                                        // force the width to 6 when a block element becomes a grid element
                                        newElement = StorehouseElementEditor.editWidth(newElement, 6);
                                    }
                                } else {
                                    newElement = StorehouseElementEditor.editSizes(element, deltaGridWith, deltaGridHeight);

                                }
                                // If the new grid size and layout type match the old ones, for
                                // example when the drag delta is too small to reach the next grid
                                // step, the original candidate object is kept and updateComplete
                                // stays false.
                                if (newElement.getGridSize().getHeight() == previousGridSize.getHeight() &&
                                        previousGridSize.getWidth() == newElement.getGridSize().getWidth() &&
                                        newElement.getLayoutType().equals(candidate.getLayoutType())) {
                                    newElements.add(candidate);
                                } else {
                                    updateComplete = true;
                                    newElements.add(newElement);
                                }
                            } else {
                                newElements.add(candidate);
                            }
                        }
                        logger.debug("new elements " + newElements.size());
                        // The resized element is selected only on the final touch. During the
                        // drag, selection is cleared.
                        adapter.setSelectedElement(finalTouch ? element : null);
                        if (updateComplete) {
                            StorehouseStory story = StorehouseStoryEditor.editElements(adapter.getStory(), newElements);
                            saveStory(story, !finalTouch);
                            if (finalTouch) {
                                // After a final-touch save, this task holds its executor thread
                                // for 300 ms before it returns.
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    logger.error("ERROR:", e);
                                }
                            }

                        } else {
                            // When nothing changed during the drag, the list is still fully
                            // redrawn and its scroll items are refreshed. When nothing changed on
                            // the final touch, no update is made.
                            if (!finalTouch) {
                                StoryCreationActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.refreshScrollItems();
                                            }
                                        });
                                    }
                                });
                            }

                        }

                    }
                });
            }
        });

        reorderingHolder.setElementMovedListener(new ElementMovedListener() {

            // Every moveElement call overwrites this flag: drag-overs set it to true and drops set
            // it to false. A drag-over task reads it after its 500 ms wait and gives up if a drop
            // has arrived in the meantime.
            boolean dragging;

            private void moveElement(final StorehouseElement dropped, final int x, final int y, final boolean touchDown) {
                dragging = touchDown;
                (touchDown ? elementDragExecutor : elementDropExecutor).execute(new Runnable() {
                    @Override
                    public void run() {

                        if (touchDown) {
                            // on touch down, select the element only after a 500ms delay
                            try {
                                // A drag-over selects the element and reorders only after the
                                // touch has lasted 500 ms. If a drop arrives within that time,
                                // dragging is false and the task returns without selecting or
                                // reordering.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                logger.error("ERROR:");
                            }
                            if (!dragging)
                                return;
                            adapter.setSelectedElement(dropped);
                        } else {
                            adapter.setSelectedElement(null);
                        }
                        // Find the element that is about to be covered by the dropped element
                        StorehouseElement candidate = adapter.findElementAt(x, y);

                        boolean overHeader = (candidate == null && adapter.isOverHeader(x, y));
                        // Work is done only in three cases: the point is over the header, it is
                        // over another element, or the element is released onto itself. A
                        // drag-over on the element's own position does nothing.
                        if (overHeader || (candidate != null && candidate != dropped) || (candidate == dropped && !touchDown)) {
                            if (candidate == dropped && !touchDown) {
                                // dropped on itself
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            } else {

                                List<StorehouseElement> _newElements = adapter.getElements();
                                StorehouseContent newBackground = adapter.getStory().getCoverMedia();
                                // Dropping onto the header swaps contents: the dropped element, at
                                // the same index, takes the current cover media, and its old
                                // content becomes the new cover. For example, with element content
                                // X and cover Y, the element then shows Y and the cover shows X.
                                // Hovering over the header without dropping does nothing.
                                if (overHeader && !touchDown) {
                                    logger.debug("dropped on header");
                                    // dropped an element in the header: swap its content with the cover media
                                    StorehouseContent olddBackground = dropped.getContent();
                                    StorehouseElement newBckgrndElem = StorehouseElementEditor.editContent(dropped, newBackground);
                                    int index = _newElements.indexOf(dropped);
                                    _newElements.remove(dropped);
                                    _newElements.add(index, newBckgrndElem);
                                    final StorehouseStory newStory = StorehouseStoryEditor.editBackground(olddBackground, StorehouseStoryEditor.editElements(adapter.getStory(), _newElements));

                                    GridGrouper.GroupingResult result  = new GridGrouper().group(newStory.getElements());

                                    StoryCreationActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.updateStory(result.getGroups(), newStory);
                                            recyclerView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adapter.refreshScrollItems();
                                                }
                                            });
                                        }
                                    });

                                } else if (candidate != null && candidate != dropped) {

                                    // The insert index is taken before the removal. Dragging D
                                    // onto B in [A,B,C,D] gives index 1, then [A,B,C], then
                                    // [A,D,B,C]. Dragging A onto C gives index 2, then [B,C,D],
                                    // then [B,C,A,D], so a forward move lands after the target.
                                    // This also runs on drag-over, so the list reorders live
                                    // during the drag.
                                    int position = _newElements.indexOf(candidate);
                                    _newElements.remove(dropped);
                                    _newElements.add(position, dropped);
                                    StorehouseStory story = StorehouseStoryEditor.editElements(adapter.getStory(), _newElements);
                                    saveStory(story, false);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void elementDropped(StorehouseElement element, int x, int y) {
                logger.debug("Dropped");
                moveElement(element, x, y, false);
                StoryCreationActivity.this.showEditor((ViewPair) null);
                StoryCreationActivity.this.editingController.pushEditor(null);
            }

            @Override
            public void elementDraggedOver(StorehouseElement element, int x, int y) {
                moveElement(element, x, y, true);
            }

        });


        final Callback<Boolean, View> visibilityCallback = new Callback<Boolean, View>() {
            // The adapter calls this to ask whether an item view is on screen. A view without a
            // parent counts as not visible. When a hidden view is the anchor of the presenter's
            // current editor, that editor is closed as a side effect.
            @Override
            public Boolean call(View view) {

                Rect scrollBounds = new Rect();
                View parent = (View) view.getParent();
                if (parent != null) {
                    parent.getHitRect(scrollBounds);
                    if (view.getLocalVisibleRect(scrollBounds)) {
                        return true;
                    }
                }
                if (editingController.currentEditor() != null && editingController.currentEditor().getFirstView() == view) {
                    editingController.pushEditor(null);
                }
                return false;
            }


        };

        final Toolbar toolbar = (Toolbar) findViewById(R.id.story_toolbar);

        // Returns the toolbar's current height, or 0 when the layout has no toolbar. The same
        // callback is shared by both touch holders and the adapter as their offset from the top.
        final Callback<Integer, Void> offsetCallback = new Callback<Integer, Void>() {

            @Override
            public Integer call(Void unused) {
                return toolbar != null ? toolbar.getHeight() : 0;
            }
        };
        resizingHolder.setOffsetFromTop(offsetCallback);
        reorderingHolder.setOffsetFromTop(offsetCallback);

        adapter = new StoryAdapter(this, true, visibilityCallback, offsetCallback);

        // The footer above the keyboard is hidden when the helper shows the keyboard and shown
        // again when the helper hides it.
        scrollHelper = new KeyboardVisibilityHelper(this) {

            @Override
            protected void hideKeyboard() {
                super.hideKeyboard();
                StoryCreationActivity.this.findViewById(R.id.footer_top).setVisibility(View.VISIBLE);
            }

            @Override
            protected void showKeyboard() {
                super.showKeyboard();
                StoryCreationActivity.this.findViewById(R.id.footer_top).setVisibility(View.GONE);
            }
        };
        // The presenter is also set as the adapter's listener, so item events from the adapter
        // reach the presenter, which then calls back into this activity.
        editingController = new StoryCreationPresenter(this, this, adapter, scrollHelper);
        adapter.setListener(editingController);
        if (this.storyID != null) {
            // There are three modes. An existing story ID is loaded through StoryLoader. New-story
            // mode builds a story from picked files. Anything else closes the activity.
            enqueueTask(new StoryActivity.StoryLoader(this.storyID));
        } else if (newStoryMode) {
            // In new-story mode the intent must carry this list, because the loop reads it without
            // a null check. Each file's MIME type is recorded before the build task runs, so
            // publishing can look it up by path later.
            List<PhotoPickerActivity.PickedFile> pickedFiles = (ArrayList<PhotoPickerActivity.PickedFile>) intent.getSerializableExtra("content.array.extra");
            for (PhotoPickerActivity.PickedFile item : pickedFiles) {
                mimeTypes.put(item.getFile().getAbsolutePath(), item.getMimeType());
            }

            NewStoryFromPhotosTask task = new NewStoryFromPhotosTask(getApplicationContext(), pickedFiles);
            enqueueTask(task);
        } else {
            logger.error("Something odd is going on");
            finish();
        }

        headerControlsHolder = (ViewGroup) findViewById(R.id.header_controls_holder);
        // Both headers are inflated once and then swapped in and out of headerControlsHolder.
        // Elsewhere, whether editHeader's parent is the holder is how the code tells that an
        // element edit is open.
        standardHeader = getLayoutInflater().inflate(R.layout.story_creation_standard_header, headerControlsHolder, false);
        editHeader = getLayoutInflater().inflate(R.layout.story_creation_edit_item_header, headerControlsHolder, false);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        showCreationHeader();

        setUpImportButtons();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);


        // refreshes the visible items at most once per 500ms while scrolling
        final llc.ufwa.concurrency.Throttler debouncer = new llc.ufwa.concurrency.Throttler(new Callback<Object, Object>() {
            @Override
            public Object call(Object _value) {
                StoryCreationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.refreshScrollItems();
                    }
                });

                return null;
            }
        }, Executors.newSingleThreadExecutor(), 500L) {};


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                showEditor(editingController.currentEditor());
                debouncer.signal();
            }
        });

        reorderingHolder.setReorderingLifecycleListener(new ReorderingRelativeLayout.ReorderingLifecycleListener() {
            @Override
            public void reorderingInitiated() {
                logger.debug("reordering initiated");
            }

            @Override
            public void reorderingDone() {
                logger.debug("reordering done");
            }

            // While the reordering holder intercepts touches, it passes them on here, so the list
            // can still scroll under the finger.
            @Override
            public void forwardTouchEvent(MotionEvent event) {
                recyclerView.dispatchTouchEvent(event);
            }
        });


        // The LinearLayoutManager stacks grouped rows vertically, and setHasFixedSize(false) tells
        // the RecyclerView that the list's own size may change as rows change.
        recyclerView.setHasFixedSize(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);


        recyclerView.setLayoutManager(layoutManager);


        // simple detection of soft keyboard visibility
        final View activityRootView = findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at -1, so the first layout only records a height. A later layout that is
            // taller than the previous one is taken as the keyboard closing, and the footer is
            // shown again. For example, 700 to 1200 shows the footer, while 1200 to 700 changes
            // nothing.
            private int lastHeight = -1;
            @Override
            public void onGlobalLayout() {

                int heightDiff = activityRootView.getHeight();
                if(lastHeight > 0 && heightDiff != lastHeight) {
                    View footerTop = activityRootView.findViewById(R.id.footer_top);

                    if(heightDiff > lastHeight) {
                        // keyboard hidden
                        footerTop.setVisibility(View.VISIBLE);

                    }
                }
                lastHeight = heightDiff;
            }
        });
    }


    @Override
    public void requestTextEdit(final ElementGroup grouping, final View itemView, final StorehouseElement currentElemCopy, final int holderPosition) {

        StoryCreationActivity.this.showEditor((ViewPair) null);
        editingController.pushEditor(null);

        if (editHeader.getParent() == headerControlsHolder) {
            Button _done = (Button) editHeader.findViewById(R.id.done_button);
            _done.callOnClick();
        }
        headerControlsHolder.post(new Runnable() {
            @Override
            public void run() {


                final View regular = itemView.findViewById(R.id.border_regular_mode);
                final TextView textUneditable = (TextView) itemView.findViewById(R.id.text_uneditable);
                final EditText textEditable = (EditText) itemView.findViewById(R.id.text_editable);
                // The text before editing is saved, so cancel can restore the EditText to it.
                final String backupText = textEditable.getText().toString();
                regular.setVisibility(View.GONE);
                textEditable.setVisibility(View.VISIBLE);
                textUneditable.setVisibility(View.GONE);

                textEditable.requestFocus();
                findViewById(R.id.footer_top).setVisibility(View.GONE);

                // counted down once either done or cancel has been handled
                final CountDownLatch latch = new CountDownLatch(1);

                StoryCreationActivity.this.showEditingOverlay();

                final CancelableListener editListener = new CancelableListener() {
                    // Cancel puts the original text back and returns the item to its read-only
                    // view without changing the story.
                    @Override
                    public void onCancel() {
                        latch.countDown();
                        StoryCreationActivity.this.hideEditingOverlay();
                        textEditable.setText(backupText);
                        regular.setVisibility(View.GONE);
                        textEditable.setVisibility(View.GONE);
                        textUneditable.setVisibility(View.VISIBLE);
                        showCreationHeader();
                    }

                    @Override
                    public void onStarted() {
                        latch.countDown();
                        StoryCreationActivity.this.hideEditingOverlay();
                        regular.setVisibility(View.GONE);
                        textEditable.setVisibility(View.GONE);
                        textUneditable.setVisibility(View.VISIBLE);

                        String text = textEditable.getText().toString();

                        textUneditable.setText(text);
                        StorehouseContent content = StorehouseContentEditor.editTextContent(currentElemCopy.getContent(), text);
                        StorehouseElement updatedElement = StorehouseElementEditor.editContent(currentElemCopy, content);
                        grouping.replaceElement(updatedElement);
                        adapter.notifyItemChanged(holderPosition);
                        showCreationHeader();
                        logger.debug("onDone complete");
                    }
                };

                // Losing focus commits the edit like done, but only if neither button has counted
                // down the latch yet. The listener removes itself on the first focus loss, so it
                // runs at most once.
                textEditable.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    textEditable.setOnFocusChangeListener(null);
                                    if (latch.getCount() > 0) {
                                        editListener.onStarted();
                                    }
                                }
                            });
                        }

                    }
                });

                // Showing the edit header replaces the standard header, and its done and cancel
                // buttons call editListener.
                showEditPrompt(editListener);


            }
        });
    }

    /**
     * These wrappers let the text edit flow tell scrollHelper that the editing overlay, and with
     * it the keyboard, is showing or gone.
     */
    private void showEditingOverlay() {
        scrollHelper.onKeyboardShown();
    }

    private void hideEditingOverlay() {
        scrollHelper.onKeyboardHidden();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The adapter is null if the app was not ready and setUpPresenters never ran.
        if (adapter != null) {
            adapter.stopAll();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The views are null until setUpPresenters() has run. The refresh is posted so it runs after
        // layout.
        if (recyclerView != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.refreshScrollItems();
                    }
                }
            });
        }
    }

    private static StorehouseContent buildPhotoContent(Context context, PhotoPickerActivity.PickedFile file, MediaServices mediaServices) throws IOException {
        StorehouseMedia media;
        String type;

        if (file.getMimeType().startsWith("image")) {


            type = "image";
            try {
                // The image is resized in place, using the same path for input and output. A
                // failure is only logged, and the file is then used as it is.
                ImageUtils.resizeAndSave(context, file.getFile().getAbsolutePath(), file.getFile().getAbsolutePath(), 75);
            } catch (Exception e) {
                Log.e(TAG, "Exception reached when attempting to " +
                        "resize and save image file. ", e);
            }
            // The size is read after resizing, so it matches the file that is actually stored.
            Size size = PhotoPickerActivity.getImageSize(file.getFile().getAbsolutePath());

            media = new StorehouseImage("", "file://" + file.getFile().getAbsolutePath(), size, new HashMap<>());
        } else if (file.getMimeType().startsWith("video")) {

            String originalPath = file.getFile().getAbsolutePath();

            // The full-screen thumbnail is written to a temp JPEG from the photo picker and
            // becomes the video's poster image. The stream is closed even if compression throws.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(new File(originalPath).getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            logger.debug("thumb " + thumb + " for path " + new File(originalPath).getPath());
            if (thumb == null) {
                logger.debug("couldn't create video cover image");
                return null;
            }

            File imageFile = mediaServices.getPhotoPicker().createTempFile();
            FileOutputStream fos = new FileOutputStream(imageFile);
            try {
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                fos.close();
            }

            Size size = PhotoPickerActivity.getImageSize(imageFile.getAbsolutePath());

            type = "video";
            // The video's pixel size comes from the dimensions of a frame decoded by
            // MediaMetadataRetriever. The retriever is released even if decoding fails.
            MediaMetadataRetriever metaData = new MediaMetadataRetriever();
            Size videoSize;
            try {
                metaData.setDataSource(new File(originalPath).getPath());
                Bitmap bitmap = metaData.getFrameAtTime();
                videoSize = new Size(bitmap.getWidth(), bitmap.getHeight());
            } finally {
                metaData.release();
            }

            StorehouseImage posterImage = new StorehouseImage("", "file://" + imageFile.getAbsolutePath(), size, new HashMap<>());
            Map<String, StorehouseMediaRepresentation> reps = new HashMap<String, StorehouseMediaRepresentation>();
            // The original file is the video's only representation, stored under the "local" key
            // and also passed as the current representation.
            StorehouseMediaRepresentation localRep = new StorehouseMediaRepresentation("file://" + originalPath, videoSize);
            reps.put("local", localRep);
            media = new StorehouseVideo("", "file://" + originalPath, posterImage, videoSize, reps, localRep);
        } else {
            logger.error("invalid input");
            return null;
        }
        return new StorehouseContent("", "", type, media, new Date(), new Date());
    }


    @Override
    protected void onActionBarReady(ActionBar actionBar) {
        this.actionBar = actionBar;

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

    }

    @Override
    protected String getScreenTitle() {
        return "";
    }



    @Override
    protected Class<StoryCreationListener> getControllerClass() {
        return StoryCreationListener.class;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 212:
                if (resultCode != RESULT_OK) {
                    break;
                }
                final ArrayList<PhotoPickerActivity.PickedFile> responses = (ArrayList<PhotoPickerActivity.PickedFile>) intent.getSerializableExtra("file.responses.extra");
                if (responses == null || responses.size() == 0) {
                    logger.debug("responses null or empty " + responses);
                    return;
                }
                // Building runs on resultExecutor. The response list is used up with remove(0),
                // four files at a time, and empty groups are dropped. For example, 6 files give
                // groups of 4 and 2, and a file whose content builds to null is skipped.
                resultExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // contents are built in groups of up to 4
                        final List<List<StorehouseContent>> results = new ArrayList<List<StorehouseContent>>();
                        while(responses.size() > 0) {
                            List<StorehouseContent> storehouseContents = new ArrayList<StorehouseContent>();
                            for (int x = 0; x < 4 && responses.size() != 0; x++) {
                                PhotoPickerActivity.PickedFile response = responses.remove(0);
                                logger.debug("putting mime in map " + response.getFile().getAbsolutePath() + " mime " + response.getMimeType());
                                mimeTypes.put(response.getFile().getAbsolutePath(), response.getMimeType());
                                try {
                                    StorehouseContent storehouseContent = buildPhotoContent(getApplicationContext(), response, StorehouseApplication.getServiceLocator());
                                    if (storehouseContent != null) {
                                        storehouseContents.add(storehouseContent);
                                    }
                                } catch (IOException e2) {
                                    logger.error("ERROR:", e2);
                                }
                            }
                            if (storehouseContents.size() > 0 ) {
                                results.add(storehouseContents);
                            }
                        }
                        logger.debug("made " + results.size() + " groupings");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                // On the UI thread each content item still gets its own addImages
                                // call, in pick order, so 6 built files mean 6 calls.
                                // finalPosition ends as the position returned by the last call.
                                StoryAdapter.ItemPosition finalPosition = null;
                                // populate the grid elements in the adapter
                                for (List<StorehouseContent> storehouseContents : results) {

                                    for (StorehouseContent storehouseContent : storehouseContents) {
                                        List<StorehouseContent> temp = new ArrayList<StorehouseContent>();
                                        temp.add(storehouseContent);
                                        finalPosition = adapter.addImages(temp);
                                    }
                                }
                                if (finalPosition != null) {
                                    final StoryAdapter.ItemPosition position = finalPosition;
                                    // The scroll to the last added item waits 500 ms.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {


                                            recyclerView.scrollToPosition(position.getPosition());
                                        }
                                    }, 500);

                                }

                            }
                        });
                    }
                });
                break;

            case 213:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // Only the first returned file is used; it becomes the story background.
                final ArrayList<PhotoPickerActivity.PickedFile> backgroundResponse = (ArrayList<PhotoPickerActivity.PickedFile>) intent.getSerializableExtra("file.responses.extra");
                if (backgroundResponse == null || backgroundResponse.size() == 0) {
                    logger.debug("nothing from uploader");
                    return;
                }
                resultExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PhotoPickerActivity.PickedFile response = backgroundResponse.get(0);
                            logger.debug("putting mime in map " + response.getFile().getAbsolutePath() + " mime " + response.getMimeType());
                            mimeTypes.put(response.getFile().getAbsolutePath(), response.getMimeType());
                            StorehouseContent backgroundContent = buildPhotoContent(getApplicationContext(), response, StorehouseApplication.getServiceLocator());
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.setBackground(backgroundContent);
                                    // After the new background is set, the list jumps to position
                                    // 0 and its scroll items are refreshed 500 ms later.
                                    recyclerView.scrollToPosition(0);
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.refreshScrollItems();
                                        }
                                    }, 500);
                                }
                            });
                        } catch (IOException e2) {
                            logger.error("ERROR:", e2);
                        }
                    }
                });
                break;

            case 214:
                // resultCode is not checked for captures. saveImageFile proceeds only when the
                // pending file exists and holds at least one byte.
                saveImageFile(MediaCaptureType.IMAGE_JPG);
                break;

            case 215:
                saveImageFile(MediaCaptureType.VIDEO_MP4);
                break;

            case 958: {
                // A null intent ends the crop flow by clearing the editor overlay. Otherwise the
                // pending info is taken from the presenter, and the cropped file must exist before
                // CroppedPhotoTask rebuilds its content and onCropReady applies it.
                if (intent == null) {
                    RelativeLayout editingOverlay = (RelativeLayout) findViewById(R.id.overlay_holder);
                    if (editingOverlay.getChildCount() != 0) {
                        editingOverlay.removeAllViews();
                    }
                    break;
                }

                final ElementMediaInfo info = editingController.takeCropResult();
                if (intent.getExtras() == null || info == null)
                    break;
                if (!info.getFile().exists()) {
                    logger.error("Failed to crop");
                    break;
                }
                this.enqueueTask(new CroppedPhotoTask(info, getApplicationContext()));
                break;
            }

            case 959: {
                // This follows the same steps as the crop branch. PhotoReloadTask rebuilds the
                // content, and onVideoReady then sets it as the background.
                if (intent == null) {
                    RelativeLayout editingOverlay = (RelativeLayout) findViewById(R.id.overlay_holder);
                    if (editingOverlay.getChildCount() != 0) {
                        editingOverlay.removeAllViews();
                    }
                    break;
                }

                final MediaFileInfo info = editingController.takeVideoResult();
                if (intent.getExtras() == null || info == null)
                    break;
                if (!info.getFile().exists()) {
                    logger.error("Failed to crop");
                    break;
                }
                this.enqueueTask(new PhotoReloadTask(info, getApplicationContext()));
                break;
            }
        }
    }

    private void saveImageFile(final MediaCaptureType captureType) {
        // The pending file is copied into a local variable, so a capture started later cannot
        // change which file this call handles. An empty or missing file stops here.
        final File photoFile = pendingPhotoFile;
        if (photoFile == null || photoFile.length() <= 0) {
            logger.debug("something is wrong with picture file " + (photoFile != null ? photoFile.length() : "null"));
            return;
        }
        resultExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String mimeType = captureType.mimeType;
                try {
                    // The capture is copied into a file named after it in the photo picker's
                    // storage. The original is deleted in the finally block, even when the copy
                    // fails.
                    File newFile = StorehouseApplication.getServiceLocator().getPhotoPicker().createNamedFile(photoFile.getName());

                    FileInputStream inputStream = new FileInputStream(photoFile);
                    try {
                        FileOutputStream outputStream = new FileOutputStream(newFile);
                        try {
                            llc.ufwa.io.StreamUtil.copy(inputStream, outputStream);
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    } finally {
                        inputStream.close();
                        photoFile.delete();
                    }
                    final List<StorehouseContent> finalUploadedImages = new ArrayList<StorehouseContent>();


                    logger.debug("putting mime in map " + newFile.getAbsolutePath() + " mime " + mimeType);
                    // The MIME type comes from the capture type, and it is recorded under the new
                    // file's path, because that is the path buildPhotoContent writes into the
                    // media URL.
                    mimeTypes.put(newFile.getAbsolutePath(), mimeType);
                    StorehouseContent uploaded = null;
                    try {
                        uploaded = buildPhotoContent(getApplicationContext(), new PhotoPickerActivity.PickedFile(new PhotoPickerAdapter.PhotoItem(newFile.getAbsolutePath(), mimeType, 0), newFile), StorehouseApplication.getServiceLocator());
                        finalUploadedImages.add(uploaded);
                    } catch (IOException e2) {
                        logger.error("ERROR:", e2);
                    }


                    // On the UI thread the built content is added to the adapter, and the list
                    // scrolls to it after 500 ms, the same way as for picked files.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            StoryAdapter.ItemPosition finalPosition = null;
                            // populate the grid elements in the adapter
                            for (StorehouseContent storehouseContent : finalUploadedImages) {
                                List<StorehouseContent> temp = new ArrayList<StorehouseContent>();
                                temp.add(storehouseContent);
                                finalPosition = adapter.addImages(temp);

                            }
                            if (finalPosition != null) {
                                final StoryAdapter.ItemPosition position = finalPosition;
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        recyclerView.scrollToPosition(position.getPosition());
                                    }
                                }, 500);
                            }

                        }
                    });

                } catch (IOException e) {
                    logger.error("ERROR:", e);
                }

            }
        });
    }


    private void setUpImportButtons() {
        ImageButton pictureButton = (ImageButton) findViewById(R.id.story_import_picture);
        ImageButton cameraButton = (ImageButton) findViewById(R.id.story_take_picture);
        ImageButton videoButton = (ImageButton) findViewById(R.id.story_take_video);
        ImageButton textButton = (ImageButton) findViewById(R.id.story_add_text);

        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker with video included, and its result returns through request
                // code 212.
                Intent intent = new Intent(StoryCreationActivity.this, PhotoPickerActivity.class);
                intent.putExtra("include.video", true);
                intent.putExtra("cache.mode", true);

                startActivityForResult(intent, 212);
            }
        });

        cameraButton.setOnClickListener(createCaptureListener(MediaCaptureType.IMAGE_JPG));
        videoButton.setOnClickListener(createCaptureListener(MediaCaptureType.VIDEO_MP4));
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Each text type button adds a text element of type "body", "header" or
                    // "pull_quote" through scrollToAndEditText. An error while loading the
                    // dialog's fonts is only logged.
                    DialogFactory.showTextTypeDialog(StoryCreationActivity.this, new DialogFactory.TextTypeListener() {
                        @Override
                        public void onNormalTextClicked() {
                            scrollToAndEditText("body");
                        }

                        @Override
                        public void onHeaderTextClicked() {
                            scrollToAndEditText("header");
                        }

                        @Override
                        public void onQuoteTextClicked() {
                            scrollToAndEditText("pull_quote");
                        }
                    }, new HashSet());
                } catch (FontLoader.FontLoadException e) {
                    logger.error("ERROR:", e);
                }
            }
        });
    }

    private View.OnClickListener createCaptureListener(final MediaCaptureType captureType) {
        // The capture starts only if some activity can handle the action. A temp file is created
        // first and passed as EXTRA_OUTPUT, so the capture app writes into it, and the enum's
        // request code sends the result to the matching branch of onActivityResult.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent captureIntent = new Intent(captureType.intentAction);

                if (captureIntent.resolveActivity(getPackageManager()) != null) {

                    try {
                        pendingPhotoFile = createTempImageFile(captureType);
                    } catch (IOException e) {
                        logger.error("ERROR:", e);
                        return;
                    }
                    if (pendingPhotoFile != null) {
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pendingPhotoFile));
                        startActivityForResult(captureIntent, captureType.requestCode);
                    }
                }
            }
        };
    }

    private File createTempImageFile(MediaCaptureType captureType) throws IOException {
        // The file name is the type's prefix, a yyyyMMdd_HHmmss timestamp and "_".
        // File.createTempFile adds a unique generated part and the type's suffix, so two captures
        // in the same second still get separate files in the public Pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageName = captureType.filePrefix + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageName,        /* prefix  */
                captureType.fileSuffix,       /* suffix */
                storageDir        /* directory */
        );
        return image;
    }

    private void scrollToAndEditText(final String type) {
        // addText places the new element and returns its holder position and its offset within the
        // grouping. Any open editor and pending edit are closed first, so the new element can be
        // edited on its own.
        final StoryAdapter.ItemPosition itemPosition = adapter.addText(type);

        showEditor((ViewPair) null);
        editingController.pushEditor(null);

        if (editHeader.getParent() == headerControlsHolder) {
            Button _done = (Button) editHeader.findViewById(R.id.done_button);
            _done.callOnClick();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(itemPosition.getPosition());
            }
        });
        // The lookup waits 750 ms, after the scroll posted above, so the holder is bound before it
        // is read. If the holder is still null, the edit is skipped and the text element stays in
        // the story unedited.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                final int clickChild = itemPosition.getPosition();
                final int groupingPosition = itemPosition.getOffset();
                logger.debug("click child " + clickChild);
                logger.debug("click groupingPosition " + groupingPosition);
                StoryAdapter.BaseViewHolder holder = adapter.getHolder(clickChild);
                if (holder == null) {
                    logger.debug("itemview null");
                    return;
                }
                // The row index is one less than the holder position. groupingPosition selects
                // both the cell in the grouping and the child view inside item_view_holder.
                ElementGroup grouping = adapter.getRow(clickChild - 1);
                GridGrouper.Placement placement = (GridGrouper.Placement) grouping.getCells().get(groupingPosition);
                // the item view's children are laid out in grouping order
                RelativeLayout gridHolder = (RelativeLayout) holder.getItemView().findViewById(R.id.item_view_holder);
                logger.debug("itemViewHolder " + gridHolder);
                View itemView = gridHolder.getChildAt(groupingPosition);

                requestTextEdit(grouping, itemView, placement.getElement(), clickChild);
            }
        }, 750);
    }


    @Override
    public void showEditor(ViewPair viewPair) {

        RelativeLayout editingOverlay = (RelativeLayout) findViewById(R.id.overlay_holder);

        if (viewPair == null) {
            if (editingOverlay.getChildCount() != 0) {
                editingOverlay.removeAllViews();
            }
        } else {
            if (viewPair.getFirstView() != null && viewPair.getSecondView() != null) {


                Rect scrollBounds = new Rect();
                View parent = (View) viewPair.getFirstView().getParent();
                if (parent != null) {

                    int[] location = new int[2];
                    viewPair.getFirstView().getLocationOnScreen(location);
                    // An anchor whose on-screen top is at or above 0 has scrolled up out of view,
                    // so the popup is removed.
                    if (location[1] <= 0) {
                        editingOverlay.removeAllViews();
                        return;
                    }

                    logger.debug("editing still thinks it's on the screen");
                    try {
                        int zipX = ViewGeometry.getRelativeLeft(viewPair.getFirstView());
                        int zipY = ViewGeometry.getRelativeTop(viewPair.getFirstView());
                        View toolbar = findViewById(R.id.story_toolbar);
                        int toolbarHeight = toolbar != null ? toolbar.getHeight() : 0;
                        logger.debug("relative top " + zipY);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        Display display = getWindowManager()
                                .getDefaultDisplay();


                        int measuredWidth = 0;
                        try {
                            // The popup is measured against the display size to get its width. If
                            // measuring throws a NullPointerException, a width of 200 dp is used.
                            viewPair.getSecondView().measure(display.getWidth(), display.getHeight());
                            measuredWidth = viewPair.getSecondView().getMeasuredWidth();
                        } catch (NullPointerException e) {
                            logger.warn("internal exception, we are working around this issue.", e);
                            measuredWidth = llc.ufwa.util.DisplayUtils.dpToPx(getResources(), 200);
                        }

                        // The top margin is the anchor's relative top minus the action bar height
                        // dimension and the current toolbar height.
                        layoutParams.topMargin = (int) (zipY - getResources().getDimension(R.dimen.actionbar_height) - toolbarHeight);

                        // Centers the popup horizontally on the anchor. An anchor at left 100 with
                        // width 200 and a popup 120 wide gives 100 + 100 - 60 = 140, so both
                        // centers are at 200.
                        layoutParams.leftMargin = (viewPair.getFirstView().getWidth() / 2) + zipX - (measuredWidth / 2);
                        // only re-add the overlay view if it is not already shown
                        if (viewPair.getSecondView().getParent() != editingOverlay) {
                            editingOverlay.removeAllViews();
                            editingOverlay.addView(viewPair.getSecondView(), layoutParams);
                        } else {
                            editingOverlay.updateViewLayout(viewPair.getSecondView(), layoutParams);
                        }
                    } catch (NullPointerException e) {
                        logger.error("ERROR:", e);
                        editingOverlay.removeAllViews();
                    }

                } else {
                    logger.debug("no parent");
                    editingOverlay.removeAllViews();
                }
            } else {
                logger.error("editingOverlay had a null view something is wrong");
            }

        }
    }

    @Override
    protected void onAppNotReady() {
        // When the app is not ready, the flash screen is shown instead of the editor layout.
        setContentView(R.layout.flash_screen);
    }

    private final CancelableListener headerActions = new CancelableListener() {

        // Publish builds the story from the adapter and marks it published. It then queues
        // PublishStoryTask with a new HashMap copy of mimeTypes, so entries added later do not
        // change the queued task.
        @Override
        public void onStarted() {

            final StorehouseStory story = adapter.buildStory();

            PublishStoryTask task = new PublishStoryTask(getApplicationContext(), StorehouseStoryEditor.publish(story), new HashMap<String, String>(mimeTypes), spaceId);
            enqueueTask(task);
        }

        @Override
        public void onCancel() {
            AlertDialog alertDialog = new AlertDialog.Builder(StoryCreationActivity.this).setTitle(R.string.cancel_title)
                    .setMessage(R.string.cancel_description)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearStoryCache();
                            getApp().getStorageCache().trackCanceledCreatingOrEditingStory();
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        }
    };


    @Override
    public void showCreationHeader() {
        final CancelableListener actions = headerActions;
        headerControlsHolder.removeAllViews();

        Button cancelButton = (Button) standardHeader.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onCancel();
            }
        });
        Button publishButton = (Button) standardHeader.findViewById(R.id.publish_button);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onStarted();
            }
        });
        headerControlsHolder.addView(standardHeader);
    }


    @Override
    public void showEditPrompt(final CancelableListener actions) {

        headerControlsHolder.removeAllViews();

        Button cancelButton = (Button) editHeader.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onCancel();
            }
        });
        Button postButton = (Button) editHeader.findViewById(R.id.done_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onStarted();
            }
        });
        headerControlsHolder.addView(editHeader);
    }

    /**
     * Rebuilds content from a cropped file on the upload queue, between the task runner's
     * beginLoading and endLoading calls, and hands it to onCropReady. Only the application context
     * is kept, so the task holds no reference to the activity.
     */
    private static class CroppedPhotoTask implements StoryTask {

        private final ElementMediaInfo mediaInfo;
        private final Context context;

        public CroppedPhotoTask(ElementMediaInfo mediaInfo, Context context) {

            this.context = context.getApplicationContext();
            this.mediaInfo = mediaInfo;

        }

        @Override
        public void onResult(Exitable activity) {
            // The Exitable passed in must also be a StoryCreationListener, or this cast throws
            // ClassCastException.
            execute((StoryCreationListener) activity);
        }

        public void execute(final StoryCreationListener listener) {
            final MediaServices mediaServices = StorehouseApplication.getServiceLocator();
            mediaServices.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    String taskTreeParent = mediaServices.getTaskRunner().beginLoading();
                    try {
                        StorehouseContent content = buildPhotoContent(context, new PhotoPickerActivity.PickedFile(new PhotoPickerAdapter.PhotoItem(mediaInfo.getFile().getAbsolutePath(), mediaInfo.getMimeType(), 0), mediaInfo.getFile()), mediaServices);
                        listener.onCropReady(content, mediaInfo);
                    } catch (IOException e) {
                        logger.error("Error:", e);
                    } finally {
                        mediaServices.getTaskRunner().endLoading(taskTreeParent);
                    }
                }
            });
        }
    }

    /**
     * Follows the same pattern as CroppedPhotoTask for video results. The rebuilt content goes to
     * onVideoReady, which sets it as the story background.
     */
    private static class PhotoReloadTask implements StoryTask {

        private final MediaFileInfo fileInfo;
        private final Context context;

        public PhotoReloadTask(MediaFileInfo fileInfo, Context context) {

            this.context = context.getApplicationContext();
            this.fileInfo = fileInfo;

        }

        @Override
        public void onResult(Exitable activity) {
            execute((StoryCreationListener) activity);
        }

        public void execute(final StoryCreationListener listener) {
            final MediaServices mediaServices = StorehouseApplication.getServiceLocator();
            mediaServices.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    String taskTreeParent = mediaServices.getTaskRunner().beginLoading();
                    try {
                        StorehouseContent content = buildPhotoContent(context, new PhotoPickerActivity.PickedFile(
                                new PhotoPickerAdapter.PhotoItem(fileInfo.getFile().getAbsolutePath(), fileInfo.getMimeType(), 0), fileInfo.getFile()), mediaServices);
                        listener.onVideoReady(content, fileInfo);
                    } catch (IOException e) {
                        logger.error("Error:", e);
                    } finally {
                        mediaServices.getTaskRunner().endLoading(taskTreeParent);
                    }
                }
            });
        }
    }

    /**
     * Builds a new unsaved story from the picked files on the upload queue and passes it to
     * openStory. The constructor copies the list, so removing the first file here does not change
     * the caller's list.
     */
    public static class NewStoryFromPhotosTask implements StoryTask {

        private final List<PhotoPickerActivity.PickedFile> pickedFiles;
        private final Context context;

        public NewStoryFromPhotosTask(Context applicationContext, List<PhotoPickerActivity.PickedFile> pickedFiles) {
            this.pickedFiles = new ArrayList<PhotoPickerActivity.PickedFile>(pickedFiles);
            this.context = applicationContext.getApplicationContext();
        }

        @Override
        public void onResult(Exitable activity) {
            execute((StoryCreationListener) activity);
        }


        public void execute(final StoryCreationListener activity) {
            final MediaServices mediaServices = StorehouseApplication.getServiceLocator();
            mediaServices.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    String parentToken = mediaServices.getTaskRunner().beginLoading();
                    try {

                        // the first picked file becomes the cover media
                        StorehouseContent backgroundContent = null;
                        // The first picked file becomes the cover media. With an empty list, the
                        // story has no cover and no elements.
                        if (pickedFiles.size() > 0) {
                            PhotoPickerActivity.PickedFile file = pickedFiles.remove(0);
                            backgroundContent = buildPhotoContent(context, file, mediaServices);
                        }


                        List<StorehouseElement> validList = new ArrayList<StorehouseElement>();
                        // Every remaining file becomes a "block" element with the same grid size
                        // and focal point. Its ID is a counter that starts at Integer.MIN_VALUE
                        // and goes up by one, so IDs are distinct for the ID-based match in
                        // resizeElement.
                        int count = Integer.MIN_VALUE;
                        for (PhotoPickerActivity.PickedFile file : pickedFiles) {
                            StorehouseContent validContent = buildPhotoContent(context, file, mediaServices);
                            validList.add(new StorehouseElement(String.valueOf(count), new Size(3.0, 3.0), "block", validContent, 1.0, new Point(0.5, 0.5), new Date(), new Date()));
                            count++;
                        }

                        // The ID "newStory" is what PublishStoryTask checks to decide between
                        // creating and updating a story.
                        final StorehouseStory story = new StorehouseStory("newStory", false, false, true, 0, 0, 0, 0, true, false, "", "", 0, backgroundContent, "", "", "", new Date(), new Date(), new Date(), new Date(), new Date(), validList, mediaServices.getSessionRetriever().getSessionFromPersistance().getUser(), 1.0, new Point(0.5, 0.5));

                        activity.openStory(story);


                    } catch (IOException e) {
                        // If any file fails to build, the editor is closed through exit().
                        logger.error("ERROR:", e);
                        activity.exit();
                    } finally {
                        mediaServices.getTaskRunner().endLoading(parentToken);
                    }
                }
            });

        }
    }

    /**
     * Uploads local media and then sends the story to the API on the upload queue, between
     * beginLoading and endLoading. A story with the ID "newStory" is created from a StoryTemplate
     * with the optional space ID, and any other story is updated under its own ID.
     */
    public static class PublishStoryTask implements StoryTask {

        private final StorehouseStory story;
        private final Context context;
        private final Map<String, String> mimeTypes;
        private final String spaceId;

        public PublishStoryTask(Context applicationContext, StorehouseStory story, Map<String, String> mimeTypes, String spaceId) {
            this.mimeTypes = mimeTypes;
            this.context = applicationContext;
            this.story = story;
            this.spaceId = spaceId;
        }

        @Override
        public void onResult(Exitable activity) {
            execute((StoryCreationListener) activity);
        }

        public void execute(final StoryCreationListener listener) {
            final MediaServices mediaServices = StorehouseApplication.getServiceLocator();
            mediaServices.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    String taskTreeParent = mediaServices.getTaskRunner().beginLoading();
                    try {
                        StorehouseStory uploadedStory = uploadLocalMedia(story, mediaServices);

                        if (story.getID().equals("newStory")) {
                            StoryTemplate template = new StoryTemplate(uploadedStory.getTitle(), uploadedStory.getSubtitle(),
                                    uploadedStory.getCoverMedia(), uploadedStory.getZoom(), uploadedStory.getFocalPoint(), uploadedStory.getElements());
                            Set<String> spaceIds = new HashSet<String>();
                            if(spaceId != null)
                                spaceIds.add(spaceId);
                            StorehouseStory postedStory = mediaServices.getApi().createStory(template.toMap(), spaceIds);
                            listener.onStoryUpdated(postedStory, true);

                        } else {
                            StorehouseStory postedStory = mediaServices.getApi().updateStory(story.getID(), new StoryTemplate(uploadedStory).toMap());
                            listener.onStoryUpdated(postedStory, false);
                        }
                        // exit() runs only after a successful publish, so on an upload or API
                        // error the editor stays open with its edits. onStoryUpdated() runs
                        // before it, so any first-time result is set before the activity finishes.
                        listener.exit();
                    } catch (APIException e) {
                        logger.error("ERROR saving", e);
                    } catch (IOException e) {
                        logger.error("ERROR saving", e);
                    } finally {
                        mediaServices.getTaskRunner().endLoading(taskTreeParent);
                    }
                }
            });
        }

        private StorehouseStory uploadLocalMedia(StorehouseStory story, MediaServices mediaServices) throws APIException, IOException {
            AWSAPIImpl api = PhotoPickerActivity.createApi(mediaServices.getApi().getAppStatus());
            // A story without cover media skips the background upload.
            if (story.getCoverMedia() != null) {
                StorehouseContent backgroundContent = story.getCoverMedia();
                StorehouseMedia backgroundMedia = backgroundContent.getMedia();

                if (backgroundMedia instanceof StorehouseImage) {
                    StorehouseImage image = (StorehouseImage) backgroundMedia;
                    if (image.getUrl().startsWith("file://")) {
                        logger.debug("detected local image " + image.getUrl());
                        String path = image.getUrl().replaceAll("file://", "");
                        StorehouseContent uploadedBG = PhotoPickerActivity.uploadFile(context, path, mimeTypes.get(image.getUrl().replace("file://", "")), api, mediaServices);
                        story = StorehouseStoryEditor.editBackground(uploadedBG, story);
                    }
                } else if (backgroundMedia instanceof StorehouseVideo) {
                    StorehouseVideo video = (StorehouseVideo) backgroundMedia;
                    if (video.getPosterImage().getUrl().startsWith("file://")) {
                        logger.debug("detected local video " + video.getUrl());
                        String path = video.getUrl().replaceAll("file://", "");
                        StorehouseContent video2 = PhotoPickerActivity.uploadFile(context, path, mimeTypes.get(video.getUrl().replace("file://", "")), api, mediaServices);
                        story = StorehouseStoryEditor.editBackground(video2, story);
                    }
                }
            }


            List<StorehouseElement> fixedList = new ArrayList<StorehouseElement>();
            List<StorehouseElement> uploadedElements = story.getElements();
            // Text elements and media that is already remote are kept as they are. Elements with
            // any other media type are left out of the returned list and only logged.
            for (StorehouseElement element : uploadedElements) {
                StorehouseContent content = element.getContent();
                StorehouseMedia media = content.getMedia();
                if (media instanceof StorehouseImage) {
                    StorehouseImage image = (StorehouseImage) content.getMedia();
                    if (image.getUrl().startsWith("file://")) {
                        logger.debug("detected local image " + image.getUrl());
                        String path = image.getUrl().replaceAll("file://", "");
                        StorehouseContent uploaded = PhotoPickerActivity.uploadFile(context, path, mimeTypes.get(image.getUrl().replace("file://", "")), api, mediaServices);
                        StorehouseElement localizedElement = StorehouseElementEditor.editContent(element, uploaded);
                        fixedList.add(localizedElement);
                    } else {
                        fixedList.add(element);
                    }
                } else if (media instanceof StorehouseVideo) {
                    StorehouseVideo video = (StorehouseVideo) media;
                    if (video.getPosterImage().getUrl().startsWith("file://")) {
                        logger.debug("detected local video " + video.getUrl());
                        String path = video.getUrl().replaceAll("file://", "");
                        StorehouseContent content1 = PhotoPickerActivity.uploadFile(context, path, mimeTypes.get(video.getUrl().replace("file://", "")), api, mediaServices);
                        StorehouseElement newElement = StorehouseElementEditor.editContent(element, content1);
                        fixedList.add(newElement);
                    } else {
                        fixedList.add(element);
                    }
                } else if(media instanceof StorehouseText) {
                    fixedList.add(element);
                }
                else{
                    logger.error("DONT KNOW WHAT TO DO");
                }


            }
            return StorehouseStoryEditor.editElements(story, fixedList);
        }
    }


    private void handleFirstTimeExperience() {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("intent-extra-firstTimeUserExperience", false)) {
        }
    }


    /**
     * Helper enum for MultiMedia capture (camera/video/etc)
     */
    private enum MediaCaptureType {
        /**
         * Each capture type holds the MIME type recorded for the saved file, the intent action,
         * the temp-file prefix and suffix, and its request code. The codes must match the 214 and
         * 215 branches of onActivityResult.
         */
        IMAGE_JPG("image/jpg", MediaStore.ACTION_IMAGE_CAPTURE, "JPEG_", ".jpg", 214),
        VIDEO_MP4("video/mp4", MediaStore.ACTION_VIDEO_CAPTURE, "MP4_", ".mp4", 215);

        public final String mimeType;
        public final String intentAction;
        public final String filePrefix;
        public final String fileSuffix;
        public final int requestCode;

        MediaCaptureType(String mimeType, String intentAction, String filePrefix, String fileSuffix, int requestCode) {
            this.mimeType = mimeType;
            this.intentAction = intentAction;
            this.filePrefix = filePrefix;
            this.fileSuffix = fileSuffix;
            this.requestCode = requestCode;
        }
    }

}
