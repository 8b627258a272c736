package llc.ufwa.binding;

import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import llc.ufwa.collect.IdentitySet;
import llc.ufwa.concurrency.ActivityScope;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.CallbackTask;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.concurrency.ImageLoadExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.provider.PushableProvider;
import llc.ufwa.data.resource.provider.ValueProvider;
import llc.ufwa.display.Display2;
import llc.ufwa.ui.display.ReadyApplication;
import llc.ufwa.ui.display.ScopedDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity that connects its bindings to its displays while it is started or resumed and
 * disconnects them when it is paused, stopped or destroyed.
 */
public abstract class BindingActivity extends android.support.v7.app.AppCompatActivity {

  private static final Logger logger =  LoggerFactory.getLogger(BindingActivity.class);
  /**
   * Whether setUpUi has been called
   */
  private boolean              uiReady;
  private boolean              listenersAttached;

  private boolean              connected;

  private final ExecutorProvider    dispatcher = new ImageLoadExecutor();

  /**
   * Single thread on which bindings are connected and disconnected
   */
  protected final Executor     backgroundExecutor = Executors.newSingleThreadExecutor();
  
  /**
   * Created once, on the first connect
   */
  private IdentitySet<Display2> displaySet;
  private IdentitySet<Binding<?>> bindingSet;

  /**
   * Schedules a connect or disconnect when the connected state changes
   */
  private void updateConnection(boolean newConnected) {
    // Only a change of state schedules work, so onStart followed by onResume connects once, and
    // onPause followed by onStop disconnects once.
    boolean changed = false;
    if (newConnected) {
      if (!connected) {
        changed = true;
        connected = true;
      }
    }
    else {
      if (connected) {
        changed = true;
        connected = false;
      }
    }

    if (changed) {
      Callback<?, Void> callback = new Callback<Object, Void>() {

        @Override
        public Object call(Void aVoid) {
          connectionChanged(aVoid);
          return null;
        }

        public Void connectionChanged(Void aBoolean) {
          // The single background thread runs connects and disconnects one at a time, in the order
          // they were scheduled.
          Runnable task = new Runnable() {
            
            @Override
            public void run() {
              // Reads the state at run time rather than the state that scheduled this task.
              if (connected) {
                connect();
              }
              else {
                disconnect();
              }
              
            }
          };
          try {
            backgroundExecutor.execute(task);
          }
          catch (RejectedExecutionException e) {
            // After onDestroy the executor accepts no more work, so the task runs here.
            task.run();
          }
          return null;
        }

      };

      Context app = getApplicationContext();
      if (app instanceof ReadyApplication) {
        ((ReadyApplication) app).submit(new CallbackTask<Void>(callback, false, dispatcher));
      }
      else {
        // Without a ReadyApplication the connect or disconnect is scheduled at once.
        callback.call(null);
      }
    }
  }

  @Override
  protected void onCreate(Bundle arg0) {
    super.onCreate(arg0);
    Context app = getApplicationContext();
    if (app instanceof ReadyApplication) {
      if (((ReadyApplication) app).isReady()) {
        setUpUi();
        this.uiReady = true;
      }
      else {
        this.uiReady = false;
        onAppNotReady();
      }
    }
    else {
      this.uiReady = true;
      setUpUi();
    }
  }


  /**
   * Runs on backgroundExecutor. It makes sure setUpUi has run, creates bindings and displays on
   * the first call, then hands every display to every binding.
   */
  @SuppressWarnings("unchecked")
  private void connect() {
    logger.debug("connect" + displaySet);
    
    try {
      // Holds false until the UI is set up; the background thread blocks on it below.
      final PushableProvider<Boolean> queue = new ValueProvider<Boolean>();
      queue.push(false);
      if (!uiReady) {
        // Set before posting so setUpUi is posted only once.
        uiReady = true;
        runOnUiThread(new Runnable() {
  
          public void run() {
            setUpUi();
            try {
              queue.push(true);
            }
            catch (ConversionException e) {
              logger.error("ERROR:", e);
            }
            // notifyAll needs the lock, which the waiter holds from its check until it waits, so
            // the wake-up cannot be missed.
            synchronized (queue) {
              queue.notifyAll();
            }
          }
        });
      }
      else {
        queue.push(true);
      }
  
      // Wait until setUpUi has run on the ui thread
      synchronized (queue) {
        while (!queue.provide()) {
          try {
            queue.wait();
          }
          catch (InterruptedException e) {
            // An interrupt is logged and the wait repeated until the UI is set up.
            logger.error("ERROR:", e);
          }
        }
      }
      
      
      /*
       * Create bindings
       */
      if (bindingSet == null)  {
        final Set<Binding<?>> bindings = createBindings();
        bindingSet = new IdentitySet<Binding<?>>(bindings);
      }
      
      /*
       * Create displays
       */
      if (displaySet == null) {
        displaySet = new IdentitySet<Display2>();
      
        // A set, so createDisplays is called once per distinct display type, not once per binding.
        final Set<Class<?>> displayTypes = new HashSet<Class<?>>();
        for(Binding<?> b:bindingSet) {
          displayTypes.add(b.displayType);
        }
  
        for (Class<?> cls : displayTypes) {
          final Set<Display2> unscoped = createDisplays();
          for (Display2 unscopedDisplay : unscoped) {
            if (cls.isInstance(unscopedDisplay)) {
              // Each display is wrapped once for every display type it matches.
              Display2 d = new ScopedDisplay<Display2>(new ActivityScope(this), 
                  unscopedDisplay, (Class<Display2>) cls).get();
              displaySet.add(d);
            }
          }
        }
      }
      
      for (Binding<?> binding : bindingSet) {
        for (Display2 display : displaySet) {
          // add is called only on the first connect; later connects only call update, which
          // registers the display again.
          if(!listenersAttached)binding.add(display);
          binding.update(display);
        }
      }
      listenersAttached = true;
    }
    catch (ConversionException e) {
      logger.error("ERROR:", e);
    }
  }
  
  private void disconnect() {
    logger.debug("disconnect" + displaySet);
    // A disconnect before the first connect does nothing.
    if (displaySet != null && bindingSet != null) {
    for (Binding<?> binding : bindingSet) {
      for (Display2 display : displaySet) {
        binding.remove(display);
      }
    }
    
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    updateConnection(true);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // After onStop this schedules nothing, since the state is already disconnected.
    updateConnection(false);
    // Work already queued still runs; the thread then ends.
    ((ExecutorService) backgroundExecutor).shutdown();
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    // onStart follows, and only the first of the two calls schedules a connect.
    updateConnection(true);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    updateConnection(true);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    updateConnection(false);
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    updateConnection(false);
  }

  /**
   * Called from onCreate instead of {@link #setUpUi()} when the application is not ready yet.
   */
  protected abstract void onAppNotReady();
  
  /**
   * Creates the bindings of this activity. Called once, on the first connect.
   */
  protected abstract Set<Binding<?>> createBindings();

  /**
   * Creates the displays offered to the bindings. Called once for every display type of the
   * bindings, on the first connect.
   */
  protected abstract Set<Display2> createDisplays();

  /**
   * Sets up the UI. Always called on the UI thread, either from onCreate or, if the application was
   * not ready then, before the first connect.
   */
  protected abstract void setUpUi();

}
