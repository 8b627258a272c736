package com.elsanor.widget;

// Serves only as the logger category of AbstractVideoView.
public abstract class VideoLog {
}
