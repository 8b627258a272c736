/*
 * Builds and shows three dialogs over an activity and passes taps or progress back through small
 * listener interfaces. showUploadProgress opens a full-screen dialog right away and returns an
 * UploadProgressListener. Its methods change that same dialog's text, bar and visibility row
 * through views found when the dialog was built. showTextTypeDialog and showAlignmentDialog each
 * show three options and may hide one based on a set of strings. On a tap they call the matching
 * listener method and dismiss.
 */
package com.elsanor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsanor.view.FontLoader;
import com.elsanor.view.FontLoader.FontLoadException;
import com.elsanor.widget.StorehouseTextView;

import java.util.Set;

public class DialogFactory {

	public static enum Visibility {
		NONE,
		PRIVATE
	}
	
	/**
	 * Handle returned by showUploadProgress; every method acts on the views of the dialog that
	 * call created, so like any Android view work it belongs on the UI thread.
	 */
	public interface UploadProgressListener {
		public void updateProgress(int progress, int total);
		public void dismiss();
		public void onVisibilityChanged(Visibility visibility);
	}
	
	/**
	 * Called after the cancel button has already dismissed the upload dialog.
	 */
	public interface CancelListener {
		public void onCancelled();
	}
	
	public interface TextTypeListener {
		public void onNormalTextClicked();
		public void onHeaderTextClicked();
		public void onQuoteTextClicked(); 
	}
	
	public interface AlignmentListener {
		public void onLeftAligned();
        public void onRightAligned();
        public void onCenterAligned();
	}
	
