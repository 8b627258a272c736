/*
 * Home screen that offers login and sign-up buttons and hides them once a persisted session
 * exists. setUpPresenters inflates the layout and wires each button to start its activity. It also
 * builds a HomeSessionPresenter and wraps an anonymous HomeView in a ScopedDisplay. getTasks and
 * getViews then hand that presenter and wrapped view to BaseActivity. Each HomeView method also
 * rebuilds the options menu.
 */
package com.elsanor.activities.home;

import android.content.Intent;
import android.view.View;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.BaseActivity;
import com.elsanor.activities.HomeNavigation;
import com.elsanor.activities.login.LoginActivity;
import com.elsanor.activities.signup.SignUpActivity;
import com.elsanor.di.MediaServices;

import java.util.HashSet;
import java.util.Set;

import llc.ufwa.display.Display2;
import llc.ufwa.ui.display.ScopedDisplay;
import llc.ufwa.binding.Binding;
import llc.ufwa.concurrency.ActivityScope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeActivity extends BaseActivity<HomeView> {
    private static final Logger logger = LoggerFactory.getLogger(HomeActivity.class);
    /**
     * Both button fields stay null until setUpPresenters looks them up. The click handlers and the
     * HomeView callbacks only use them after that.
     */
    private View loginButton                = null;
    private View signUpButton               = null;

    private HomeView homeView;
    private HomeSessionPresenter sessionPresenter;

    @Override
    protected Set<Binding<?>> getTasks() {
        final Set<Binding<?>> set = new HashSet<>();
        set.add(sessionPresenter);
        return set;
    }

    @Override
    protected Set<Display2> getViews() {
        final Set<Display2> set = new HashSet<>();
        set.add(homeView);
        return set;
    }

    @Override
    protected Class<HomeView> getControllerClass() { return HomeView.class; }

    @Override
    protected void setUpPresenters() {
        final MediaServices serviceLocator   = StorehouseApplication.getServiceLocator();

        setContentView(R.layout.activity_home);

        loginButton = findViewById(R.id.login_button);
        signUpButton = findViewById(R.id.sign_up_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent loginPageIntent = new Intent(HomeActivity.this, LoginActivity.class);
                startActivity(loginPageIntent);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent loginPageIntent = new Intent(HomeActivity.this, SignUpActivity.class);
                startActivity(loginPageIntent);
            }
        });

        // The presenter gets the service locator's executor, which its public constructor wraps in
        // a BindingExecutor.
        sessionPresenter = new HomeSessionPresenter(serviceLocator.getExecutor(), serviceLocator);

        final ActivityScope scope = new ActivityScope(this);
        // The anonymous HomeView acts on this activity's own buttons and finish. The rest of the
        // code receives it only through the ScopedDisplay built over an ActivityScope of this
        // activity.
        ScopedDisplay<HomeView> homeViewDisplayBuilder = new ScopedDisplay<>(scope, new HomeView() {
            @Override
            public void hideAuthButtons() {
                loginButton.setVisibility(View.GONE);
                signUpButton.setVisibility(View.GONE);
                // Each visibility change is followed by invalidateOptionsMenu, so the options menu
                // is rebuilt for the new button state.
                invalidateOptionsMenu();
            }

            @Override
            public void showAuthButtons() {
                loginButton.setVisibility(View.VISIBLE);
                signUpButton.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
            }

            @Override
            public void exit() {
                finish();
            }
        }, HomeView.class);
        homeView = (HomeView) homeViewDisplayBuilder.get();
        invalidateOptionsMenu();
    }

    @Override
    protected HomeNavigation createNavigator() {
        // Navigating home shows the login and sign-up buttons again through the wrapped view.
        // homeView must already have been set by setUpPresenters.
        return new HomeNavigation() {
            @Override
            public void navigateHome() {
                homeView.showAuthButtons();
            }
        };
    }

    @Override
    protected void onAppNotReady() {
        // While the app is not ready, the flash screen layout replaces any content.
        setContentView(R.layout.flash_screen);
    }
}
