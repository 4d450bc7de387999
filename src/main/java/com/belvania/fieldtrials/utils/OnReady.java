package com.belvania.fieldtrials.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this in situations where you want to guarantee that some code is run only after another
 * part of code has finished running.
 *
 * Usage:
 * mOnReady.run(this::doSomething);
 */
public class OnReady {
    private boolean ready;
    private List<Runnable> queue = new ArrayList<>();

    /**
     * Queued tasks run in the order they were added. Later run() calls execute at once.
     */
    public void ready() {
        ready = true;
        for (Runnable task : queue) {
            task.run();
        }
        queue.clear();
    }

    /**
     * Runs on the calling thread when ready, otherwise waits for ready().
     */
    public void run(Runnable task) {
        if (ready)
            task.run();
        else
            queue.add(task);
    }
}
