/*
 * Drives edit mode while a story is created. A click on an image, text or video item shows a
 * border, inflates a control strip and hands it to the callbacks through showEditor, paired with
 * the item view. The current pair is kept in editors and cleared when its item view is recycled.
 * dismissAction holds the undo for the last item's edit-mode visuals and runs before any new edit
 * starts. Title and subtitle typing is buffered in drafts that the edit prompt commits or drops.
 * Deletes and text style or alignment changes go back through the adapter and callbacks, while
 * image crops download on a background executor and park their result in cropResults for
 * takeCropResult.
 */
package com.elsanor.activities.storycreation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elsanor.DialogFactory;
import com.elsanor.R;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.photopicker.PhotoPickerActivity;
import com.elsanor.activities.story.ElementGroup;
import com.elsanor.activities.story.StoryAdapter;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseElement;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseText;
import com.elsanor.core.data.bean.editor.StorehouseContentEditor;
import com.elsanor.core.data.bean.editor.StorehouseElementEditor;
import com.elsanor.core.data.bean.editor.StorehouseStoryEditor;
import com.elsanor.utils.KeyboardVisibilityHelper;
import com.elsanor.view.FontLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the adapter's EditListener and delegates the visible side of every edit to the
 * StoryCreationCallbacks given at construction.
 */
public class StoryCreationPresenter implements StoryAdapter.EditListener {

    private static final Logger logger = LoggerFactory.getLogger(StoryCreationPresenter.class);

    /**
     * Pending crop result, written on the UI thread just before the crop activity is launched and
     * read by takeCropResult.
     */
    private final llc.ufwa.data.resource.provider.ValueProvider<ElementMediaInfo> cropResults = new llc.ufwa.data.resource.provider.ValueProvider<>();
    /**
     * Pending video result, read by takeVideoResult under a lock on this object.
     */
    private final llc.ufwa.data.resource.provider.ValueProvider<MediaFileInfo> videoResults = new llc.ufwa.data.resource.provider.ValueProvider<>();
    /**
     * Item view and control strip now in edit mode, or null when none; showEditor replaces it and
     * onItemRecycled clears it.
     */
    private final llc.ufwa.data.resource.provider.ValueProvider<ViewPair> editors = new llc.ufwa.data.resource.provider.ValueProvider<>();
    /**
     * Static, so all presenters share one background thread and crop downloads run one after
     * another in the order they were submitted.
     */
    static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Text typed since the title or subtitle gained focus. It is committed or dropped by the edit
     * prompt, then reset to null, so an untouched title or subtitle is kept.
     */
    private String titleDraft, subtitleDraft;
    /**
     * Undoes the edit-mode visuals of the item last put in edit mode. Each start*Editing method
     * sets it, and it runs before another item, the title or the subtitle starts editing. It is
     * not reset after it runs, so a later run hides the same views again.
     */
    private Runnable dismissAction;

    private final StoryAdapter storyAdapter;
    private final StoryCreationCallbacks callbacks;
    private final BaseActivity activity;
    private KeyboardVisibilityHelper keyboardHelper;

    /**
     * Only stores its collaborators; keyboardHelper is told about keyboard changes this presenter
     * causes.
     */
    public StoryCreationPresenter(final BaseActivity activity, final StoryCreationCallbacks callbacks, final StoryAdapter storyAdapter, final KeyboardVisibilityHelper keyboardHelper) {
        this.keyboardHelper = keyboardHelper;
        this.storyAdapter = storyAdapter;
        this.callbacks = callbacks;
        this.activity = activity;
    }

    /**
     * Reads the pending crop result and pushes null inside the same synchronized block, so two
     * callers cannot both read the value before it is cleared.
     */
    public ElementMediaInfo takeCropResult() {
        synchronized (cropResults) {
            final ElementMediaInfo result = cropResults.provide();
            cropResults.push(null);
            return result;
        }
    }

    /**
     * Reads the current pair under the editors lock; it is null after showEditor(null) or after
     * its item is recycled.
     */
    public ViewPair currentEditor() {
        synchronized (editors) {
            return editors.provide();
        }
    }

