/*
 * Bare view holder: it passes its view to BaseViewHolder and adds no behavior.
 */
package com.elsanor.activities.spaces.holders;

import android.view.View;

import com.elsanor.recycler.BaseViewHolder;

public class PlaceholderHolder extends BaseViewHolder {

    public PlaceholderHolder(View view) {
        super(view) ;
    }

}//end class
