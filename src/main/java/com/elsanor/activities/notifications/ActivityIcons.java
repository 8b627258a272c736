package com.elsanor.activities.notifications;

import com.elsanor.R;
import com.elsanor.core.data.bean.StorehouseActivity;

/**
 * Collects together all the notification types and maps them to stock
 * images for displaying.
 */
public class ActivityIcons {
	 /**
	  * Returns the icon resource for an activity's type. A null activity, a null type and any type
	  * not listed all get the default icon.
	  */
	 public static int getActivityIcon(StorehouseActivity activity) {
		 int defaultRes = R.mipmap.ic_activity_default;
		 if (activity == null) {
			 return defaultRes;
		 }
		 String type = activity.getType();
		 if (type == null) {
			 return defaultRes;
		 }
		 // Types that share an icon fall through to one return.
		 switch (type) {
			 // new_follower
			 case "new_follower":
			 case "someone_you_know_joined_storehouse":
			 case "new_follower_request":
			 case "follow_request_approved":
				 return R.mipmap.ic_activity_person;
			 // new_story_from_following
			 case "new_story_from_following":
				 return R.mipmap.ic_activity_newstory;
			 // new_comment
			 case "new_comment_on_your_story":
			 case "new_comment_on_a_story_you_commented_on":
				 return R.mipmap.ic_activity_comment;
			 case "recommended_my_story":
			 case "favorited_your_comment":
				 return R.mipmap.ic_activity_like;
			 case "reposted_my_story":
				 return R.mipmap.ic_activity_republish;
			 case "at_mention_in_comment":
			 case "at_mention_in_story":
				 return R.mipmap.ic_activity_mentions;
		 }
		 return defaultRes;
	 }
}
