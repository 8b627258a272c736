package com.elsanor.threading;

/**
 * Supplies the llc.ufwa.concurrency.ExecutorProvider instance that callers obtain through getConcurrency().
 */
public interface ConcurrencyProvider {
    public llc.ufwa.concurrency.ExecutorProvider getConcurrency();
}
