/*
 * Display for video playback that adds nothing beyond Exitable's exit.
 */
package com.elsanor.activities.video;

import com.elsanor.activities.Exitable;

public interface VideoCallback extends Exitable {
}
