package com.elsanor.activities.story.comments;

import com.elsanor.activities.Exitable;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;
import com.elsanor.core.data.bean.StorehouseStoryComment;

/** View for the story comments screen. */
public interface StoryCommentsView extends Exitable
{
	/** Called when a comment is posted. */
	public void onCommentPosted(StorehouseStoryComment createComment);

	/** Called when the space timeline for the story changes. */
	public void onSpaceTimelineChanged(StorehouseSpaceTimeline timeline, boolean isLastPage);

	/** Called when the user clicks on a mention in a comment. */
	public void onMentionClicked(String username);

	/** Called when the user taps on another user's username. */
	public void onUserClicked(String username);
	
	/** Called when the user deletes a comment. */
	public void onCommentDeleted(StorehouseStoryComment comment);
}
