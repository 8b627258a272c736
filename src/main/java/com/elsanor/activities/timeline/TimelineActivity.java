/*
 * Shows a channel timeline in a list and lets the user open a story, pick media for a new story or
 * open the profile. setUpPresenters takes the timeline id from the intent, falling back to "home".
 * It then wires a TimelineAdapter to the list, wraps an anonymous TimelineView in a ScopedDisplay
 * and queues a TimelineLoader. The loader checks for a persisted session and fetches the timeline
 * on the upload queue. It then pushes the timeline through the view into the adapter, or exits the
 * activity on failure. A media pick made with request code 214 is forwarded to
 * StoryCreationActivity.
 */
package com.elsanor.activities.timeline;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.photopicker.PhotoPickerActivity;
import com.elsanor.activities.profile.ProfileActivity;
import com.elsanor.activities.story.StoryActivity;
import com.elsanor.activities.storycreation.StoryCreationActivity;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseChannelTimeline;
import com.elsanor.core.data.bean.StorehouseChannelTimelineItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;
import llc.ufwa.ui.display.ScopedDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineActivity extends BaseActivity<TimelineView> {
    private TimelinePresenter timelinePresenter;

    private TimelineAdapter timelineAdapter;

    @Override
    protected Set<Binding<?>> getTasks() {
        // The set holds only the presenter, so it contains null unless setUpPresenters has already
        // assigned timelinePresenter.
        Set<Binding<?>> tasks = new HashSet<Binding<?>>();
        tasks.add(timelinePresenter);
        return tasks;
    }

    @Override
    protected Set<Display2> getViews() {
        // As with getTasks, the set contains null unless setUpPresenters has already built
        // timelineCallback.
        Set<Display2> views = new HashSet<Display2>();
        // timelineCallback is the proxy built in setUpPresenters, not the anonymous view, so
        // registered calls go through ScopedDisplay.
        views.add(timelineCallback);
        return views;
    }

    @Override
    protected Class<TimelineView> getControllerClass() {
        return TimelineView.class;
    }

    @Override
    protected void setUpPresenters() {
        // This id is kept when the intent is missing or has no timeline.id.extra.
        String timelineId = "home";

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("timeline.id.extra")) {
                timelineId = intent.getStringExtra("timeline.id.extra");
            }
        }

        StorehouseApplication.getServiceLocator();

        setContentView(R.layout.activity_timeline);

        final ListView list = (ListView) findViewById(R.id.list_view);

        timelinePresenter = new TimelinePresenter(StorehouseApplication.getServiceLocator().getExecutor(), StorehouseApplication.getServiceLocator());

        timelineAdapter = new TimelineAdapter(this);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks only reach rows that exist, and getCount is zero without a timeline, so
                // the adapter always holds one here.
                StorehouseChannelTimelineItem timelineItem = timelineAdapter.getTimelineItem(position);
                Intent intent = new Intent(TimelineActivity.this, StoryActivity.class);
                intent.putExtra("storehouse.story.id", timelineItem.getStoryID());
                startActivity(intent);
            }

        });
        list.setAdapter(timelineAdapter);

        // The loader calls showTimeline and exit through this proxy from the upload queue's
        // thread. showTimeline hands the data to the adapter, which calls notifyDataSetChanged,
        // and exit finishes the activity.
        timelineCallback = new ScopedDisplay<TimelineView>(new ActivityScope(this), new TimelineView() {
            @Override
            public void showTimeline(StorehouseChannelTimeline timeline) {
                timelineAdapter.setTimeline(timeline);
            }

            @Override
            public void exit() {
                finish();
            }
        }, TimelineView.class).get();

        // The loader carries the resolved id. Its onResult casts whatever Exitable it is handed to
        // TimelineView, so it must receive the display built above.
        enqueueTask(new TimelineLoader(timelineId));
    }


    @Override
    protected void onAppNotReady() {
        setContentView(R.layout.flash_screen);
    }


    @Override
    protected String getScreenTitle() {
        return getString(R.string.screenTitle_timeline);
    }

    /**
     * Set in setUpPresenters to the ScopedDisplay proxy returned by get(), not to the bare
     * anonymous view.
     */
    private TimelineView timelineCallback;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_primary_navigation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.menu_nav_explore:
                Intent intent = new Intent(this, PhotoPickerActivity.class);
                intent.putExtra("include.video", true);
                // onActivityResult matches 214 to pick up the picker's results, and the extra asks
                // the picker to include video.
                startActivityForResult(intent, 214);

                break;
            case R.id.menu_nav_notification:
                Toast.makeText(TimelineActivity.this, "[Notifications]", Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_nav_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            default:
                // Only the three navigation items are consumed here; any other item is left to the
                // superclass.
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        switch (requestCode) {
            case 214:
                // A cancelled or failed pick does nothing, and results for any other request code
                // are only passed to super.
                if (resultCode == RESULT_OK) {
                    // The picker's list is forwarded unchanged to StoryCreationActivity, but under
                    // the content.array.extra key.
                    ArrayList clientRequests = (ArrayList) data.getSerializableExtra("aws.responses.extra");
                    Intent intent = new Intent(TimelineActivity.this, StoryCreationActivity.class);
                    intent.putExtra("content.array.extra", clientRequests);
                    startActivity(intent);
                }
                break;
        }

    }

    /**
     * Loads one timeline once it is attached to a display, which must be a TimelineView for the
     * cast in onResult to succeed.
     */
    private static class TimelineLoader implements ResultCallback {
        private final String timelineId;

        @Override
        public void onResult(Exitable callback) {
            load((TimelineView) callback);
        }

        public TimelineLoader(String token) {
            timelineId = token;
        }

        /**
         * load only queues work and returns, so onResult never waits on the network.
         */
        public void load(final TimelineView timelineView) {
            final MediaServices services = StorehouseApplication.getServiceLocator();

            // The network call runs on the upload queue rather than in onResult.
            services.getUploadQueue().execute(new Runnable() {

                @Override
                public void run() {

                    // Without a persisted session the view is told to exit before any loading
                    // token is taken, so nothing needs releasing.
                    if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() == null) {
                        logger.error("ERROR user must be logged in to see profile");
                        timelineView.exit();
                        return;
                    }
                    // beginLoading returns a token that must go back to endLoading. The finally
                    // block does this on success and on APIException alike, including the return
                    // inside the catch.
                    String lock = services.getTaskRunner().beginLoading();
                    try {
                        // Each load makes one request with the fixed arguments 1 and 20. An
                        // APIException shows nothing and exits the activity.
                        StorehouseChannelTimeline value = services.getApi().getChannelTimeline(timelineId, 1, 20);
                        logger.debug("timeline " + value.getItems().size());
                        timelineView.showTimeline(value);
                    } catch (APIException e) {
                        logger.error("ERROR couldn't get user profile", e);
                        timelineView.exit();
                        return;
                    } finally {
                        services.getTaskRunner().endLoading(lock);
                    }
                }
            });
        }
    }

    /**
     * The logger is static, so the nested static TimelineLoader can log through it too.
     */
    private static final Logger logger = LoggerFactory.getLogger(TimelineActivity.class);
}
