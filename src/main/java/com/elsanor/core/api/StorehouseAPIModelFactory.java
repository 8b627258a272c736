package com.elsanor.core.api;

import com.elsanor.core.data.bean.StorehouseActivity;
import com.elsanor.core.data.bean.StorehouseAppCounts;
import com.elsanor.core.data.bean.StorehouseAppStatus;
import com.elsanor.core.data.bean.StorehouseChannel;
import com.elsanor.core.data.bean.StorehouseChannelTimeline;
import com.elsanor.core.data.bean.StorehouseChannelTimelineItem;
import com.elsanor.core.data.bean.StorehouseContacts;
import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseDirectUpload;
import com.elsanor.core.data.bean.StorehouseElement;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseMediaRepresentation;
import com.elsanor.core.data.bean.StorehouseModel;
import com.elsanor.core.data.bean.StorehouseModelID;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.core.data.bean.StorehouseSettings;
import com.elsanor.core.data.bean.StorehouseSpace;
import com.elsanor.core.data.bean.StorehouseSpaceInvite;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;
import com.elsanor.core.data.bean.StorehouseSpaceTimelineItem;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.data.bean.StorehouseStoryComment;
import com.elsanor.core.data.bean.StorehouseText;
import com.elsanor.core.data.bean.StorehouseTextModifier;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.core.data.bean.StorehouseVideo;

import java.util.List;

import org.json.JSONObject;

/**
 * A factory for creating StorehouseAPIModel objects.
 */
public interface StorehouseAPIModelFactory
{
    /**
     * Make a session model (auth token and user) from a user JSON object in an api response.
     *
     * @param response the response
     * @return the storehouse session
     */
    public StorehouseSession makeSession(StorehouseAPIResponse response);
    
    /**
     * Make a user model from the json in an api response.
     *
     * @param response the response
     * @return the storehouse user
     */
    public StorehouseUser makeUser(StorehouseAPIResponse response);

    /**
     * Make a story model from the json in an api response.
     *
     * @param response the response
     * @return the storehouse story
     */
    public StorehouseStory makeStory(StorehouseAPIResponse response);

    /**
     * Make a media model from the json in an api response.
     *
     * @param response the response
     * @return the storehouse content
     */
    public StorehouseContent makeMedia(StorehouseAPIResponse response);
    
    /**
     * Make a list of users from the json response.
     *
     * @param response the response
     * @return the list
     */
    public List<StorehouseUser> makeUsers(StorehouseAPIResponse response);

    /**
     * Make a list of comments from the json response.
     *
     * @param response the response
     * @return the list
     */
    public List<StorehouseStoryComment> makeComments(StorehouseAPIResponse response);
    
    /**
     * Make a comment from the json response.
     *
     * @param response the response
     * @return the comment
     */
    public StorehouseStoryComment makeComment(StorehouseAPIResponse response);
    
    /**
     * Make a list of channels from the json response.
     *
     * @param response the response
     * @return the list
     */
    public List<StorehouseChannel> makeChannels(StorehouseAPIResponse response);

    /**
     * Make a channel from the json response.
     *
     * @param response the response
     * @return the channel
     */
    public StorehouseChannel makeChannel(StorehouseAPIResponse response);

    /**
     * Make a list of spaces from the json response.
     *
     * @param response the response
     * @return the list
     */
    public List<StorehouseSpace> makeSpaces(StorehouseAPIResponse response);
    
    /**
     * Make a list of spaces invites from the json response.
     *
     * @param response the response
     * @return the list
     */
    public List<StorehouseSpaceInvite> makeSpaceInvites(StorehouseAPIResponse response);
    
    /**
     * Make a list of stories from the json response.
     *
     * @param response the response
     * @return the list
     */
    public List<StorehouseStory> makeStories(StorehouseAPIResponse response);

    /**
     * Make a channel timeline from the json response.
     *
     * @param response the response
     * @return the channel timeline
     */
    public StorehouseChannelTimeline makeChannelTimeline(StorehouseAPIResponse response);

