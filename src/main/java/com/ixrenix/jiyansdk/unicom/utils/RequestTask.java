/*
 * Runs a task's go on a new thread and calls its timeout if go has not returned within 10 seconds.
 * wrapper.task decides between the two: whichever side finishes first clears it under lockTag. The
 * Completion passed to go is a one-shot gate. Once the task has completed through it, the timer no
 * longer calls timeout; once the timer has claimed it, a late completion is dropped.
 */
package com.ixrenix.jiyansdk.unicom.utils;

import java.util.Timer;
import java.util.TimerTask;

public class RequestTask {
    private static Timer timer;
    private static final String lockTag = "20190910";

    public static void start(final Task task) {
        final Wrapper wrapper = new Wrapper(task);
        final Completion completion = new Completion();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Task t;
                synchronized (lockTag) {
                    // The timer may have fired before this thread ran, in which case go is
                    // skipped.
                    if (wrapper.task == null) {
                        return;
                    }
                    t = wrapper.task;
                }

                // Runs outside the lock, so a slow go does not block the timer.
                t.go(completion);
                synchronized (lockTag) {
                    // Clearing the task tells a later timer firing that go has returned, so
                    // timeout is not called.
                    wrapper.task = null;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }
        }).start();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Task t = null;
                synchronized (lockTag) {
                    if (wrapper.task != null) {
                        t = wrapper.task;
                        wrapper.task = null;
                        // The Completion was already used while go was still running, so that
                        // result stands and timeout is suppressed.
                        if (!completion.markUnavailable()) {
                            t = null;
                        }
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
                if (t != null) {
                    t.timeout();
                }
            }
        }, 10000);
    }

    public interface Task {
        void go(RequestTask.Completion c);

        void timeout();
    }

    public static class Completion {
        private boolean isAvailable = true;
        /**
         * Static, so every Completion instance locks on the same object.
         */
        private static String lockTag = "201909102339";

        public void completionIfAvailable(Available av) {// av.go() in synchronized so
            // av.go() mustn't face to user
            synchronized (lockTag) {
                if (!isAvailable) {
                    return;
                }
                av.go();
                isAvailable = false;
            }
        }

        boolean markUnavailable() {// only mark unavailable without anything to be executed when available
            synchronized (lockTag) {
                if (!isAvailable) {
                    return false;
                }
                isAvailable = false;
                return true;
            }
        }

        public interface Available {
            void go();
        }
    }

    private static class Wrapper {
        Task task = null;

        Wrapper(Task task) {
            this.task = task;
        }
    }
}
