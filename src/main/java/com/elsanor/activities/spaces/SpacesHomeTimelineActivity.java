/*
 * A home timeline screen on top of SpaceTimelineActivity. It supplies a SimpleTimelineAdapter
 * whose click handler opens the photo picker, and a span lookup that gives every item one span. It
 * also adds a menu whose entries open the user profile and the spaces list, and uses the logo as
 * the screen icon. Any other menu item is passed to the superclass.
 */
package com.elsanor.activities.spaces;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elsanor.R;
import com.elsanor.activities.profile.ProfileActivity;
import com.elsanor.activities.spaces.adapters.SimpleTimelineAdapter;
import com.elsanor.activities.spaces.adapters.TimelineAdapter;

public class SpacesHomeTimelineActivity extends SpaceTimelineActivity {

    private MenuItem profileMenuItem = null;
    private MenuItem spacesMenuItem = null;
    private MenuItem addPeopleMenuItem = null;
    private MenuItem settingsMenuItem = null;

    @Override
    protected TimelineAdapter createAdapter() {
        // The click listener handed to the adapter opens the photo picker inherited from
        // SpaceTimelineActivity.
        return new SimpleTimelineAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPhotoPicker();
            }
        });
    }

    @Override
    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final TimelineAdapter timelineAdapter) {
        // Unlike the single-space timeline, each item here takes exactly one grid span, with no
        // header-wide rows.
        return new GridLayoutManager.DefaultSpanSizeLookup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The home menu's items are added to the menu before the superclass is given it.
        getMenuInflater().inflate(R.menu.menu_spaces_home, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each of the two handled items sets this to true; any other item takes its value from the
        // superclass.
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.menu_spacesStories_userProfile: {

                final Intent profileIntent = new Intent(SpacesHomeTimelineActivity.this, ProfileActivity.class);
                startActivity(profileIntent);

                handled = true;
                break;
            }
            case R.id.menu_spacesStories_spaces: {

                final Intent spacesListIntent = new Intent(SpacesHomeTimelineActivity.this, SpacesListActivity.class);
                startActivity(spacesListIntent);

                handled = true;
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Drawable getScreenIcon() {
        // The logo drawable is used as the screen icon in place of a text title.
        return getResources().getDrawable(R.mipmap.ic_shlogo_text);
    }


}
