/*
 * Shows a list of story comments in a RecyclerView, inflating one row layout per holder and
 * filling it from the comment at each position. The adapter passes its executor, image request
 * group and three optional callbacks into every holder it creates, so a null callback turns off
 * the matching mention, favorite or delete action for every row. Each holder binds the author's
 * name and avatar, the comment text with its modifiers, the favorite state and a relative date.
 * Avatars load asynchronously, and a result is dropped if the holder has been rebound since the
 * load started. A touch listener on the row container lets the user drag it left, then settles it
 * either open, exposing the delete button, or back closed.
 */
package com.elsanor.activities.story.comments;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.data.bean.StorehouseStoryComment;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.recycler.BindableViewHolder;
import com.elsanor.threading.MainLooperScheduler;
import com.elsanor.utils.DateFormatter;
import com.elsanor.utils.DateFormatter.DateFormatHolder;
import com.elsanor.utils.TextModifierUtils;
import com.elsanor.view.ImageUtils;

import java.util.List;
import java.util.concurrent.Executor;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the comment list by reference and reads it on every getItemCount and bind, so the
 * RecyclerView only sees a changed list once it is notified.
 */
public class CommentsAdapter extends RecyclerView.Adapter
{
	/**
	 * One holder is reused for many comments: each bind overwrites the name, avatar, text,
	 * favorite state, date and reply listener from the new comment, so nothing from the previous
	 * comment carries over.
	 */
	private static class CommentViewHolder extends BindableViewHolder 
	{		
		private static final Logger logger = LoggerFactory.getLogger(CommentViewHolder.class);
		/**
		 * Shared by all holders and handed to DateFormatter.getRelativeTime with the pattern "MMM
		 * d, yyyy".
		 */
		private static final DateFormatHolder dateFormatter = new DateFormatHolder("MMM d, yyyy");
		
		/**
		 * The comment from the most recent bindComment call.
		 */
		private StorehouseStoryComment comment = null;
		
		/**
		 * These initial instances are replaced by the constructor, so the adapter's executor and
		 * request group are the ones actually used.
		 */
		private Executor executor = new MainLooperScheduler();
		private ExecutorProvider imageRequestGroup = new ImageLoadExecutor();
		/**
		 * A null callback leaves the reply area without a click listener, so tapping it does
		 * nothing.
		 */
		private Callback<Void,String> mentionCallback = null;
		private Callback<Void,StorehouseStoryComment> favoriteCallback = null;
		/**
		 * A null callback leaves the delete button without a listener, so the swipe can still
		 * reveal it but tapping it does nothing.
		 */
		private Callback<Void,StorehouseStoryComment> deleteCallback = null;
		
		private View commentContainer = null;
		private ImageView avatar = null;
		private TextView fullName = null;
		private TextView commentText = null;
		private View replyToContainer = null;
		private ImageView favoriteIcon = null;
		private TextView favoriteCount = null;
		private TextView commentDate = null;
		private View reportDeleteContainer = null;
		private View deleteButton = null;
		
		private CommentSwipeListener swipeListener;
		