    /**
     * Same read-then-clear pattern as takeCropResult, applied to videoResults.
     */
    public MediaFileInfo takeVideoResult() {
        synchronized (videoResults) {
            final MediaFileInfo result = videoResults.provide();
            videoResults.push(null);
            return result;
        }
    }

    /**
     * Sets the current pair directly without calling callbacks.showEditor, so nothing new is
     * shown.
     */
    public void pushEditor(final ViewPair viewPair) {
        editors.push(viewPair);
    }

    /**
     * Closes the previous item's edit mode, then starts the mode that matches the clicked view's
     * id; an id other than the three item ids starts nothing but still closes the old mode.
     */
    @Override
    public void onElementClicked(final int itemDataPos, final StorehouseElement element, final ElementGroup elementGroup, final View view, ViewGroup parent) {
        if (dismissAction != null) {
            dismissAction.run();
        }

        logger.debug("item clicked " + view.getId());
        switch (view.getId()) {
            case R.id.story_item_image:
                logger.debug("image item clicked");
                startImageEditing(elementGroup, view, element, itemDataPos);
                break;

            case R.id.story_item_text:
                logger.debug("text item clicked");
                startTextEditing(elementGroup, view, element, itemDataPos);
                break;

            case R.id.story_item_video:
                logger.debug("video item clicked");
                startVideoEditing(elementGroup, element, view);
                break;
        }

        // Cleared after the switch so no text field keeps focus while the element's controls are
        // shown.
        View focusedTextView = activity.getCurrentFocus();
        if (focusedTextView != null) {
            focusedTextView.clearFocus();
        }
    }

    /**
     * Only reports the change to keyboardHelper; the soft keyboard itself is not touched here.
     */
    private void hideKeyboard() {
        keyboardHelper.onKeyboardHidden();
    }

    private void showKeyboard() {
        keyboardHelper.onKeyboardShown();
    }

