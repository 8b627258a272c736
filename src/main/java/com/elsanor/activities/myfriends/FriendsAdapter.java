/*
 * Backs a ListView of followed users: setFriends stores a copy of the list and refreshes the list,
 * getCount and getItem read that copy, and getView binds each row's full name, handle and avatar.
 * Rows are recycled through a ViewHolder kept in the row view's tag. Each avatar load stamps the
 * ImageView with a fresh tag, and the load callback checks that tag so a bitmap arriving after the
 * row was rebound to another user is dropped.
 */
package com.elsanor.activities.myfriends;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.image.AsyncImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendsAdapter extends BaseAdapter {

	private static final Logger logger = LoggerFactory
			.getLogger(FriendsAdapter.class);

	/**
	 * Null until setFriends gets a non-null list; getCount then reports 0, while getFriend and
	 * getView index the list directly.
	 */
	private List<StorehouseUser> friends;
	/**
	 * Handed to every AsyncImageLoader.load call made from getView, so all avatar requests of this
	 * adapter share it.
	 */
	private final ImageLoadExecutor taskRunner = new ImageLoadExecutor();
	/**
	 * Used to get the layout inflater and as the ActivityScope of each avatar load.
	 */
	private final Activity activity;

	@Override
	public Object getItem(int i) {
		return getFriend(i);
	}

	/** Remember our context so we can use it when constructing views. */
	public FriendsAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		int size = friends == null ? 0 : friends.size();
		return size;
	}

	public StorehouseUser getFriend(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids refer to places in the current list rather than
		// to particular users.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		// Here view may be passed in for re-use, or we make a new one.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.my_friend_row, parent,
					false);

			holder = new ViewHolder();
			holder.fullName = (TextView) convertView
					.findViewById(R.id.full_name);

			holder.username = (TextView) convertView
					.findViewById(R.id.username);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.user_image);

			// Keeping the holder in the row's tag lets recycled rows skip the findViewById lookups
			// in the else branch.
			convertView.setTag(holder);
		} else {
			// View was passed - get the associated view holder.
			holder = (ViewHolder) convertView.getTag();
		}

		// Clear all views, in case they contained data from a different row.
		holder.clearViews();

		StorehouseUser user = friends.get(position);

		holder.fullName.setText(user.getFullName());
		// The username gets an "@" prefix, so "ana" is shown as "@ana".
		holder.username.setText("@" + user.getUsername());
		// The time plus the user's string form makes a new String for each bind, and the callback
		// compares it by identity. For example, a row bound to user A with tag T1 and then rebound
		// to B with T2 ignores A's late result because the avatar's tag is no longer T1.
		final String tag = System.currentTimeMillis() + user.toString();
		holder.avatar.setTag(tag);
		int avatarSize = parent
				.getContext()
				.getResources()
				.getDimensionPixelSize(
						R.dimen.spaces_storyList_userAvatar_diameter);
		// With no avatar image or no URL the default is shown at once and no request is made.
		if (user.getAvatarImage() == null || user.getAvatarImage().getUrl() == null) {
			holder.showDefaultAvatar();
		} else {
			try {
				AsyncImageLoader
						.load(new ActivityScope(activity),
								StorehouseApplication
										.getServiceLocator()
										.getImageLoader(),
								taskRunner,
								new Callback() {

									@Override
									public Object call(Object result) {
										// Callback is untyped, so the result is cast to the bitmap
										// result the image loader delivers.
										return handleBitmap((ResourceResult<Bitmap>) result);
									}

									public Object handleBitmap(
											ResourceResult<Bitmap> result) {
										// Only a non-null bitmap whose tag is still current is
										// processed and shown; a null result for a current tag
										// gets the default avatar, and stale results are ignored.
										if (result.getValue() != null && holder.avatar.getTag() == tag) {
											// The bitmap is circle-cropped before display.
											holder.avatar.setImageBitmap(ImageUtils.circleCrop(result
													.getValue()));
										} else if (holder.avatar.getTag() == tag) {
											holder.showDefaultAvatar();
										}
										return null;
									}

								},
								SizedImageRequest
										.createAvatar(
												parent.getContext(),
												user.getAvatarImage().getUrl()));
			} catch (ConversionException e) {
				// A request that cannot be converted is logged and the row falls back to the
				// default avatar.
				logger.error("ERROR:", e);
				holder.showDefaultAvatar();
			}
		}

		return convertView;
	}

	public void setFriends(List<StorehouseUser> users) {
		if (users != null) {
			// Copying means later changes to the caller's list don't reach the rows until
			// setFriends is called again.
			friends = new ArrayList<StorehouseUser>(users);
		} else {
			friends = null;
		}
		// Tells the ListView to re-query getCount and rebind the visible rows.
		notifyDataSetChanged();
	}

	/**
	 * Caches the row's three views; created once per inflated row and reused whenever that row is
	 * recycled.
	 */
	private static final class ViewHolder {
		public TextView fullName;
		public TextView username;
		public ImageView avatar;

		/** Clear all views in the view holder. */
		public void clearViews() {
			fullName.setText("");
			username.setText("");
			// Removing the drawable keeps the previous user's avatar from showing while the new
			// one loads.
			avatar.setImageDrawable(null);
		}

		public void showDefaultAvatar() {
			avatar.setImageResource(R.mipmap.profile_defaultavatar);
		}

	}

}