		/**
		 * Creates a new view holder based on the given view. This instance can be re-used to display several different comments
		 * using its bindComment() method.
		 * @param commentView
		 */
		public CommentViewHolder(View commentView, Executor executor, ExecutorProvider imageRequestGroup, Callback<Void,String> mentionCallback,
				Callback<Void,StorehouseStoryComment> favoriteCallback, Callback<Void,StorehouseStoryComment> deleteCallback)
		{
			super(commentView);
			this.executor = executor;
			this.imageRequestGroup = imageRequestGroup;
			this.mentionCallback = mentionCallback;
			this.favoriteCallback = favoriteCallback;
			this.deleteCallback = deleteCallback;
			
			//Instantiate the sub-views for this ViewHolder
			this.commentContainer = commentView.findViewById(R.id.viewholder_viewComments_commentContainer);
			this.avatar = (ImageView)commentView.findViewById(R.id.viewholder_viewComments_avatar);
			this.fullName = (TextView)commentView.findViewById(R.id.viewholder_viewComments_fullname);
			this.commentText = (TextView)commentView.findViewById(R.id.viewholder_viewComments_comment);
			// LinkMovementMethod lets clickable spans in the text built by TextModifierUtils react
			// to taps.
			this.commentText.setMovementMethod( new LinkMovementMethod() );
			this.replyToContainer = commentView.findViewById(R.id.viewholder_viewComments_replyTo);
			this.favoriteIcon = (ImageView)commentView.findViewById(R.id.viewholder_viewComments_favoriteIcon);
			this.favoriteCount = (TextView)commentView.findViewById(R.id.viewholder_viewComments_favorite);
			this.commentDate = (TextView)commentView.findViewById(R.id.viewholder_viewComments_commentDate);
			this.reportDeleteContainer = commentView.findViewById(R.id.viewholder_viewComments_reportDeleteContainer);
			this.deleteButton = commentView.findViewById(R.id.viewholder_viewComments_deleteButton);
			
			// The swipe listener is attached once per holder, not once per bind, so its drag and
			// animation flags persist across rebinding.
			setupSwipeListener();
		}
		
		@Override
		public void bind(Object model)
		{
			// The model must be a StorehouseStoryComment; any other type throws ClassCastException
			// here.
			bindComment((StorehouseStoryComment)model);
		}
		
