/*
 * Both constructors find the SearchView's query field by R.id.search_src_text once the parent
 * constructor has built it. They then set a typeface, loaded through FontLoader from the font name
 * in the font_MarkOffcPro string resource. Any failure is only logged, so construction always
 * completes.
 */
package com.elsanor.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

import com.elsanor.R;
import com.elsanor.view.FontLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Wrapper around SearchView that styles its query text with the app font */
public class StorehouseSearchView extends SearchView {
  
  private static final Logger logger = LoggerFactory.getLogger(StorehouseSearchView.class);

  public StorehouseSearchView(Context context) {
    super(context);
    styleSearchText(context);
  }
  
  public StorehouseSearchView(Context context, AttributeSet attrs) {
    super(context, attrs);
    styleSearchText(context);
  }
  
  private void styleSearchText(Context context) {
    int id = R.id.search_src_text;
    SearchAutoComplete search = (SearchAutoComplete) findViewById(id);
    // If no view with that id exists, styling is skipped with a warning instead of throwing.
    if (search == null) {
      logger.warn("SearchView.SearchAutoComplete ... cannot style");
      return;
    }
    // A font that fails to load leaves the query text in its default typeface.
    try {
      String font = context.getString(R.string.font_MarkOffcPro);
      Typeface markForc = FontLoader.loadTypeface(context, font);
      search.setTypeface(markForc);
    } catch (FontLoader.FontLoadException e) {
      logger.warn("Unable to load font ... cannot style", e);
    }
  }
  
}
