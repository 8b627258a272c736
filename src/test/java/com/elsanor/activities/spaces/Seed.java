package com.elsanor.activities.spaces;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elsanor.AppHost;
import com.elsanor.StorehouseApplication;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.template.SpaceTemplate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** Seeds the backend replacement through the app's own API, as the user signed in last. */
public final class Seed {

    private Seed() {
    }

    /** The app's API, once the application is ready. */
    public static StoreHouseAPI api() {
        StorehouseApplication app = (StorehouseApplication) RuntimeEnvironment.getApplication();
        AppHost.waitFor(app::isReady, 10000);
        return StorehouseApplication.getServiceLocator().getApi();
    }

    /** Signs up a new user (one name per backend), who becomes the signed-in one; returns the id. */
    public static String signUp(String name) throws APIException {
        logOut();
        return api().signUp(name, "secret123", name.toLowerCase() + "@example.com", "device-1").getUser().getID();
    }

    public static void logIn(String name) throws APIException {
        logOut();
        api().login(name.toLowerCase() + "@example.com", "secret123", "device-1");
    }

    private static void logOut() throws APIException {
        api();
        if (StorehouseApplication.getServiceLocator().getSessionRetriever().getSessionFromPersistance() != null) {
            api().logout(null);
        }
    }

    public static StorehouseSpace space(String title) throws APIException {
        SpaceTemplate template = new SpaceTemplate();
        template.setTitle(title);
        return api().createSpace(template.toMap());
    }

    /** A one-text story by the signed-in user, posted to the given spaces, or with none to the profile. */
    public static void story(String title, String... spaceIds) throws APIException {
        Map<String, Object> text = new HashMap<>();
        text.put("plain_text", title);
        text.put("text_style", "body");
        text.put("alignment", "left");
        Map<String, Object> content = new HashMap<>();
        content.put("type", "text");
        content.put("text", text);
        Map<String, Object> grid = new HashMap<>();
        grid.put("width", 1);
        grid.put("height", 1);
        Map<String, Object> element = new HashMap<>();
        element.put("content", content);
        element.put("grid_size", grid);
        element.put("layout_type", "text");
        Map<String, Object> story = new HashMap<>();
        story.put("title", title);
        story.put("elements", List.of(element));
        if (spaceIds.length == 0) {
            api().createStory(story);
        } else {
            api().createStory(story, new HashSet<>(Arrays.asList(spaceIds)));
        }
    }

    /** Lays the list out at a phone's size and returns the row at the adapter position. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
