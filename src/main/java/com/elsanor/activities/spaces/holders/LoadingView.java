/*
 * Contract for a display to switch its loading state on or off.
 */
package com.elsanor.activities.spaces.holders;

public interface LoadingView {
    void showLoading(boolean loading) ;
}
