package com.elsanor.activities.notifications;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.Exitable;
import com.elsanor.activities.ResultCallback;
import com.elsanor.activities.notifications.adapters.InvitesAdapter;
import com.elsanor.activities.notifications.adapters.NotificationsAdapter;
import com.elsanor.activities.othersprofile.OthersProfileActivity;
import com.elsanor.activities.spaces.SpacesTimelineActivity;
import com.elsanor.activities.story.CustomTypefaceSpan;
import com.elsanor.activities.story.StoryActivity;
import com.elsanor.di.MediaServices;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseAppCounts;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseSpaceInvite;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;
import com.elsanor.core.data.bean.StorehouseSpaceTimelineItem;
import com.elsanor.core.data.template.TimelineItemTemplate;
import com.elsanor.events.NotificationTarget;
import com.elsanor.view.FontLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen with two tabs, invites at position 0 and activity at position 1, that also serves as its
 * own NotificationsView. Background tasks report back through the NotificationsView methods, and
 * the activity redraws the tabs and lists from those results.
 */
public class NotificationsActivity extends BaseActivity<NotificationsView> implements NotificationsView {
    private static final Logger logger = LoggerFactory.getLogger(NotificationsActivity.class);
    /**
     * Last timeline shown. Each task gets this reference when it is enqueued, so a task works from
     * the list as it was at that moment.
     */
    private StorehouseSpaceTimeline timeline = null;

    private ViewPager pager = null;
    TabLayout tabLayout = null;
    private TabsAdapter pagerAdapter = null;

    private View activityPage = null;
    private View invitesPage = null;

    private RecyclerView activityList = null;
    private NotificationsAdapter activityAdapter = null;
    private RecyclerView.LayoutManager activityLayoutManager = null;

    private RecyclerView inviteList = null;
    private InvitesAdapter inviteAdapter = null;
    private RecyclerView.LayoutManager inviteLayoutManager = null;

    /**
     * Passed to the activity list adapter. When the adapter reports a UUID other than the last one,
     * this enqueues a reload that starts from the current timeline.
     */
    private Callback<Void, UUID> refreshCallback = new Callback<Void, UUID>() {
        private UUID lastUuid = null;
        @Override
        public Void call(UUID input) {
            if (!input.equals(lastUuid)) {
                lastUuid = input;
                enqueueTask(new ActivityReloadTask(timeline));
            }
            return null;
        }
    };
    /**
     * Maps a tapped notification to a destination by its link type. INVITES and SPACE_LIST change
     * this screen instead of opening another one, so no intent is built for them.
     */
    private Callback<Void, NotificationTarget> actionCallback = new Callback<Void, NotificationTarget>() {
        @Override
        public Void call(NotificationTarget input) {
            Intent i = null;
            switch (input.getLinkType()) {
                case COMMENTS:
                    i = new Intent(NotificationsActivity.this, StoryActivity.class);
                    i.putExtra("storehouse.story.id", input.getStoryId());
                    i.putExtra("storehouse.space.id", input.getSpaceId());
                    i.putExtra("intentExtra-isFromNotification", true);
                    i.putExtra("intentExtra-storyCommentsNotifications", true);
                    break;
                case INVITES:
                    // Position 0 is the invites tab.
                    pager.setCurrentItem(0);
                    break;
                case SPACE:
                    i = new Intent(NotificationsActivity.this, SpacesTimelineActivity.class);
                    i.putExtra("intent-extra-spaceId", input.getSpaceId());
                    break;
                case SPACE_LIST:
                    // Closing this screen is how a SPACE_LIST link is followed.
                    finish();
                    break;
                case STORY:
                    i = new Intent(NotificationsActivity.this, StoryActivity.class);
                    i.putExtra("storehouse.story.id", input.getStoryId());
                    i.putExtra("storehouse.space.id", input.getSpaceId());
                    break;
                case USER_PROFILE:
                    i = new Intent(NotificationsActivity.this, OthersProfileActivity.class);
                    i.putExtra("other.profile.id", input.getUserId());
                    break;
            }
            // Stays null for INVITES, SPACE_LIST and any link type not listed above, so nothing is
            // started for them.
            if (i != null) {
                startActivity(i);
            }
            return null;
        }
    };


