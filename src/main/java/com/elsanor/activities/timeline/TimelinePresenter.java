package com.elsanor.activities.timeline;

import com.elsanor.di.MediaServices;

import java.util.concurrent.Executor;

import llc.ufwa.concurrency.BindingExecutor;
import llc.ufwa.binding.Binding;
import llc.ufwa.display.Display2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binding backed by a BindingExecutor over the given executor. Its three hooks have empty bodies,
 * so it does nothing unless a subclass overrides them.
 */
public class TimelinePresenter extends Binding {
    private final BindingExecutor taskRunner;
    private final MediaServices appComponent;
    private final Executor executor;

    public TimelinePresenter(Executor executor, MediaServices component) {
        // The same BindingExecutor instance is handed to Binding and kept as taskRunner.
        this(TimelineView.class, new BindingExecutor(executor), executor, component);
    }

    private TimelinePresenter(Class<TimelineView> timelineViewClass, BindingExecutor taskRunner, Executor executor, MediaServices component) {
        super(timelineViewClass, taskRunner);
        this.appComponent = component;
        this.taskRunner = taskRunner;
        this.executor = executor;
    }


    @Override
    protected void onRemoving(Display2 display) {
        // The hook mapping is onRemoving to update, onAdded to onRefresh and onUpdated to
        // onUnbind; all three targets are empty here.
        update((TimelineView) display);
    }

    @Override
    protected void onAdded(Display2 display) {
        onRefresh((TimelineView) display);
    }

    @Override
    protected void onUpdated(Display2 display) {
        onUnbind((TimelineView) display);
    }

    protected void onUnbind(TimelineView userProfileView) {

    }

    protected void update(TimelineView userProfileView) {

    }

    protected void onRefresh(TimelineView userProfileView) {

    }

    private static final Logger logger = LoggerFactory.getLogger(TimelinePresenter.class);
}
