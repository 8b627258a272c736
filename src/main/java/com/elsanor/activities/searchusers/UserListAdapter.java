/*
 * Turns a list of users into rows showing full name, @username, a circle-cropped avatar and a
 * follow button. The list changes only through setUsers, which copies it and notifies the list
 * view; until then the adapter reports no rows. Rows are recycled through a ViewHolder kept in
 * each row's tag. Each bind resets the row and starts an avatar load whose result is applied only
 * if the row still belongs to that bind. Follow clicks go to the callback given at construction.
 */
package com.elsanor.activities.searchusers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.di.SizedImageRequest;
import com.elsanor.core.data.bean.StorehouseUser;
import com.elsanor.view.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.data.resource.result.ResourceResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserListAdapter extends BaseAdapter {
	private static final Logger logger = LoggerFactory.getLogger(UserListAdapter.class);
	/**
	 * Null until setUsers receives a list; getCount treats null as empty, but getUser expects a
	 * list and a valid index.
	 */
	private List<StorehouseUser> users;
	/**
	 * Queue shared by every avatar load this adapter starts.
	 */
	private final ImageLoadExecutor requestQueue = new ImageLoadExecutor();
	private final Activity context;
	/**
	 * Called with the row's user when that row's follow button is pressed.
	 */
	private final Callback<Void, StorehouseUser> userClickCallback;

	public Object getItem(int i) {
		return getUser(i);
	}

	public UserListAdapter(Activity context, Callback<Void, StorehouseUser> userClickCallback) {
		this.context = context;
		this.userClickCallback = userClickCallback;
	}

	@Override
	public int getCount() {
		return users == null ? 0 : users.size();
	}

	public StorehouseUser getUser(int i) {
		return users.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the ID, so IDs are not stable across setUsers calls.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// With no row to recycle, a new one is inflated and its child views are cached in a
		// ViewHolder stored as the row's tag.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.added_me_row, viewGroup, false);
			viewHolder = new ViewHolder();
			viewHolder.fullName = ((TextView) view.findViewById(R.id.full_name));
			viewHolder.username = ((TextView) view.findViewById(R.id.username));
			viewHolder.avatarView = ((ImageView) view.findViewById(R.id.user_image));
			viewHolder.followButton = (ImageButton)view.findViewById(R.id.add);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Clearing first means a recycled row never shows the previous user's name or avatar while
		// the new avatar loads.
		viewHolder.reset();
		final StorehouseUser user = users.get(i);
		viewHolder.fullName.setText(user.getFullName());
		viewHolder.username.setText("@" + user.getUsername());
		if (user.isFollowedByCurrentUser()) {
			viewHolder.followButton.setImageResource(R.drawable.added_user_button_selector);
		} else {
			viewHolder.followButton.setImageResource(R.drawable.add_user_button_selector);
		}
		viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				userClickCallback.call(user);
				((ImageButton)view).setImageResource(R.drawable.added_user_button_selector);
			}
		});
		// A focusable button inside a row keeps the ListView from getting item clicks, so the
		// button is made unfocusable.
		viewHolder.followButton.setFocusable(false);

		// Marks which bind owns the avatar view. Rebinding a recycled row replaces the tag, so
		// callbacks from older loads see a different object and do nothing.
		final String tag = System.currentTimeMillis() + user.toString();
		viewHolder.avatarView.setTag(tag);
		// No avatar image, or one without a URL, shows the default avatar without starting a load.
		if (user.getAvatarImage() == null || user.getAvatarImage().getUrl() == null) {
			viewHolder.showDefaultAvatar();
		} else {
			try {
				final ViewHolder capturedHolder = viewHolder;
				// The request is sized to the avatar view's current width and height.
				llc.ufwa.image.AsyncImageLoader.load(new ActivityScope(context),
						StorehouseApplication.getServiceLocator().getImageLoader(), requestQueue,
						new Callback<Void, ResourceResult<Bitmap>>() {
							@Override
							public Void call(ResourceResult<Bitmap> result) {
								// the tag changes when the row has been reused for another user
								if (capturedHolder.avatarView.getTag() != tag) {
									return null;
								}
								if (result.getValue() == null) {
									capturedHolder.showDefaultAvatar();
								} else {
									capturedHolder.avatarView.setImageBitmap(ImageUtils.circleCrop(result.getValue()));
								}
								return null;
							}
						}, new SizedImageRequest(viewHolder.avatarView.getWidth(), viewHolder.avatarView.getHeight(), user.getAvatarImage().getUrl(), false));
			} catch (llc.ufwa.data.exception.ConversionException e) {
				logger.error("ERROR:", e);
				viewHolder.showDefaultAvatar();
			}
		}
		return view;
	}

	public void setUsers(List<StorehouseUser> users) {
		if (users != null) {
			// Copies the list, so later changes to the caller's list don't alter the rows; null
			// empties the adapter.
			this.users = new ArrayList<>(users);
		} else {
			this.users = null;
		}
		notifyDataSetChanged();
	}

	/**
	 * Child views of one row, looked up once when the row is inflated.
	 */
	private static final class ViewHolder {
		public TextView fullName, username;
		public ImageView avatarView;
		public ImageButton followButton;

		public void reset() {
			fullName.setText("");
			username.setText("");
			avatarView.setImageDrawable(null);
		}

		public void showDefaultAvatar() {
			avatarView.setImageResource(R.mipmap.profile_defaultavatar);
		}
	}
}
