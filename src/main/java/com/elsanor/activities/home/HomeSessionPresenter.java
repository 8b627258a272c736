package com.elsanor.activities.home;

import com.elsanor.StorehouseApplication;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.di.MediaServices;

import java.util.concurrent.Executor;

import llc.ufwa.display.c;
import llc.ufwa.binding.b;
import llc.ufwa.concurrency.h;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides from the persisted session whether the home screen shows the login and sign-up buttons.
 */
public class HomeSessionPresenter extends b
{
    private static final Logger logger = LoggerFactory.getLogger(HomeSessionPresenter.class);

    private final Executor executor;
    private final h handler;
    private final MediaServices appComponent;


    @Override
    protected void a(c display) {
        onResumeView((HomeView) display);
    }

    @Override
    protected void b(c display) {
        onStopView((HomeView) display);
    }

    @Override
    protected void c(c display) {
        // Each call runs a fresh session check.
        checkSession((HomeView) display);
    }

    public HomeSessionPresenter(Executor executor, MediaServices appComponent) {
        // The same h instance goes to super and into handler, so checkSession posts through the
        // handler the base class was given.
        this(HomeView.class, new h(executor), executor, appComponent);
    }

    private HomeSessionPresenter(
            Class<HomeView> displayClass,
            h handler,
            Executor executor,
            MediaServices appComponent) {
        super(displayClass, handler);
        this.appComponent = appComponent;
        this.handler = handler;
        this.executor = executor;
    }

    // Shows or hides the login and sign-up buttons depending on whether a session is stored
    protected void checkSession(final HomeView homeView) {
        // The session lookup runs inside the handler's Runnable, not directly on the calling
        // thread.
        handler.execute(new Runnable() {
            @Override
            public void run()
            {
                final StorehouseSession session = StorehouseApplication.getServiceLocator().getSessionRetriever()
                        .getSessionFromPersistance();
                logger.debug("session " + session);
                // A stored session hides both buttons; a null session shows them.
                if (session != null) {
                    // The display is fetched when the Runnable runs. The homeView argument is not
                    // used.
                    HomeView display = (HomeView) jH();
                    display.hideAuthButtons();
                } else {
                    HomeView display = (HomeView) jH();
                    display.showAuthButtons();
                }
            }
        });
    }

    /**
     * onStopView and onResumeView do nothing.
     */
    protected void onStopView(final HomeView homeView) {
    }

    protected void onResumeView(final HomeView homeView) {
    }
}
