package com.elsanor.activities;

/**
 * A task of the story editor, run against its Exitable controller.
 */
public interface StoryTask extends ResultCallback<Exitable> {
}