    /**
     * Make a space timeline from the json response.
     *
     * @param response the response
     * @return the space timeline
     */
    public StorehouseSpaceTimeline makeSpaceTimeline(StorehouseAPIResponse response);

    /**
     * Make activities.
     * 
     * @param response
     *            - the api response
     * @return the activities
     */
    public List<StorehouseActivity> makeActivities(StorehouseAPIResponse response);

    /**
     * Make the app status model.
     * 
     * @param response
     *            - the api response
     * @return the app status
     */
    public StorehouseAppStatus makeAppStatus(StorehouseAPIResponse response);
    
    /**
     * Make the app counts model.
     * 
     * @param response
     *            - the api response
     * @return the app counts
     */
    public StorehouseAppCounts makeAppCounts(StorehouseAPIResponse response);
    
    /**
     * This is the model json factory.
     *
     * @param iref the iref
     * @param apiVersion the api version
     * @return the media
     */
    public StorehouseContent makeContent(JSONObject iref, String apiVersion);

    /**
     * This is the model json factory.
     *
     * @param iref the iref
     * @param apiVersion the api version
     * @return the media
     */
    public StorehouseImage makeImage(JSONObject iref, String apiVersion);

    /**
     * This makes a video from json that was extracted from a response.
     *
     * @param iref the iref
     * @param apiVersion the api version
     * @return the video
     */
    public StorehouseVideo makeVideo(JSONObject iref, String apiVersion);

    /**
     * This makes a text modifier from json that was extracted from a response.
     *
     * @param jsonModifier the json modifier
     * @param apiVersion the api version
     * @return the text modifier
     */
    public StorehouseTextModifier makeTextModifier(JSONObject jsonModifier, String apiVersion);

    /**
     * This makes a media representation from json that was extracted from a response.
     *
     * @param iref the iref
     * @param apiVersion the api version
     * @return the media representation
     */
    public StorehouseMediaRepresentation makeMediaRepresentation(JSONObject iref, String apiVersion);

    /**
     * This makes a media element from json that was extracted from a response.
     *
     * @param element the element
     * @param apiVersion the api version
     * @return the element
     */
    public StorehouseElement makeElement(JSONObject element, String apiVersion);

    /**
     * This makes a direct upload from json that was extracted from a response.
     *
     * @param iref the iref
     * @param apiVersion the api version
     * @return the direct upload
     */
    public StorehouseDirectUpload makeDirectUpload(JSONObject iref, String apiVersion);

    /**
     * This makes a text from json that was extracted from a response.
     *
     * @param iref the iref
     * @param apiVersion the api version
     * @return the text
     */
    public StorehouseText makeText(JSONObject iref, String apiVersion);

    /**
     * This makes a spaces timeline item from json that was extracted from a response.
     *
     * @param item the item
     * @param apiVersion the api version
     * @return the space timeline item
     */
    public StorehouseSpaceTimelineItem makeSpaceTimelineItem(JSONObject item, String apiVersion);

    /**
     * This makes a channel timeline item from json that was extracted from a response.
     *
     * @param item the item
     * @param apiVersion the api version
     * @return the channel timeline item
     */
    public StorehouseChannelTimelineItem makeChannelTimelineItem(JSONObject item, String apiVersion);

    /**
     * This memorizes a model.
     *
     * @param <T> the generic type
     * @param model the model
     * @return the t
     */
    public <T extends StorehouseModel> T memorize(T model);

    /**
     * This recalls a model from a model ID.
     *
     * @param <T> the generic type
     * @param modelID the model id
     * @return the t
     */
    public <T extends StorehouseModel> T recall(StorehouseModelID modelID);

    /**
     * Make the settings from the json response.
     *
     * @param response the response
     * @return the settings
     */
    public StorehouseSettings makeSettings(StorehouseAPIResponse response);

    /**
     * Make the contacts from the json response.
     *
     * @param response the response
     * @return the contacts
     */
    public StorehouseContacts makeContacts(StorehouseAPIResponse response);
}
