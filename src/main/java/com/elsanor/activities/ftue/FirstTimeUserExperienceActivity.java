/*
 * Runs the first-time flow: a choose-photos button opens the photo picker, picked files go to
 * story creation, and a created story goes to story sharing. The picker and story creation are
 * started for a result and routed in onActivityResult. Any cancel, empty result, back press or
 * exit sends the user to the home timeline in a fresh task. setUpPresenters queues
 * InfoModalMarker, which tells the server the onboarding_v2 modal was seen, and clears the local
 * first-run flag right away, whether or not that server call succeeds.
 */
package com.elsanor.activities.ftue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.photopicker.PhotoPickerActivity;
import com.elsanor.activities.spaces.SpacesHomeTimelineActivity;
import com.elsanor.activities.story.sharing.StorySharingActivity;
import com.elsanor.activities.storycreation.StoryCreationActivity;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseStory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import llc.ufwa.display.Display2;
import llc.ufwa.binding.Binding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstTimeUserExperienceActivity extends BaseActivity<Exitable> implements Exitable
{
    private static final Logger logger = LoggerFactory.getLogger(FirstTimeUserExperienceActivity.class);

    private View choosePhotosButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ftue);

        // The layout must contain this id, or findViewById returns null and setting the listener
        // throws.
        choosePhotosButton = findViewById(R.id.ftue_choosePhotosButton);
        choosePhotosButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPhotoPicker();
            }
        });
    }

    @Override
    protected Class<Exitable> getControllerClass()
    {
        return Exitable.class;
    }

    @Override
    protected Set<Binding<?>> getTasks()
    {
        return new HashSet<Binding<?>>();
    }

    @Override
    protected Set<Display2> getViews()
    {
        Set<Display2> views = new HashSet<Display2>();
        // The activity itself is the only view, since it implements Exitable; calling exit on it
        // goes to the home timeline.
        views.add(this);

        return views;
    }

    @Override
    protected void onAppNotReady() {}

    @Override
    protected void setUpPresenters()
    {
        // The marker is queued and the flag is cleared locally straight after, without waiting for
        // the server call.
        enqueueTask(new InfoModalMarker());
        
        // If we end up in this activity, just mark the flag and continue.
        markFirstRunSeen();
    }

    @Override
    public void exit()
    {
        openHomeTimeline();
    }

    @Override
    public void onBackPressed()
    {
        // Back never returns to an earlier screen; it always jumps to the home timeline and
        // finishes.
        openHomeTimeline();
    }

    @Override
    protected void onActivityResult(int ordinal, int resultCode, Intent data)
    {
        // A cancel from either request ends the flow at the home timeline; such results never
        // reach the switch or the base handler.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            openHomeTimeline();
        }
        else
        {
            switch (ordinal)
            {
            // Request code set by openPhotoPicker; the picked files come back as a serializable
            // list extra.
            case 9834:
                @SuppressWarnings("unchecked")
                ArrayList<PhotoPickerActivity.PickedFile> selectedFiles = (ArrayList<PhotoPickerActivity.PickedFile>) data
                        .getSerializableExtra("file.responses.extra");

                // No picked files counts as leaving the flow.
                if (selectedFiles == null || selectedFiles.isEmpty())
                {
                    openHomeTimeline();
                }
                else
                {
                    openStoryCreation(selectedFiles);
                }

                break;

            // Request code set by openStoryCreation; the created story comes back as a
            // Serializable extra.
            case 9835:
                StorehouseStory story = (StorehouseStory) data
                        .getSerializableExtra("result-extra-ftueCreateStory");

                if (story == null)
                {
                    openHomeTimeline();
                }
                else
                {
                    openStorySharing(story);
                }

                break;

            default:
                // Any other request code is left to the base activity.
                super.onActivityResult(ordinal, resultCode, data);
                break;
            }
        }

    }

    private void markFirstRunSeen()
    {
        FirstRunPrefs.markFirstRunDone(this);
    }

    private void openPhotoPicker()
    {
        Intent intent = new Intent(this, PhotoPickerActivity.class);
        intent.putExtra("intent-extra-firstTimeUserExperience", true);
        intent.putExtra("include.video", true);
        intent.putExtra("cache.mode", true);
        // The result comes back under request code 9834 and is handled in onActivityResult.
        startActivityForResult(intent, 9834);
    }

    private void openStoryCreation(ArrayList<PhotoPickerActivity.PickedFile> selectedFiles)
    {
        Intent intent = new Intent(this, StoryCreationActivity.class);
        intent.putExtra("content.array.extra", selectedFiles);
        intent.putExtra("new.story.mode", true);
        intent.putExtra("intent-extra-firstTimeUserExperience", true);
        // The picked files are passed on as a serializable list; the result returns under request
        // code 9835.
        startActivityForResult(intent, 9835);
    }

    private void openStorySharing(StorehouseStory story)
    {
        Intent intent = new Intent(this, StorySharingActivity.class);
        intent.putExtra("intent-extra_story", story);
        intent.putExtra("intent-extra_shareToSpace", false);
        intent.putExtra("intent-extra-firstTimeUserExperience", true);
        // Started without a result, and this activity is not finished here, so it stays in the
        // back stack beneath sharing.
        startActivity(intent);
    }

    private void openHomeTimeline()
    {
        Intent intent = new Intent(this, SpacesHomeTimelineActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every activity already in the task, this one
        // included, so back cannot lead into the flow again.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        this.finish();
    }
    
    /**
     * Static, so the queued runnable holds no reference to the activity and uses only the service
     * locator.
     */
    private static final class InfoModalMarker implements ResultCallback<Exitable>
    {
        public InfoModalMarker() {}

        @Override
        public void onResult(Exitable view)
        {
            final MediaServices mediaServices = StorehouseApplication.getServiceLocator();
            mediaServices.getUploadQueue().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // This is the same tag FirstRunPrefs looks for in the session's unseen
                        // list; a session that still lists it makes refreshFirstRun set the flag
                        // again.
                        mediaServices.getApi().registerInfoModalAsSeen("onboarding_v2");
                    }
                    catch (APIException e)
                    {
                        // A failure is only logged, with no retry.
                        logger.error("Unable to set FTUE modal as seen", e);
                    }
                }
            });
        }
    }
}
