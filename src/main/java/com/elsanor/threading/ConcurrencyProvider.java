package com.elsanor.threading;

/**
 * Supplies the llc.ufwa.concurrency.a instance that callers obtain through getConcurrency().
 */
public interface ConcurrencyProvider {
    public llc.ufwa.concurrency.a getConcurrency();
}