    private LayoutInflater getLayoutInflater() {
        return (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onItemRecycled(View view) {
        // Drops the current pair when the recycled item view, or any view inside it, is the view
        // the editor was opened for, so the pair does not outlive its item.
        final ViewPair viewPair = editors.provide();
        if (viewPair != null && flattenViews(view).contains(viewPair.getFirstView())) {
            editors.push(null);
        }
    }

    @Override
    public void onTitleChanged(String newText) {
        // Buffered only; the story's title changes when the edit prompt's onStarted commits this
        // draft.
        titleDraft = newText;
    }

    @Override
    public void onSubtitleChanged(String newText) {
        subtitleDraft = newText;
    }

    /**
     * Posted to the main looper so the work runs after the focus event returns. It closes any item
     * edit mode, clears the editor and opens the edit prompt. onCancel restores the field from the
     * stored story, and onStarted commits a non-null draft through the adapter. Both clear focus
     * and hide the keyboard only if the field still has focus, and both reset the draft so the
     * next focus starts clean.
     */
    @Override
    public void onSubtitleFocused(final EditText subtitleView) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (dismissAction != null) {
                    dismissAction.run();
                }

                showKeyboard();
                showEditor(null);

                callbacks.showEditPrompt(new CancelableListener() {
                    @Override
                    public void onCancel() {
                        callbacks.showCreationHeader();
                        if (subtitleView.hasFocus()) {
                            subtitleView.clearFocus();
                            hideKeyboard();
                        }

                        subtitleDraft = null;
                        subtitleView.setText(storyAdapter.getStory().getSubtitle());
                    }

                    @Override
                    public void onStarted() {
                        callbacks.showCreationHeader();
                        if (subtitleView.hasFocus()) {
                            subtitleView.clearFocus();
                            hideKeyboard();
                        }

                        // A null draft means nothing was typed since focus, so the stored subtitle
                        // stays; an empty string is still committed and blanks it.
                        if (subtitleDraft != null) {
                            storyAdapter.setSubtitle(subtitleDraft);
                        }
                        subtitleDraft = null;
                    }
                });
            }
        });
    }

    /**
     * Same flow as onSubtitleFocused, applied to the title and titleDraft.
     */
    @Override
    public void onTitleFocused(final EditText titleView) {
        logger.debug("title clicked");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (dismissAction != null) {
                    dismissAction.run();
                }

                showKeyboard();
                showEditor(null);

                callbacks.showEditPrompt(new CancelableListener() {
                    @Override
                    public void onCancel() {
                        callbacks.showCreationHeader();
                        if (titleView.hasFocus()) {
                            titleView.clearFocus();
                            hideKeyboard();
                        }

                        titleDraft = null;
                        // Restoring from the adapter's story removes the discarded typing from the
                        // view as well.
                        titleView.setText(storyAdapter.getStory().getTitle());
                    }

                    @Override
                    public void onStarted() {
                        callbacks.showCreationHeader();
                        if (titleView.hasFocus()) {
                            titleView.clearFocus();
                            hideKeyboard();
                        }

                        // Example: focus the title, type "Trip" and confirm, and the title becomes
                        // "Trip"; focus and confirm without typing, and the old title stays.
                        if (titleDraft != null) {
                            storyAdapter.setTitle(titleDraft);
                        }
                        titleDraft = null;
                    }
                });
            }
        });
    }

    /**
     * Opens the photo picker for one photo or video. The choice returns to the activity's
     * onActivityResult under request code 213, not to this presenter.
     */
    @Override
    public void onCoverClicked() {
        final Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra("single.selection", true);
        intent.putExtra("include.video", true);
        intent.putExtra("cache.mode", true);
        activity.startActivityForResult(intent, 213);
    }

    @Override
    public void onCoverLongClicked() {
        //NOP
    }

    /**
     * A blur only tells the callbacks that editing ended; committing or dropping the draft is left
     * to the edit prompt.
     */
    @Override
    public void onTitleBlurred(EditText s) {
        callbacks.onEditEnd();
    }

    @Override
    public void onSubtitleBlurred(EditText s) {
        callbacks.onEditEnd();
    }

    /**
     * Recursively lists the view and its descendants for the membership test in onItemRecycled. A
     * non-group view gives a one-element list. For a group, each child contributes the group
     * itself followed by the child's own list, so a group with no children gives an empty list.
     */
    private List<View> flattenViews(View view) {
        final List<View> views;

        if (!(view instanceof ViewGroup)) {
            views = new ArrayList<>();
            views.add(view);
        } else {
            views = new ArrayList<>();
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                List<View> viewArrayList = new ArrayList<>();
                viewArrayList.add(view);
                viewArrayList.addAll(flattenViews(child));
                views.addAll(viewArrayList);
            }
        }

        return views;
    }

    /**
     * Shows the edit border and a strip holding only a delete button; elementGroup is not used.
     * The keyboard helper is told the keyboard is hidden, and dismissAction hides the border
     * again.
     */
    private void startVideoEditing(final ElementGroup elementGroup, final StorehouseElement element, View view) {
        final View borderView = view.findViewById(R.id.border_edit_mode);
        borderView.setVisibility(View.VISIBLE);

        final View editModeView = getLayoutInflater().inflate(R.layout.story_edit_video_controls, null);

        final ImageButton deleteButton = (ImageButton) editModeView.findViewById(R.id.delete_button);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the editor first so the strip goes away. The element is then removed from
                // the adapter's list by equality, a new story is built from the remaining elements
                // and it is saved with isPublic false.
                showEditor(null);

                final List<StorehouseElement> elements = storyAdapter.getElements();
                elements.remove(element);

                final StorehouseStory story = StorehouseStoryEditor.editElements(
                        storyAdapter.getStory(), elements);
                callbacks.saveStory(story, false);
            }
        });

        final ViewPair viewPair = new ViewPair(view, editModeView);
        // Pushed here and again inside showEditor; the second push stores the same pair.
        editors.push(viewPair);
        showEditor(viewPair);

        keyboardHelper.onKeyboardHidden();

        dismissAction = new Runnable() {
            @Override
            public void run() {
                borderView.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Same as video editing plus a crop button. Unlike the other paths, it calls
     * callbacks.showEditor directly after the push and does not report the keyboard hidden.
     */
    private void startImageEditing(final ElementGroup elementGroup, View view, final StorehouseElement element, final int itemDataPos) {
        final View borderView = view.findViewById(R.id.border_edit_mode);
        borderView.setVisibility(View.VISIBLE);

        final View editModeView = getLayoutInflater().inflate(R.layout.story_edit_image_controls, null);

        final ImageButton cropButton = (ImageButton) editModeView.findViewById(R.id.crop_button);
        final ImageButton deleteButton = (ImageButton) editModeView.findViewById(R.id.delete_button);

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading token is taken on the UI thread and ended on the executor thread by
                // the finally below, whether the download succeeds, fails with a caught exception
                // or yields a null stream.
                final String token = activity.getLoadingController().beginLoading();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The element's media is expected to be a StorehouseImage; its URL feeds
                        // the download and its size feeds the crop request.
                        final StorehouseImage image = (StorehouseImage) element.getContent().getMedia();
                        try {
                            // Download the image into the cache so the crop activity can read it
                            final InputStream inputStream = llc.ufwa.util.HttpUtil.openStream(new URL(image.getUrl()), new HashMap<String, String>());
                            if (inputStream != null) {
                                try {
                                    final File cacheDir = activity.getCacheDir();
                                    // The timestamp in the input prefix separates repeated crops
                                    // of the same image. The output file is created empty now so
                                    // its Uri can be handed over before the crop runs.
                                    final File inputFile = File.createTempFile("story_image_crop" + System.currentTimeMillis(), "", cacheDir);
                                    final File outputFile = File.createTempFile("story_image_crop_output", ".jpg", cacheDir);

                                    // Closed in its own finally so the downloaded file is complete
                                    // on disk before the crop activity is started.
                                    final FileOutputStream outputStream = new FileOutputStream(inputFile);
                                    try {
                                        llc.ufwa.io.StreamUtil.copy(inputStream, outputStream);
                                    } finally {
                                        outputStream.close();
                                    }

                                    // Back on the UI thread, the result is parked before the
                                    // launch so takeCropResult can later report which element,
                                    // group, position and output file this crop belongs to. The
                                    // MIME type is fixed to image/jpeg to match the .jpg output
                                    // file.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final ElementMediaInfo elementMediaInfo = new ElementMediaInfo(
                                                    element, elementGroup, itemDataPos, outputFile, "image/jpeg");
                                            cropResults.push(elementMediaInfo);

                                            Uri source = Uri.fromFile(outputFile);

                                            // Receives the image width and height cast to int and
                                            // the output Uri. e then gets the downloaded input
                                            // file's Uri, and the Intent returned by h is started
                                            // with request code 958.
                                            final com.android.camera.b intent = new com.android.camera.b((int) image.getSize().getWidth(), (int) image.getSize().getHeight(), source);
                                            intent.e(Uri.fromFile(inputFile));
                                            activity.startActivityForResult(intent.h(activity), 958);
                                        }
                                    });
                                } finally {
                                    // Closes the stream once the UI runnable is posted, not once
                                    // it runs; the copy is already on disk by then.
                                    inputStream.close();
                                }
                            }
                        } catch (MalformedURLException e) {
                            // Failures are only logged, so no crop starts and the only visible
                            // effect is the loading indicator ending.
                            logger.error("ERROR:", e);
                        } catch (llc.ufwa.exception.RequestException e) {
                            logger.error("ERROR:", e);
                        } catch (IOException e) {
                            logger.error("ERROR:", e);
                        } finally {
                            activity.getLoadingController().endLoading(token);
                        }
                    }
                });

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same delete flow as in startVideoEditing: clear the editor, remove the element,
                // rebuild the story and save it as not public.
                showEditor(null);

                final List<StorehouseElement> elements = storyAdapter.getElements();
                elements.remove(element);

                final StorehouseStory story = StorehouseStoryEditor.editElements(
                        storyAdapter.getStory(), elements);
                callbacks.saveStory(story, false);
            }
        });

        final ViewPair viewPair = new ViewPair(view, editModeView);
        editors.push(viewPair);
        callbacks.showEditor(viewPair);

        dismissAction = new Runnable() {
            @Override
            public void run() {
                borderView.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Keeps editors in step with what the callbacks show; null both clears the stored pair and
     * asks the callbacks to show no editor.
     */
    private void showEditor(final ViewPair viewPair) {
        editors.push(viewPair);
        callbacks.showEditor(viewPair);
    }

    /**
     * Uses the regular-mode border and reads the editable and read-only text views, whose text
     * dismissAction syncs on exit. Style and alignment changes rebuild the element around the
     * EditText's current text, so unsaved typing is kept.
     */
    private void startTextEditing(final ElementGroup elementGroup, final View view, final StorehouseElement element, final int itemDataPos) {
        final View borderView = view.findViewById(R.id.border_regular_mode);
        final TextView uiTextEdition = (TextView) view.findViewById(R.id.text_uneditable);
        final EditText uiTextView = (EditText) view.findViewById(R.id.text_editable);

        borderView.setVisibility(View.VISIBLE);

        final View editModeView = getLayoutInflater().inflate(R.layout.story_edit_text_controls, null);

        final ImageButton editButton = (ImageButton) editModeView.findViewById(R.id.edit_button);
        final ImageButton textTypeButton = (ImageButton) editModeView.findViewById(R.id.text_type_button);
        final ImageButton textAlignButton = (ImageButton) editModeView.findViewById(R.id.text_align_button);
        final ImageButton deleteButton = (ImageButton) editModeView.findViewById(R.id.delete_button);

        final StorehouseText textContent = (StorehouseText) element.getContent().getMedia();

        textAlignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Holds only the element's current alignment, as read when edit mode started; it
                // does not follow later changes.
                final Set<String> possibleValues = new HashSet<>();
                possibleValues.add(textContent.getAlignment());
                try {
                    DialogFactory.showAlignmentDialog(activity, new DialogFactory.AlignmentListener() {
                        @Override
                        public void onLeftAligned() {
                            // Rebuilds the content with the new alignment and the EditText's text,
                            // wraps it in a new element and swaps it into the group. After the
                            // adapter is notified, an element click for the same position is
                            // dispatched 250 ms later so edit mode is entered again for that item.
                            StorehouseContent newContent = StorehouseContentEditor.editTextContent(
                                    StorehouseContentEditor.editTextAlignmentContent(element.getContent(), "left"), uiTextView.getText().toString());

                            StorehouseElement newElement = StorehouseElementEditor.editContent(element, newContent);

                            elementGroup.replaceElement(newElement);
                            storyAdapter.notifyItemChanged(itemDataPos);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    storyAdapter.dispatchElementClick(itemDataPos, 0);
                                }
                            }, 250L);
                        }

                        @Override
                        public void onRightAligned() {
                            // Same as onLeftAligned with the value "right".
                            StorehouseContent newContent = StorehouseContentEditor.editTextContent(
                                    StorehouseContentEditor.editTextAlignmentContent(element.getContent(), "right"), uiTextView.getText().toString());

                            StorehouseElement newElement = StorehouseElementEditor.editContent(element, newContent);

                            elementGroup.replaceElement(newElement);
                            storyAdapter.notifyItemChanged(itemDataPos);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    storyAdapter.dispatchElementClick(itemDataPos, 0);
                                }
                            }, 250L);
                        }

                        @Override
                        public void onCenterAligned() {
                            // Same as onLeftAligned with the value "center".
                            StorehouseContent newContent = StorehouseContentEditor.editTextContent(
                                    StorehouseContentEditor.editTextAlignmentContent(element.getContent(), "center"), uiTextView.getText().toString());

                            StorehouseElement newElement = StorehouseElementEditor.editContent(element, newContent);

                            elementGroup.replaceElement(newElement);
                            storyAdapter.notifyItemChanged(itemDataPos);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    storyAdapter.dispatchElementClick(itemDataPos, 0);
                                }
                            }, 250L);
                        }
                    }, possibleValues);
                } catch (FontLoader.FontLoadException e) {
                    // A font load failure while building the dialog is logged, and the click does
                    // nothing else.
                    logger.error("ERROR:", e);
                }
            }
        });

        textTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same pattern as the alignment dialog, driven by the element's current text
                    // style.
                    final Set<String> possibleValues = new HashSet<>();
                    possibleValues.add(textContent.getTextStyle());
                    DialogFactory.showTextTypeDialog(activity, new DialogFactory.TextTypeListener() {
                        @Override
                        public void onNormalTextClicked() {
                            // Writes style "body"; the header and quote choices below write
                            // "header" and "pull_quote" through the same rebuild, notify and
                            // delayed-click steps.
                            StorehouseContent newContent = StorehouseContentEditor.editTextContent(
                                    StorehouseContentEditor.editTextStyleContent(element.getContent(), "body"), uiTextView.getText().toString());

                            StorehouseElement newElement = StorehouseElementEditor.editContent(element, newContent);

                            elementGroup.replaceElement(newElement);
                            storyAdapter.notifyItemChanged(itemDataPos);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    storyAdapter.dispatchElementClick(itemDataPos, 0);
                                }
                            }, 250L);
                        }

                        @Override
                        public void onHeaderTextClicked() {
                            StorehouseContent newContent = StorehouseContentEditor.editTextContent(
                                    StorehouseContentEditor.editTextStyleContent(element.getContent(), "header"), uiTextView.getText().toString());

                            StorehouseElement newElement = StorehouseElementEditor.editContent(element, newContent);

                            elementGroup.replaceElement(newElement);
                            storyAdapter.notifyItemChanged(itemDataPos);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    storyAdapter.dispatchElementClick(itemDataPos, 0);
                                }
                            }, 250L);
                        }

                        @Override
                        public void onQuoteTextClicked() {
                            StorehouseContent newContent = StorehouseContentEditor.editTextContent(
                                    StorehouseContentEditor.editTextStyleContent(element.getContent(), "pull_quote"), uiTextView.getText().toString());

                            StorehouseElement newElement = StorehouseElementEditor.editContent(element, newContent);

                            elementGroup.replaceElement(newElement);
                            storyAdapter.notifyItemChanged(itemDataPos);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    storyAdapter.dispatchElementClick(itemDataPos, 0);
                                }
                            }, 250L);
                        }
                    }, possibleValues);
                } catch (FontLoader.FontLoadException e) {
                    logger.error("ERROR:", e);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditor(null);

                final List<StorehouseElement> elements = storyAdapter.getElements();
                elements.remove(element);

                final StorehouseStory story = StorehouseStoryEditor.editElements(
                        storyAdapter.getStory(), elements);
                callbacks.saveStory(story, false);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing the text itself is left to the callbacks, which get the group, item
                // view, element and position.
                callbacks.requestTextEdit(elementGroup, view, element, itemDataPos);
            }
        });

        final ViewPair viewPair = new ViewPair(view, editModeView);
        editors.push(viewPair);
        showEditor(viewPair);

        // On exit the EditText is hidden and its current text is copied into the read-only
        // TextView, which is shown instead, so typed text stays visible whether or not it was
        // saved.
        dismissAction = new Runnable() {
            @Override
            public void run() {
                borderView.setVisibility(View.GONE);
                uiTextView.setVisibility(View.GONE);
                uiTextEdition.setText(uiTextView.getText());
                uiTextEdition.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Operations the presenter needs from its host: show the edit prompt and the control strip,
     * save a story with its public flag, open text editing for an element, report that an edit
     * ended and restore the creation header.
     */
    public interface StoryCreationCallbacks {

        void showEditPrompt(CancelableListener callback);

        void showEditor(final ViewPair viewPair);

        void saveStory(final StorehouseStory story, final boolean isPublic);

        void requestTextEdit(ElementGroup elementGroup, final View view, final StorehouseElement element, final int itemDataPos);

        void onEditEnd();

        void showCreationHeader();
    }
}
