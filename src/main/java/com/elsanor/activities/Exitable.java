/*
 * A Display2 that adds an exit() operation; every controller type used by the activities and task
 * runner must extend it.
 */
package com.elsanor.activities;

public interface Exitable extends llc.ufwa.display.Display2 {

    void exit();
}
