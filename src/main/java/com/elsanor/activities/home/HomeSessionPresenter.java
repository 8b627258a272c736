/*
 * Presenter bound to a HomeView that decides from the persisted session whether the auth buttons
 * show. On an update from the binding, checkSession posts a task through the BindingExecutor. That
 * task reads the session from the service locator and calls hideAuthButtons or showAuthButtons on
 * the current display. The add and remove hooks forward to onStopView and onResumeView, which do
 * nothing here and can be overridden.
 */
package com.elsanor.activities.home;

import com.elsanor.StorehouseApplication;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.di.MediaServices;

import java.util.concurrent.Executor;

import llc.ufwa.display.Display2;
import llc.ufwa.binding.Binding;
import llc.ufwa.concurrency.BindingExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeSessionPresenter extends Binding
{
    private static final Logger logger = LoggerFactory.getLogger(HomeSessionPresenter.class);

    private final Executor executor;
    private final BindingExecutor handler;
    private final MediaServices appComponent;


    @Override
    protected void onRemoving(Display2 display) {
        onResumeView((HomeView) display);
    }

    @Override
    protected void onAdded(Display2 display) {
        onStopView((HomeView) display);
    }

    @Override
    protected void onUpdated(Display2 display) {
        // Every update re-reads the session, so a login or logout made elsewhere is reflected the
        // next time this hook fires.
        checkSession((HomeView) display);
    }

    public HomeSessionPresenter(Executor executor, MediaServices appComponent) {
        // The same BindingExecutor goes to super and into handler, so checkSession posts through the
        // handler the base class was given.
        this(HomeView.class, new BindingExecutor(executor), executor, appComponent);
    }

    private HomeSessionPresenter(
            Class<HomeView> displayClass,
            BindingExecutor handler,
            Executor executor,
            MediaServices appComponent) {
        super(displayClass, handler);
        this.appComponent = appComponent;
        this.handler = handler;
        this.executor = executor;
    }

    // Shows or hides the login and sign-up buttons depending on whether a session is stored
    protected void checkSession(final HomeView homeView) {
        // Both the session read and the view call run inside the task handed to handler. They
        // happen whenever that executor runs it, not during checkSession itself.
        handler.execute(new Runnable() {
            @Override
            public void run()
            {
                final StorehouseSession session = StorehouseApplication.getServiceLocator().getSessionRetriever()
                        .getSessionFromPersistance();
                logger.debug("session " + session);
                // Any non-null session hides the buttons, and null shows them. The display is
                // fetched from the binding when the task runs, so the view attached at that moment
                // is the one changed.
                if (session != null) {
                    HomeView display = (HomeView) getDisplay();
                    display.hideAuthButtons();
                } else {
                    HomeView display = (HomeView) getDisplay();
                    display.showAuthButtons();
                }
            }
        });
    }

    protected void onStopView(final HomeView homeView) {
    }

    protected void onResumeView(final HomeView homeView) {
    }
}