		/** Update this view holder based on the given comment */
		public void bindComment(final StorehouseStoryComment comment)
		{
			this.comment = comment;
			
			// The avatar will be made visible again when the async content is loaded
			this.avatar.setVisibility(View.INVISIBLE);
			
			// Clearing the old reply listener and the avatar tag means a pending avatar load from
			// an earlier bind no longer matches the tag and is discarded.
			this.replyToContainer.setOnClickListener(null);
			this.avatar.setTag(null);
			final StorehouseUser user = comment.getUser();
			if (user != null) 
			{
				this.fullName.setText(user.getFullName());
				
				StorehouseImage avatarImage = user.getAvatarImage();
				if (avatarImage != null)
				{
					loadAvatar(avatarImage.getUrl());
				}
				else
				{
					this.showDefaultAvatar();
				}
				
				final String username = user.getUsername();
				// The username is offered only when it is non-empty and a mention callback exists;
				// a tap prepends "@", so the username "reader" is passed on as "@reader".
				if (username != null && !TextUtils.isEmpty(username) && this.mentionCallback != null) 
				{
					this.replyToContainer.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View view) 
						{
							CommentViewHolder.this.mentionCallback.call("@" + username);
						}
					});
				}
			}
			else
			{
				fullName.setText("");
				this.showDefaultAvatar();
			}
			
			// The displayed text is the raw content with the comment's modifiers applied by
			// TextModifierUtils.
			this.commentText.setText(TextModifierUtils.buildTextWithModifiers(comment.getContent(), comment.getModifiers()));
			
			Resources resources = itemView.getResources();
			
			// The count is always written, but it is made visible only when the current user has
			// favorited the comment; INVISIBLE keeps its space in the layout.
			this.favoriteCount.setText( Integer.toString(comment.getFavoritesCount()) );
			if (comment.isFavoritedByCurrentUser())
			{
				this.favoriteIcon.setImageResource(R.mipmap.ic_liked);
				this.favoriteCount.setTextColor(resources.getColor(R.color.button_blue));
				this.favoriteCount.setVisibility(View.VISIBLE);
			}
			else
			{
				this.favoriteIcon.setImageResource(R.mipmap.ic_activity_like);
				this.favoriteCount.setTextColor(Color.parseColor("#cccccc"));
				this.favoriteCount.setVisibility(View.INVISIBLE);
			}
			
			//Only allow favoriting if a callback has been provided
			if (this.favoriteCallback != null)
			{
				// The count and the icon both fire the callback with the comment captured at this
				// bind. The holder does not change the icon or count itself, so the row only
				// reflects a new favorite state after it is bound again.
				this.favoriteCount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { CommentViewHolder.this.favoriteCallback.call(comment); }
				});
				this.favoriteIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { CommentViewHolder.this.favoriteCallback.call(comment); }
				});
			}
			
			// The context is needed by DateFormatter to build relative time text; the holder's
			// shared pattern is passed along with it.
			String dateText = DateFormatter.getRelativeTime(itemView.getContext(), comment.getCreatedAt(), CommentViewHolder.dateFormatter);
			this.commentDate.setText(dateText);
			
			//Only allow deletion if a callback has been provided
			if (this.deleteCallback != null) 
			{
				// A tap opens a confirmation dialog. The cancel button has no listener and only
				// dismisses the dialog; only the positive button passes the comment captured at
				// this bind to the delete callback.
				this.deleteButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						new AlertDialog.Builder(v.getContext()).setMessage(R.string.comments_deleteConfirmation_message)
							.setNegativeButton(R.string.comments_deleteConfirmation_cancel, null)
							.setPositiveButton(R.string.comments_deleteConfirmation_delete, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									//Fire the delete callback
									CommentViewHolder.this.deleteCallback.call(comment);
								}
							}).show();
					}
				});
			}
		}
		
		@Override
		public void onViewRecycled()
		{
			// A drag or a settle animation can leave the container shifted left, and resetting it
			// to zero keeps a reused row from appearing half open.
			super.onViewRecycled();
			
			//Reset the horizontal translation (which might have been affected by animations on this view)
			this.commentContainer.setTranslationX(0);
		}
		
		@Override
		public void onViewAttached()
		{
			//Reset the horizontal translation (which might have been affected by animations on this view)
			this.commentContainer.setTranslationX(0);
			
			// The translation is cleared before the base class runs its own attach handling.
			super.onViewAttached();
		}
		
		/** Update the avatar image displayed in this view holder. */
		private void loadAvatar(String avatarUrl)
		{
			// A null, empty or whitespace-only URL falls back to the default avatar without
			// starting a load.
			if (avatarUrl == null || TextUtils.isEmpty(avatarUrl.trim()))
			{
				showDefaultAvatar();
			}
			else
			{
				try
				{
					// Adding the current time to the URL gives each load its own tag, even when
					// the same URL is bound twice. The callback compares tags with != by
					// reference, which matches only this exact String instance.
					final String tag = System.currentTimeMillis() + avatarUrl;
					this.avatar.setTag(tag);
					
					//Get resource sizes
					final Resources resources = itemView.getResources();
					// The sizes and color are read here, before the load starts, so the callback
					// can use them as final locals.
					final int avatarDiameter = resources.getDimensionPixelSize(R.dimen.story_comment_userAvatar_diameter);
					final int avatarInset = resources.getDimensionPixelSize(R.dimen.story_comment_userAvatar_inset);
					final int outlineColor = resources.getColor(R.color.avatar_outline);
					
					// The loader receives the holder's executor and request group, plus a sized
					// avatar request built from the URL. That request is created before the call
					// and can throw the ConversionException caught below.
					AsyncImageLoader.load(this.executor, StorehouseApplication.getServiceLocator().getImageLoader(), this.imageRequestGroup, new Callback<Void, ResourceResult<Bitmap>>() 
					{
						@Override
						public Void call(ResourceResult<Bitmap> result)
						{
							//Convert avatar image to a rounded image view
							Bitmap avatar = null;
							// If the holder was rebound or the tag was cleared since this load
							// began, the result belongs to another comment and is ignored.
							if (CommentViewHolder.this.avatar.getTag() != tag)
							{
								return null;
							}
							// cropToSquare takes the loaded bitmap and crops it to a square; a
							// null result shows the default avatar instead.
							avatar = ImageUtils.cropToSquare(result.getValue());
							
							if (avatar == null)
							{
								showDefaultAvatar();
							}
							else
							{
								//Create a layered drawable behind the avatar containing an outline drawable
								
								Drawable[] layers = new Drawable[2];
								
								//Create the drawable for the outline
								GradientDrawable outline = new GradientDrawable();
								outline.setShape(GradientDrawable.RECTANGLE);
								// A very large corner radius rounds the rectangle into a pill
								// shape, which is a circle when the view is square.
								outline.setCornerRadius(9999);
								outline.setColor(outlineColor);
								layers[0] = outline;
								
								//Create the rounded drawable for the avatar image
								RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(resources, avatar);
								// The corner radius is set to the full diameter so the bitmap is
								// drawn round rather than with small rounded corners.
								roundedImage.setCornerRadius(avatarDiameter);
								layers[1] = roundedImage;
								
								LayerDrawable layeredDrawable = new LayerDrawable(layers);
								// Insetting layer 1, the image, by avatarInset pixels on every
								// side lets the outline layer show as a ring of that width. For
								// example, a 40 px view with a 2 px inset draws a 36 px image.
								layeredDrawable.setLayerInset(1, avatarInset, avatarInset, avatarInset, avatarInset);
								
								// The avatar is made visible only after the drawable is set, so a
								// stale image never flashes while a load is pending.
								CommentViewHolder.this.avatar.setImageDrawable(layeredDrawable);
									
								CommentViewHolder.this.avatar.setVisibility(View.VISIBLE);
							}
							return null;
						}
					}, SizedImageRequest.createAvatar(itemView.getContext(), avatarUrl));
				}
				catch (ConversionException error)
				{
					// If the avatar request cannot be built, the default avatar is shown and the
					// error is logged.
					showDefaultAvatar();
					logger.error("Unable to load avatar image", error);
				}
			}
		}
		
		/** Show the default avatar when there is no avatar. */
		private void showDefaultAvatar()
		{
			// Also makes the view visible, since bindComment hides the avatar at the start of
			// every bind.
			avatar.setImageResource(R.drawable.outlined_default_profile_avatar);
			avatar.setVisibility(View.VISIBLE);
		}
		
		/** Set up the swipe listener for this comment list view holder, and assigns it as an OnTouchListener to the
		 * main comment view container. */
		private void setupSwipeListener()
		{
			// Built with the item view's context so the listener can read the display metrics and
			// view configuration.
			swipeListener = new CommentSwipeListener(itemView.getContext());
			this.commentContainer.setOnTouchListener(swipeListener);
		}
		
		/** A swipe listener for comments that reveals the delete button when the comment is swiped to the left. */
		private class CommentSwipeListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener 
		{
			/**
			 * The screen width in pixels sets both the settle threshold (one eighth) and the
			 * revealed offset (one quarter).
			 */
			private final int screenWidth;
			private final ViewConfiguration viewConfiguration;
			private final GestureDetectorCompat gestureDetector;
			
			/**
			 * isDragging becomes true once horizontal motion passes the touch slop. isAnimating is
			 * true while a settle animation runs, and touches are ignored during that time.
			 */
			private boolean isDragging = false;
			private boolean isAnimating = false;
			
			/**
			 * Raw screen coordinates are used so the container's own translation does not distort
			 * the deltas measured from the down event.
			 */
			float downX = 0, downY = 0;
			
			/** Create a new swipe listener, using the given context to access the view configuration settings. */
			public CommentSwipeListener(Context context)
			{
				//Get the screen width
				DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
				this.screenWidth = displayMetrics.widthPixels;
				
				//Load and save the view configuration
				this.viewConfiguration = ViewConfiguration.get(context);
				this.gestureDetector = new GestureDetectorCompat(context, this);
			}
			
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				//Ignore touches during animations
				if (this.isAnimating)
				{
					// Returning false leaves the event to the view's other handlers while the
					// container is still animating.
					return false;
				}
				
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						// Every new gesture re-records its start point; deltas on later move
						// events are measured from here.
						this.downX = event.getRawX();
						this.downY = event.getRawY();
						
						break;
					}
					case MotionEvent.ACTION_MOVE:
					{
						float currentX = event.getRawX();
						float deltaX = currentX - this.downX;
						
						float currentY = event.getRawY();
						float deltaY = currentY - this.downY;
						
						//Start swiping if this has not been started yet and the horizontal motion exceeds the touch slop
						if (!this.isDragging && Math.abs(deltaX) > this.viewConfiguration.getScaledTouchSlop())
						{
							// Only horizontal movement beyond the system touch slop starts a drag,
							// so a mostly vertical scroll does not shift the row.
							this.isDragging = true;
						}
						
						// Once dragging, the parent is told not to intercept, which stops the
						// RecyclerView from taking the gesture over as a scroll.
						if (this.isDragging)
						{
							//Don't allow horizontal movements over the scroll view from this point on
							view.getParent().requestDisallowInterceptTouchEvent(true);
							this.isDragging = true;
							
							//Don't move the container to the right of its original horizontal position
							if (deltaX > 0)
							{
								// Rightward motion is clamped to zero. There is no leftward limit,
								// so the row follows the finger as far left as it goes until
								// release.
								deltaX = 0;
							}
							
							//Advance left/right translation
							CommentViewHolder.this.commentContainer.setTranslationX(deltaX);
							
							//Cancel event processing
							return true;
						}
						
						break;
					}
					// Release gives intercept control back to the parent, then settles the row
					// only if a drag actually started.
					case MotionEvent.ACTION_UP:
					{
						//Stop swipe
						view.getParent().requestDisallowInterceptTouchEvent(false);
						
						if (this.isDragging)
						{	
							settleSwipe();
							
							//Mark no longer dragging
							this.isDragging = false;
						} 
						break;
					}
				}
				return false;
			}
			
			private void settleSwipe()
			{
				// The row opens when dragged at least one eighth of the screen left. On a 1080 px
				// screen, -1080 / 8 is -135: a release at -150 reveals the button, while one at
				// -100 closes it. The integer division truncates toward zero.
				if (CommentViewHolder.this.commentContainer.getTranslationX() <= -this.screenWidth / 8)
				{
					//Reveal the delete button
					animateToRevealed();
				}
				else
				{
					//Close the container back to the default position
					animateToClosed();
				}
			}
			
			/** Slide the comment container until it reveals the delete button. 
			 */
			private void animateToRevealed()
			{
				ViewPropertyAnimator slideAnimation = CommentViewHolder.this.commentContainer.animate();
				// Any running animation on the container is cancelled first; its cancel handler
				// snaps the container to that animation's target before the new slide starts.
				slideAnimation.cancel();
				
				// The open position is a quarter of the screen left, for example -270 px on a 1080
				// px screen.
				slideAnimation.translationX(-this.screenWidth / 4);
				// isAnimating brackets the animation so that onTouch ignores input until it ends.
				slideAnimation.setListener(new Animator.AnimatorListener() 
				{
					@Override
					public void onAnimationStart(Animator animator) 
					{
						CommentSwipeListener.this.isAnimating = true;
					}
					
					@Override
					public void onAnimationRepeat(Animator animator) {}
					
					@Override
					public void onAnimationEnd(Animator animator) 
					{
						CommentSwipeListener.this.isAnimating = false;
					}
					
					@Override
					public void onAnimationCancel(Animator animator)
					{
						// When cancelled, the container jumps straight to the revealed offset
						// instead of stopping partway.
						CommentViewHolder.this.commentContainer.setTranslationX(-CommentSwipeListener.this.screenWidth / 4);
					}
				});
				slideAnimation.start();
			}
			
			/** Animate the comment container back to the closed position. 
			 */
			private void animateToClosed()
			{
				ViewPropertyAnimator slideAnimation = CommentViewHolder.this.commentContainer.animate();
				slideAnimation.cancel();
				
				// Slides the container back to its resting position with the same animating-flag
				// handling as the reveal.
				slideAnimation.translationX(0);
				slideAnimation.setListener(new Animator.AnimatorListener() 
				{
					@Override
					public void onAnimationStart(Animator animator) 
					{
						CommentSwipeListener.this.isAnimating = true;
					}
					
					@Override
					public void onAnimationRepeat(Animator animator) {}
					
					@Override
					public void onAnimationEnd(Animator animator) 
					{
						CommentSwipeListener.this.isAnimating = false;
					}
					
					@Override
					public void onAnimationCancel(Animator animator) 
					{
						// When cancelled, the container jumps straight to zero so it is never left
						// partly open.
						CommentViewHolder.this.commentContainer.setTranslationX(0);
					}
				});
				slideAnimation.start();
			}
		}
	}	
	
	private Executor executor = new MainLooperScheduler();
	private ExecutorProvider imageRequestGroup = new ImageLoadExecutor();
	private Callback<Void,String> mentionCallback = null;
	private Callback<Void,StorehouseStoryComment> favoriteCallback = null;
	private Callback<Void,StorehouseStoryComment> deleteCallback = null;
	/**
	 * Null until setComments is called; getItemCount reports zero in that case, so no bind reads
	 * it.
	 */
	private List<StorehouseStoryComment> comments = null;
	
	public CommentsAdapter(Callback<Void,String> mentionCallback, Callback<Void,StorehouseStoryComment> favoriteCallback, Callback<Void,StorehouseStoryComment> deleteCallback)
	{
		this.mentionCallback = mentionCallback;
		this.favoriteCallback = favoriteCallback;
		this.deleteCallback = deleteCallback;
	}
	
	public CommentsAdapter()
	{
		
	}

	/** Updates the list of comments to display to the new set of comments provided.  The adapter is not automatically updated
	 * to reflect these changes. */
	public void setComments(List<StorehouseStoryComment> comments)
	{
		this.comments = comments;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	RecyclerView.Adapter callbacks
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public int getItemCount()
	{
		// A null list counts as empty, so the RecyclerView asks for no rows before comments are
		// set.
		return this.comments == null ? 0 : this.comments.size();
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createCommentHolder(parent, viewType);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindCommentHolder((BindableViewHolder)holder, position);
	}
	
	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
	{
		attachCommentHolder((BindableViewHolder)holder);
	}
	
	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
	{
		detachCommentHolder((BindableViewHolder)holder);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Comment view holder handling
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public BindableViewHolder createCommentHolder(ViewGroup parent, int typeId)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.viewholder_view_comments_item, parent, false);
		// Every holder receives the adapter's shared executor, request group and callbacks, so all
		// rows act the same way.
		return new CommentViewHolder(view, this.executor, this.imageRequestGroup, this.mentionCallback, this.favoriteCallback, this.deleteCallback);
	}
	
	public void bindCommentHolder(BindableViewHolder holder, int modelPosition)
	{
		// Holders of any other type are left unbound; the position indexes directly into the
		// current comment list.
		if (holder instanceof CommentViewHolder)
		{
			((CommentViewHolder)holder).bindComment(this.comments.get(modelPosition));
		}
	}
	
	public void attachCommentHolder(BindableViewHolder holder)
	{
		// Runs the base attach handling first, then calls the holder's onViewRecycled, which
		// resets the container's translation to zero.
		super.onViewAttachedToWindow(holder);
		holder.onViewRecycled();
	}
	
	public void detachCommentHolder(BindableViewHolder holder)
	{
		// Calls the holder's onViewAttached, which also resets the translation, before the base
		// detach handling runs.
		holder.onViewAttached();
		super.onViewDetachedFromWindow(holder);
	}
	
}
