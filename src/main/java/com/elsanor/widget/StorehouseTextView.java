/*
 * A TextView that can take its typeface from XML. Constructors with an AttributeSet pull a font
 * name from the StorehouseTextView styleable and load it through FontLoader. The Context-only
 * constructor applies nothing.
 */
package com.elsanor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.view.FontLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorehouseTextView extends TextView {
  
  private static final Logger logger = LoggerFactory.getLogger(StorehouseTextView.class);

  public StorehouseTextView(Context context) {
    super(context);
  }

  public StorehouseTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyStyleAttributes(attrs);
  }

  public StorehouseTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyStyleAttributes(attrs);
  }
  
  private void applyStyleAttributes(AttributeSet attrs) {
    String fontType = null;
    if (attrs != null) {
      Context context = getContext();
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StorehouseTextView);
      // The loop covers only attributes set in XML. Index 0, the first entry of the styleable,
      // supplies the font name.
      for (int i = 0; i < ta.getIndexCount(); i++) {
        int index = ta.getIndex(i);
        switch (index) {
          case 0:
            fontType = ta.getString(index);
            break;
          default: break;
        }
      }
      // Recycling comes first because only the copied string is needed afterwards. A null attrs
      // skips this step and the font entirely.
      ta.recycle();
      applyFont(context, fontType);
    }
  }
  
  private void applyFont(Context context, String fontType) {
    // An empty or absent name means no change. A load error is logged as a warning and the default
    // typeface remains.
    if (!TextUtils.isEmpty(fontType)) {
      try {
        Typeface tf = FontLoader.loadTypeface(context, fontType);
        setTypeface(tf);
      } catch (FontLoader.FontLoadException e) {
        logger.warn("Error loading font", e);
      }
    }
  }
  
}
