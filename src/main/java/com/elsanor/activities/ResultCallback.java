package com.elsanor.activities;

/**
 * Receives the T built by ProviderTaskRunner.runTask, from a task run on the runner's BindingExecutor.
 */
public interface ResultCallback<T extends Exitable> {
    void onResult(T controller);
}
