/*
 * A timeline for one space on top of SpaceTimelineActivity. It supplies a TimelineHeaderAdapter
 * whose click handler opens the photo picker, a TimelineSpanSizeLookup built from that adapter,
 * and a menu for inviting people and opening the space's settings. The space and viewListener
 * fields come from the superclass. Settings is opened for result with request code 8834. When it
 * returns result code 7998 with a space under "result-data-space", the header is redrawn with that
 * space.
 */
package com.elsanor.activities.spaces;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elsanor.R;
import com.elsanor.activities.invitetospace.InviteToSpaceActivity;
import com.elsanor.activities.spaces.adapters.TimelineAdapter;
import com.elsanor.activities.spaces.adapters.TimelineHeaderAdapter;
import com.elsanor.activities.spaces.settings.SpaceSettingsActivity;
import com.elsanor.core.data.bean.StorehouseSpace;

public class SpacesTimelineActivity extends SpaceTimelineActivity {

    @Override
    protected TimelineAdapter createAdapter() {
        return new TimelineHeaderAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPhotoPicker();
            }
        });
    }

    @Override
    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final TimelineAdapter timelineAdapter) {

        // Span sizes come from the adapter itself, so rows such as a header can span differently
        // from ordinary items.
        return new TimelineAdapter.TimelineSpanSizeLookup(timelineAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_spaces_timeline, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Before the space is known, the add-people item keeps the visibility set by the menu
        // resource.
        if(space != null) {
            // The invite entry shows only when the current user is allowed to invite to this
            // space.
            menu.findItem(R.id.menu_spacesStories_addPeople).setVisible(space.isCurrentUserCanInvite());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // This starts as true, so both of this class's own items report handled without setting
        // it; the default branch overwrites it.
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.menu_spacesStories_addPeople: {

                final Intent intent = new Intent(this, InviteToSpaceActivity.class);
                // The invite screen receives only the space's ID, under "intent-extra_spaceId".
                intent.putExtra("intent-extra_spaceId", space.getID());
                startActivity(intent);
                break;
            }
            case R.id.menu_spacesStories_spaceSettings:{
                final Intent spaceSettingsIntent = new Intent(SpacesTimelineActivity.this, SpaceSettingsActivity.class);
                // The settings screen receives the whole space object, under
                // "intent-extra-spaceData".
                spaceSettingsIntent.putExtra("intent-extra-spaceData", space);

                startActivityForResult(spaceSettingsIntent, 8834);

                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 8834:
                // Only result code 7998 counts as a change; cancelling or any other code leaves
                // the header as it was.
                if (resultCode == 7998) {

                    StorehouseSpace changedSpace = null;

                    // If data is null, or it carries no "result-data-space" extra, changedSpace
                    // stays null and nothing is redrawn.
                    if (data != null) {
                        changedSpace = (StorehouseSpace) data.getSerializableExtra("result-data-space");
                    }
                    if (changedSpace != null) {
                        // Only the header is redrawn with the changed space; the timeline items
                        // are not reloaded here.
                        viewListener.showSpaceHeader(changedSpace);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected String getScreenTitle() {

        return getString(R.string.screenTitle_empty);
    }

}
