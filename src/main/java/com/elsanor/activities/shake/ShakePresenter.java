/*
 * Turns accelerometer readings into onShake calls on the bound ShakeListener. Adding a display
 * registers this presenter for accelerometer events, and removing the last display unregisters it.
 * Each reading updates a filtered acceleration value; when that value passes a threshold,
 * shakeDebouncer is signaled, and its callback calls getDisplay().onShake(). The three public
 * float fields hold the filter state between readings.
 */
package com.elsanor.activities.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.elsanor.di.MediaServices;

import java.util.concurrent.Executor;

import llc.ufwa.binding.Binding;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.BindingExecutor;
import llc.ufwa.concurrency.Debouncer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShakePresenter extends Binding<ShakeListener> implements SensorEventListener {
    private static final Logger logger = LoggerFactory.getLogger(ShakePresenter.class);
    /**
     * Keeps changes in acceleration and lets slow drift fade, because the previous value is
     * multiplied by 0.9 on each reading.
     */
    public float shakeAccel = 0.00f; // Acceleration apart from gravity
    public float currentGravity = SensorManager.GRAVITY_EARTH; // Current acceleration including gravity
    public float previousGravity = SensorManager.GRAVITY_EARTH; // Last acceleration including gravity
    private final MediaServices appComponent;
    private final BindingExecutor callbackHandler;
    private final Executor executor;
    private final Context context;
    private final Debouncer shakeDebouncer;

    /**
     * Wraps the same executor in a BindingExecutor, which serves both as the binding's callback
     * handler and as the debouncer's handler.
     */
    public ShakePresenter(Context context, Executor executor, MediaServices appComponent) {
        this(context, ShakeListener.class, new BindingExecutor(executor), executor, appComponent);
    }

    private ShakePresenter(
            Context context,
            Class<ShakeListener> displayClass,
            BindingExecutor callbackHandler,
            final Executor executor,
            final MediaServices appComponent
    ) {
        super(displayClass, callbackHandler);
        this.appComponent = appComponent;
        this.callbackHandler = callbackHandler;
        this.executor = executor;
        this.context = context;

        // The debouncer runs on appComponent's executor, and the value 750 is passed as its
        // interval. Repeated signals go through it rather than calling onShake directly.
        shakeDebouncer = new Debouncer(
                new Callback<Object, Object>() {
                    @Override
                    public Object call(Object params) {
                        logger.debug("debouncer fired");
                        getDisplay().onShake();
                        return null;
                    }
                },
                appComponent.getExecutor(),
                callbackHandler,
                750
        );
    }

    /**
     * Listens to the device's default accelerometer at SENSOR_DELAY_NORMAL.
     */
    private void registerShakeListener() {
        logger.debug("registering shake listener");
        SensorManager sensorManager =
                (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

    }

    private void unregisterShakeListener() {
        logger.debug("unregistering shake listener");
        SensorManager sensorManager =
                (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onAdded(ShakeListener view) {
        registerShakeListener();
    }

    @Override
    protected void onUpdated(ShakeListener view) {
    }

    @Override
    protected void onRemoving(ShakeListener view) {
        // Unregisters only when hasDisplay() reports false, so sensor events keep arriving while
        // any display remains.
        if (!hasDisplay()) {
            unregisterShakeListener();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        previousGravity = currentGravity;
        // The magnitude of the acceleration vector. A device at rest reads about GRAVITY_EARTH
        // (9.81), whatever its orientation.
        currentGravity = (float) Math.sqrt(x * x + y * y + z * z);
        float delta = currentGravity - previousGravity;
        // Example: at rest, delta is about 0 and shakeAccel shrinks by a factor of 0.9 on each
        // reading. A jump in magnitude from 9.81 to 16 adds a delta of about 6.19; that exceeds 5,
        // so the debouncer is signaled.
        shakeAccel = shakeAccel * 0.9f + delta; // perform low-cut filter
        if (Math.abs(shakeAccel) > 5) {
            shakeDebouncer.signal();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}
