/*
 * Connects a SpacesListView to the Binding lifecycle. The superclass reports displays being added,
 * updated and removed. Each callback casts the Display2 to SpacesListView and forwards it to
 * onViewReady, onViewResumed or onViewPaused in turn. The data source and the raw executor are
 * kept in fields.
 */
package com.elsanor.activities.spaces.presenters;

import com.elsanor.activities.spaces.views.SpacesListView;
import com.elsanor.di.MediaServices;

import java.util.concurrent.Executor;

import llc.ufwa.display.Display2;
import llc.ufwa.binding.Binding;
import llc.ufwa.concurrency.BindingExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 *  Works with: {@link SpacesListView SpacesListView}
 */
public class SpacesListPresenter extends Binding {
    private static final Logger logger = LoggerFactory.getLogger(SpacesListPresenter.class);

    private final MediaServices dataSource;
    private final BindingExecutor taskRunner ;
    private final Executor executor;

    /**
     * Builds one BindingExecutor from the executor and hands it to both the Binding superclass and this
     * presenter.
     */
    public SpacesListPresenter(Executor executor, MediaServices dataSource) {
        this(SpacesListView.class, new BindingExecutor(executor), executor, dataSource);
    }

    /**
     * Binding receives the view class and the executor wrapper, and the same wrapper is kept as
     * taskRunner.
     */
    private SpacesListPresenter(Class<SpacesListView> viewType,
                                BindingExecutor taskRunner, Executor executor, MediaServices dataSource) {
        super(viewType, taskRunner);
        this.dataSource = dataSource;
        this.taskRunner = taskRunner;
        this.executor = executor;
    }

    protected void onViewReady(SpacesListView view) {
    }

    protected void onViewPaused(SpacesListView view) {
    }

    protected void onViewResumed(SpacesListView view) {
    }

    /**
     * Each override casts without a check, so a display that is not a SpacesListView throws
     * ClassCastException.
     */
    @Override
    protected void onUpdated(Display2 disp) {
        onViewResumed((SpacesListView) disp);
    }

    @Override
    protected void onRemoving(Display2 disp) {
        onViewPaused((SpacesListView) disp);
    }

    @Override
    protected void onAdded(Display2 disp) {
        onViewReady((SpacesListView) disp);
    }
}
