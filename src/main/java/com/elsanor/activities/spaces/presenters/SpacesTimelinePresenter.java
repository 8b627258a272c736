/*
 * Ties a SpaceTimelineView to the Binding lifecycle. The added, updated and removing callbacks
 * from the superclass each cast the Display2 to SpaceTimelineView and forward it to onViewReady,
 * update or remove. The data source and the raw executor are kept in fields.
 */
package com.elsanor.activities.spaces.presenters;

import com.elsanor.activities.spaces.views.SpaceTimelineView;
import com.elsanor.di.MediaServices;

import java.util.concurrent.Executor;

import llc.ufwa.display.Display2;
import llc.ufwa.binding.Binding;
import llc.ufwa.concurrency.BindingExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *  Works with: {@link com.elsanor.activities.spaces.views.SpaceTimelineView SpaceTimelineView}
 *  </pre>
 *
 */
public class SpacesTimelinePresenter extends Binding {
    private static final Logger logger = LoggerFactory.getLogger(SpacesTimelinePresenter.class);

    private final MediaServices dataSource;
    private final BindingExecutor taskRunner ;
    private final Executor executor;

    /**
     * One BindingExecutor wraps the executor and is shared with the Binding superclass.
     */
    public SpacesTimelinePresenter(Executor executor, MediaServices dataSource) {
        this(SpaceTimelineView.class, new BindingExecutor(executor), executor, dataSource);
    }

    /**
     * Private, so the view type is always the SpaceTimelineView class that the public constructor
     * passes in.
     */
    private SpacesTimelinePresenter(Class<SpaceTimelineView> viewType,
                                BindingExecutor taskRunner, Executor executor, MediaServices dataSource) {
        super(viewType, taskRunner);
        this.dataSource = dataSource;
        this.taskRunner = taskRunner;
        this.executor = executor;
    }

    protected void onViewReady(SpaceTimelineView view) {
    }

    protected void update(SpaceTimelineView view) {
    }

    protected void remove(SpaceTimelineView view) {
    }

    /**
     * The casts are unchecked, so a display of another type fails with ClassCastException.
     */
    @Override
    protected void onUpdated(Display2 disp) {
        update((SpaceTimelineView) disp);
    }

    @Override
    protected void onRemoving(Display2 disp) {
        remove((SpaceTimelineView) disp);
    }

    @Override
    protected void onAdded(Display2 disp) {
        onViewReady((SpaceTimelineView) disp);
    }
}