	public static UploadProgressListener showUploadProgress(final Activity activity, final CancelListener cancelListener) {
		final Dialog dialog=new Dialog(activity, R.style.ActionBarActivity_NoTitle);
		dialog.setContentView(R.layout.dialog_upload_progress);
		
		final RelativeLayout progressHolder = (RelativeLayout) dialog.findViewById(R.id.progress_holder);
		
		Button cancelButton=(Button)dialog.findViewById(R.id.cancel_button);
		final StorehouseTextView progressText = (StorehouseTextView)dialog.findViewById(R.id.progress_text);
		final StorehouseTextView visibilityText = (StorehouseTextView) dialog.findViewById(R.id.visiblity_text);
		final ImageView visibilityIcon = (ImageView) dialog.findViewById(R.id.visibility_icon);
		
		final View grayLine = (View) dialog.findViewById(R.id.gray_line);
		final View blueLine = (View) dialog.findViewById(R.id.blue_line);
		
		visibilityText.setText("");
		progressText.setText("");
		
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				cancelListener.onCancelled();
			}
		});
		
		// Copying the current attributes keeps the theme's other window settings, and only size
		// and margins are overridden; the fullscreen flag also hides the status bar.
		WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.horizontalMargin = 0;
		lp.verticalMargin = 0;
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setAttributes(lp);
		dialog.show();
		
		return new UploadProgressListener() {
			
			@Override
			public void updateProgress(int progress, int total) {
				progressText.setText(activity.getResources().getText(R.string.importing) + " " + progress + " " + activity.getResources().getText(R.string.of) + " " + total + "...");
				// getWidth returns 0 until the gray line has been laid out, so a call made before
				// then gives the blue bar zero width.
				int width = grayLine.getWidth();
				ViewGroup.LayoutParams layoutParams = blueLine.getLayoutParams();
				// The blue bar is the gray line's width scaled by (progress - 0.5) / total, half a
				// step behind the count in the text; e.g. a 400 px line at 3 of 10 gives 400 * 2.5
				// / 10 = 100 px.
				layoutParams.width = (int) (width*((progress-.5f)/total));
				progressHolder.updateViewLayout(blueLine, layoutParams);
			}

			@Override
			public void onVisibilityChanged(Visibility visibility) {
				switch(visibility) {
				case PRIVATE: 
					visibilityText.setText(activity.getResources().getText(R.string.visible_to_you)); 
					visibilityText.setVisibility(View.VISIBLE);
					visibilityIcon.setVisibility(View.VISIBLE);
					break;
				case NONE:
				default: 
					visibilityText.setVisibility(View.GONE);
					visibilityIcon.setVisibility(View.GONE);
					break;
				}
				
			}

			@Override
			public void dismiss() {
				dialog.dismiss();
			}
		};
	}
	
	/**
	 * The activity must contain a view with id story_bottomToolbar_holder, since its height is
	 * read without a null check; a FontLoadException from loading the three typefaces propagates
	 * before the dialog is shown.
	 */
	public static void showTextTypeDialog(final Activity activity, final TextTypeListener listener, final Set<String> availableTextTypes) throws FontLoadException {
		final Dialog dialog=new Dialog(activity, R.style.TransparentDialog);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_text_type);
		
		TextView normalText=(TextView)dialog.findViewById(R.id.normal_text);
		TextView headerText=(TextView)dialog.findViewById(R.id.header_text);
		TextView quoteText=(TextView)dialog.findViewById(R.id.quote_text);
		final View bottomHolder = dialog.findViewById(R.id.bottom_holder_trasparent);
		ViewGroup topHolder = (ViewGroup) dialog.findViewById(R.id.top);
		View bottomToolbarHolder = activity.findViewById(R.id.story_bottomToolbar_holder);
		// Sizes the transparent bottom block to the current height of the activity's bottom
		// toolbar; a toolbar not yet laid out reports 0.
		ViewGroup.LayoutParams layoutParams = bottomHolder.getLayoutParams();
		layoutParams.height = bottomToolbarHolder.getHeight();
		topHolder.updateViewLayout(bottomHolder, layoutParams);
		
		Typeface book = FontLoader.loadTypeface(activity, activity.getResources().getString(R.string.font_MarkOffcPro_Book));
		Typeface bold = FontLoader.loadTypeface(activity, activity.getResources().getString(R.string.font_MarkOffcPro_Bold));
		Typeface light = FontLoader.loadTypeface(activity, activity.getResources().getString(R.string.font_MarkOffcPro_ExtraLight));
		
		normalText.setTypeface(book);
		headerText.setTypeface(bold);
		quoteText.setTypeface(light);
		
		// Only the first name found, checked in the order header, normal, quote, hides a view, and
		// it hides the option of that same name; e.g. a set holding both normal and quote hides
		// only the normal text.
		if(availableTextTypes.contains("header")){
			headerText.setVisibility(View.GONE);
		} else if(availableTextTypes.contains("normal")){
			normalText.setVisibility(View.GONE);
		} else if(availableTextTypes.contains("quote")){
			quoteText.setVisibility(View.GONE);
		}
		
		normalText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				listener.onNormalTextClicked();
				dialog.dismiss();
			}
		});
		
		headerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onHeaderTextClicked();
				dialog.dismiss();
			}
		});
		
		quoteText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onQuoteTextClicked();
				dialog.dismiss();
			}
		});
		
		WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width=WindowManager.LayoutParams.MATCH_PARENT;
		lp.height=WindowManager.LayoutParams.MATCH_PARENT;
		lp.horizontalMargin = 5;
		
		dialog.show();
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
	}
	
	/**
	 * Same flow as the text type dialog, but with the default dialog theme, a height that wraps
	 * its content, and no font loading or toolbar sizing.
	 */
	public static void showAlignmentDialog(final Activity activity, final AlignmentListener listener, final Set<String> availableAlignments) throws FontLoadException {
		final Dialog dialog=new Dialog(activity);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_text_alignment_type);
		
		// The field leftText holds the view with id right_text and rightText holds left_text; the
		// handlers below follow the ids, so tapping right_text calls onRightAligned and tapping
		// left_text calls onLeftAligned.
		TextView leftText=(TextView)dialog.findViewById(R.id.right_text);
		TextView rightText=(TextView)dialog.findViewById(R.id.left_text);
		TextView centerText=(TextView)dialog.findViewById(R.id.center_text);
		
		// Only the first match in the order left, right, center hides a view: "left" hides the
		// left_text view, "right" the right_text view, "center" the center_text view.
		if(availableAlignments.contains("left")){
			rightText.setVisibility(View.GONE);
		} else if(availableAlignments.contains("right")){
			leftText.setVisibility(View.GONE);
		} else if(availableAlignments.contains("center")){
			centerText.setVisibility(View.GONE);
		}
		
		leftText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				listener.onRightAligned();
				dialog.dismiss();
			}
		});
		
		rightText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				listener.onLeftAligned();
				dialog.dismiss();
			}
		});
		
		centerText.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				listener.onCenterAligned();
				dialog.dismiss();
			}		});
		
		WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width=WindowManager.LayoutParams.MATCH_PARENT;
		lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
		lp.horizontalMargin = 5;
		
		dialog.show();
		dialog.getWindow().setAttributes(lp);
	}
	
}
