/*
 * Immutable pair of two views fixed at construction and read through separate getters, with no
 * relation enforced between them.
 */
package com.elsanor.activities.storycreation;

import android.view.View;

class ViewPair {
    private final View firstView;
    private final View secondView;

    public ViewPair(View firstView, View secondView) {
        this.firstView = firstView;
        this.secondView = secondView;
    }

    public View getSecondView() {
        return secondView;
    }

    public View getFirstView() {
        return firstView;
    }
}
