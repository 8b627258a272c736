/*
 * Callback pair marking when one counted unit of work starts and ends.
 */
package com.elsanor.services;

public interface AcquireHandle {
    public void onAcquire();
    public void onRelease();
}
