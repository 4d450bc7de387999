package com.belvania.fieldtrials.utils;

/**
 * Similar to {@link Runnable} but allows to throw exceptions.
 */
public interface ExceptionRunnable {
    /**
     * Any exception thrown goes to the caller of run().
     */
    void run() throws Exception;
}