    private ViewPager.OnPageChangeListener pageListener = null;


    @Override
    protected void onAppNotReady() {
        setContentView(R.layout.flash_screen);
    }

    @Override
    protected Set<Binding<?>> getTasks() {
        // Nothing is bound at start. All work is enqueued on demand through enqueueTask.
        Set<Binding<?>> set = new HashSet<Binding<?>>();
        return set;
    }

    @Override
    protected Set<Display2> getViews() {
        Set<Display2> set = new HashSet<Display2>();
        // This activity is the only display, so every task's onResult receives it and casts it to
        // NotificationsView.
        set.add(this);
        return set;
    }

    @Override
    protected void setUpPresenters() {
        // The order matters. setupPages must create the pager and set its adapter before
        // setupToolbarAndTabs links the TabLayout to it, and both must finish before loading
        // starts.
        setContentView(R.layout.activity_notifications);
        setupPages();
        setupToolbarAndTabs();

        loadTimeline();
    }

    @Override
    protected Class<NotificationsView> getControllerClass() {
        return NotificationsView.class;
    }

    @Override
    public void exit() {
        finish();
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.screenTitle_notifications);
    }

    @Override
    protected void onActionBarReady(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void showJoinError(String message) {
        Toast.makeText(this, "Error [" + message + "]", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showDenyError(String message) {
        Toast.makeText(this,"Error [" + message + "]", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAppCounts(StorehouseAppCounts counts) {
        // The old counts are read before they are replaced.
        StorehouseAppCounts oldCounts = pagerAdapter.getCounts();
        pagerAdapter.setCounts(counts);
        pagerAdapter.notifyDataSetChanged();
        // The tab texts are set directly so the unread dot shown by getPageTitle follows the new
        // counts. Both tabs are rebuilt because either count may have changed.
        tabLayout.getTabAt(0).setText(pagerAdapter.getPageTitle(0));
        tabLayout.getTabAt(1).setText(pagerAdapter.getPageTitle(1));
    }

    private void setupToolbarAndTabs() {
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        tabLayout = (TabLayout)findViewById(R.id.tablayout);
        // The pager must already have its adapter here. Tab titles come from
        // TabsAdapter.getPageTitle.
        tabLayout.setupWithViewPager(pager);
    }

    private void setupPages() {
        LayoutInflater inflater = LayoutInflater.from(this);

        pager = (ViewPager)findViewById(R.id.notifications_viewPager);
        // Both pages are inflated once and reused. instantiateItem hands out these same views
        // rather than making new ones.
        activityPage = inflater.inflate(R.layout.fragment_notifications_activity, pager, false);
        invitesPage = inflater.inflate(R.layout.fragment_notifications_invites, pager, false);

        pagerAdapter = new TabsAdapter();
        pager.setAdapter(pagerAdapter);
        pageListener = new TabPageListener();
        // Selecting the activity tab marks its items read (see TabPageListener).
        pager.addOnPageChangeListener(pageListener);

        activityList = (RecyclerView)activityPage.findViewById(R.id.notifications_activityRecyclerView);
        activityAdapter = new NotificationsAdapter(refreshCallback, actionCallback);
        activityList.setAdapter(activityAdapter);
        activityLayoutManager = new LinearLayoutManager(this);
        activityList.setLayoutManager(activityLayoutManager);

        inviteList = (RecyclerView)invitesPage.findViewById(R.id.notifications_inviteRecyclerView);
        // The first callback joins the invited space and the second denies the invite. Each
        // enqueues a task that then reloads counts, activities and invites.
        inviteAdapter = new InvitesAdapter(new Callback<Void, StorehouseSpace>() {
            @Override
            public Void call(StorehouseSpace input) {
                requestJoinSpace(input);
                return null;
            }
        }, new Callback<Void, StorehouseSpace>() {
            @Override
            public Void call(StorehouseSpace input) {
                requestDenyInvite(input);
                return null;
            }
        });
        inviteList.setAdapter(inviteAdapter);
        inviteLayoutManager = new LinearLayoutManager(this);
        inviteList.setLayoutManager(inviteLayoutManager);

        // This runs last, after the adapter is set, so that setCurrentItem has pages to move
        // between.
        showRequestedTab();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Applies the tab choice again when the screen is reused for a new intent.
        showRequestedTab();
    }

    private void showRequestedTab() {

        // With the extra "intentExtra-toActivities" the screen opens on the activity tab (1).
        // Otherwise it opens on the default invites tab (0).
        if (getIntent().getBooleanExtra("intentExtra-toActivities", false)) {
            pager.setCurrentItem(1);
        }
    }

    private void loadTimeline() {
        enqueueTask(new RefreshAllTask(timeline));
    }

    @Override
    public void showActivitiesError(String message, StorehouseSpaceTimeline timeline, List<StorehouseSpaceInvite> invites) {
        Toast.makeText(this, "All Notifications - Error [" + message + "]", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showTimeline(StorehouseSpaceTimeline timeline) {
        // With no earlier timeline, or one without items, the old size counts as 0, which forces a
        // full redraw below.
        List<StorehouseSpaceTimelineItem> current = this.timeline == null ? null : this.timeline.getItems();
        if (current == null) {
            current = new ArrayList<StorehouseSpaceTimelineItem>();
        }
        int oldSize = this.timeline == null ? 0 : current.size();
        this.timeline = timeline;

        List<StorehouseSpaceTimelineItem> newItems = timeline.getItems();
        // A null item list from the server is shown as empty instead of failing.
        if (newItems == null) {
            newItems = new ArrayList<StorehouseSpaceTimelineItem>();
        }
        int size = newItems.size();
        int oldRows = activityAdapter.getItemCount();
        activityAdapter.setItems(newItems, timeline.isHasMoreItems());
        // A full redraw is done on the first load or when the list did not grow. In a longer list
        // the first new item takes the old loading row's place, if there was one, and the rows
        // after it are reported as inserted.
        if (oldSize == 0 || size <= oldSize) {
            activityAdapter.notifyDataSetChanged();
        } else {
            activityAdapter.notifyItemRangeChanged(oldSize, oldRows - oldSize);
            activityAdapter.notifyItemRangeInserted(oldRows, activityAdapter.getItemCount() - oldRows);
        }
    }

    @Override
    public void showInvites(List<StorehouseSpaceInvite> invites) {
        if (invites == null) {
            inviteAdapter.setInvites(new ArrayList<StorehouseSpaceInvite>());
        } else {
            inviteAdapter.setInvites(invites);
        }
        inviteAdapter.notifyDataSetChanged();
    }

    private void requestJoinSpace(StorehouseSpace storehouseSpace) {
        // Passes the current timeline so the refresh after joining starts from what is on screen.
        enqueueTask(new JoinSpaceTask(storehouseSpace.getID(), timeline));
    }

    private void requestDenyInvite(StorehouseSpace storehouseSpace) {
        enqueueTask(new DenyInviteTask(storehouseSpace.getID(), timeline));
    }

    /**
     * Reloads counts and activities only. Invites are left as they are.
     */
    private static class ActivityReloadTask implements ResultCallback {
        private final StorehouseSpaceTimeline timeline;

        public ActivityReloadTask(StorehouseSpaceTimeline timeline) {
            this.timeline = timeline;
        }

        @Override
        public void onResult(Exitable display) {
            loadActivities((NotificationsView)display);
        }

        public void loadActivities(final NotificationsView view) {
            final MediaServices serviceLocator = StorehouseApplication.getServiceLocator();
            // The network calls run on the upload queue, off the calling thread. Results go back
            // through the view methods.
            serviceLocator.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    StorehouseSpaceTimeline tempTimeline = null;
                    if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() == null) {
                        logger.error("ERROR user must be logged in to fetch notifications");
                        view.exit();
                        return;
                    }

                    try {
                        final StoreHouseAPI api = serviceLocator.getApi();
                        StorehouseAppCounts counts = api.fetchAppCounts();
                        view.showAppCounts(counts);

                        if (timeline == null) {
                            tempTimeline = api.fetchActivities(new ArrayList<>(), false, 30);
                        } else {
                            tempTimeline = api.fetchActivities(TimelineItemTemplate.toList(timeline.getItems()), false, 30);
                        }
                        view.showTimeline(tempTimeline);
                    } catch (APIException e) {
                        logger.error("ERROR Could not fetch space activities", e);
                        view.showActivitiesError("Could not fetch space activities", tempTimeline, null);
                    }
                }
            });
        }
    }

    /**
     * Initial load: fetches counts, then activities, then invites, in one task-runner session.
     */
    private static class RefreshAllTask implements ResultCallback {
        private final StorehouseSpaceTimeline timeline;

        public RefreshAllTask(StorehouseSpaceTimeline timeline) {
            this.timeline = timeline;
        }

        @Override
        public void onResult(Exitable display) {
            refreshAll((NotificationsView)display);
        }

        public void refreshAll(final NotificationsView view) {
            final MediaServices serviceLocator = StorehouseApplication.getServiceLocator();
            serviceLocator.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    StorehouseSpaceTimeline tempTimeline = null;
                    List<StorehouseSpaceInvite> invites = null;

                    if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() == null) {
                        logger.error("ERROR user must be logged in to fetch notifications");
                        view.exit();
                        return;
                    }

                    // The session is opened before the first API call and closed in the finally
                    // block, so every path out of the try ends it.
                    String session = serviceLocator.getTaskRunner().beginLoading();
                    try {
                        final StoreHouseAPI api = serviceLocator.getApi();
                        StorehouseAppCounts counts = api.fetchAppCounts();
                        view.showAppCounts(counts);

                        if (timeline == null) {
                            tempTimeline = api.fetchActivities(new ArrayList<>(), false, 30);
                        } else {
                            tempTimeline = api.fetchActivities(TimelineItemTemplate.toList(timeline.getItems()), false, 30);
                        }
                        view.showTimeline(tempTimeline);

                        // Invites are fetched only after the activities succeed. If an earlier
                        // call fails, invites stays null when passed to the error path.
                        invites = api.fetchSpaceInvites();
                        view.showInvites(invites);
                    } catch (APIException e) {
                        logger.error("ERROR Could not fetch space activities", e);
                        view.showActivitiesError("Could not fetch space activities", tempTimeline, invites);
                    } finally {
                        serviceLocator.getTaskRunner().endLoading(session);
                    }
                }
            });
        }
    }

    /**
     * Joins a space, then reloads everything so the accepted invite and its effects show up.
     */
    private static class JoinSpaceTask implements ResultCallback {
        private final String spaceId;
        private final StorehouseSpaceTimeline timeline;

        public JoinSpaceTask(String spaceId, StorehouseSpaceTimeline timeline) {
            this.spaceId = spaceId;
            this.timeline = timeline;
        }

        @Override
        public void onResult(Exitable display) {
            joinSpace((NotificationsView)display);
        }
        public void joinSpace(final NotificationsView view) {
            final MediaServices serviceLocator = StorehouseApplication.getServiceLocator();
            serviceLocator.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    StorehouseSpaceTimeline tempTimeline = null;
                    List<StorehouseSpaceInvite> invites = null;

                    // Without a stored session, the error is shown and no session is opened, so
                    // there is nothing to end.
                    if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() == null) {
                        logger.error("ERROR user must be logged in to fetch notifications");
                        view.showJoinError("user must be logged in to fetch notifications");
                    } else {
                        String session = serviceLocator.getTaskRunner().beginLoading();
                        final StoreHouseAPI api = serviceLocator.getApi();
                        try {
                            api.joinSpace(spaceId);
                        } catch (APIException e) {
                            // The finally block further down does not cover this try, so the
                            // session is ended here before returning.
                            serviceLocator.getTaskRunner().endLoading(session);
                            logger.error("Error: Unable to join space", e);
                            view.showJoinError("Unable to join space");
                            return;
                        }
                        try {
                            StorehouseAppCounts counts = api.fetchAppCounts();
                            view.showAppCounts(counts);

                            if (timeline == null) {
                                tempTimeline = api.fetchActivities(new ArrayList<>(), false, 30);
                            } else {
                                tempTimeline = api.fetchActivities(TimelineItemTemplate.toList(timeline.getItems()), false, 30);
                            }
                            // Keeps fetching, feeding back the items gathered so far, until the
                            // server reports no more items. The timeline shown after a join
                            // therefore holds every item.
                            while (tempTimeline.isHasMoreItems()) {
                                tempTimeline = api.fetchActivities(TimelineItemTemplate.toList(tempTimeline.getItems()), false, 30);
                            }
                            view.showTimeline(tempTimeline);

                            invites = api.fetchSpaceInvites();
                            view.showInvites(invites);
                        } catch (APIException e) {
                            logger.error("ERROR Could not fetch space activities", e);
                            view.showActivitiesError("Could not fetch space activities", tempTimeline, invites);
                        } finally {
                            serviceLocator.getTaskRunner().endLoading(session);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same flow as JoinSpaceTask, but denies the invite instead of joining.
     */
    private static class DenyInviteTask implements ResultCallback {
        private final String spaceId;
        private final StorehouseSpaceTimeline timeline;

        public DenyInviteTask(String spaceId, StorehouseSpaceTimeline timeline) {
            this.spaceId = spaceId;
            this.timeline = timeline;
        }

        @Override
        public void onResult(Exitable display) {
            denyInvite((NotificationsView)display);
        }

        public void denyInvite(final NotificationsView view) {
            final MediaServices serviceLocator = StorehouseApplication.getServiceLocator();
            serviceLocator.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    StorehouseSpaceTimeline tempTimeline = null;
                    List<StorehouseSpaceInvite> invites = null;

                    if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() == null) {
                        logger.error("ERROR user must be logged in to fetch notifications");
                        view.showDenyError("user must be logged in to fetch notifications");
                    } else {
                        String session = serviceLocator.getTaskRunner().beginLoading();
                        final StoreHouseAPI api = serviceLocator.getApi();
                        try {
                            api.denyInvites(spaceId);
                        } catch (APIException e) {
                            // This path skips the finally block below, so the session must be
                            // ended here.
                            serviceLocator.getTaskRunner().endLoading(session);
                            logger.error("Error: Unable to delete space invitation", e);
                            view.showDenyError("Unable to delete space invitation");
                            return;
                        }
                        try {
                            StorehouseAppCounts counts = api.fetchAppCounts();
                            view.showAppCounts(counts);

                            if (timeline == null) {
                                tempTimeline = api.fetchActivities(new ArrayList<>(), false, 30);
                            } else {
                                tempTimeline = api.fetchActivities(TimelineItemTemplate.toList(timeline.getItems()), false, 30);
                            }
                            // Loads every remaining item, as JoinSpaceTask does, before showing
                            // the timeline.
                            while (tempTimeline.isHasMoreItems()) {
                                tempTimeline = api.fetchActivities(TimelineItemTemplate.toList(tempTimeline.getItems()), false, 30);
                            }
                            view.showTimeline(tempTimeline);

                            invites = api.fetchSpaceInvites();
                            view.showInvites(invites);
                        } catch (APIException e) {
                            logger.error("ERROR Could not fetch space activities", e);
                            view.showActivitiesError("Could not fetch space activities", tempTimeline, invites);
                        } finally {
                            serviceLocator.getTaskRunner().endLoading(session);
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks activity items read, then fetches fresh counts so the activity tab's unread dot goes
     * away.
     */
    private static class MarkActivitiesReadTask implements ResultCallback {
        @Override
        public void onResult(Exitable display) {
            markActivitiesRead((NotificationsView)display);
        }

        public void markActivitiesRead(final NotificationsView view) {
            final MediaServices serviceLocator = StorehouseApplication.getServiceLocator();
            serviceLocator.getUploadQueue().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final StoreHouseAPI api = serviceLocator.getApi();
                        api.markActivityItemsRead();
                        StorehouseAppCounts counts = api.fetchAppCounts();
                        view.showAppCounts(counts);
                    } catch (APIException e) {
                        // A failure is only logged. The counts and the dot stay as they were.
                        logger.error("Error: Unable to mark activities as read", e);
                    }
                }
            });
        }
    }


    private class TabPageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            switch (position) {
                case 0:
                    break;
                case 1:
                    // Only position 1, the activity tab, triggers marking read. It does so each
                    // time that tab is selected.
                    enqueueTask(new MarkActivitiesReadTask());
            }
        }
    }

    private class TabsAdapter extends PagerAdapter {
        /**
         * Starts at zero counts, so no unread dot appears until showAppCounts gives real values.
         */
        private StorehouseAppCounts counts = new StorehouseAppCounts(0, 0, 0, 0);
        private final String invitesTitle = getString(R.string.notifications_tab_invites);
        private final String activityTitle = getString(R.string.notifications_tab_activity);

        public void setCounts(StorehouseAppCounts counts) {
            this.counts = counts;
        }

        public StorehouseAppCounts getCounts() {
            return counts;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == o;
        }

        @Override
        public int getCount() {
            // Always two pages: invites (0) and activity (1). Every position other than 0 is
            // treated as activity.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SpannableString str = null;
            SpannableString str2 = null;
            switch (position) {
                case 0:
                    str = new SpannableString(invitesTitle);
                    if (counts.getSpaceInvites() > 0) {
                        // This single-character string is later covered by the unread-dot image.
                        // It is created only when the count is above 0.
                        str2 = new SpannableString(" ");
                    }
                    break;
                default:
                    str = new SpannableString(activityTitle);
                    if (counts.getActivity() > 0) {
                        str2 = new SpannableString(" ");
                    }
                    break;
            }
            // If the font fails to load, the title is still returned in the default typeface.
            try {
                Typeface font = FontLoader.loadTypeface(NotificationsActivity.this, getString(R.string.font_MarkOffcPro));
                CustomTypefaceSpan span = new CustomTypefaceSpan("", font);
                str.setSpan(span, 0, str.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } catch (FontLoader.FontLoadException e) {
                logger.error("Unable to apply typeface span");
            }
            SpannableStringBuilder finalStr = new SpannableStringBuilder();
            finalStr.append(str);
            if (str2 != null) {
                Drawable dot = getResources().getDrawable(R.mipmap.ic_unread_dot);
                // ImageSpan needs bounds set, or the drawable would take no space. Its own
                // intrinsic size is used.
                dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
                str2.setSpan(new ImageSpan(dot, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                // An extra space goes between the title and the dot, so for example "Invites"
                // becomes the title, a space, then the dot.
                finalStr.append(" ").append(str2);
            }
            return finalStr;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            switch (position) {
                case 0:
                    view = invitesPage;
                    break;
                default:
                    view = activityPage;
                    break;
            }
            ((ViewPager) container).addView(view);
            return view;
        }
    }
}
