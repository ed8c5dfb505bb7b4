package com.misarel.gsp.android;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps at most one repeating task of a factory on a shared Timer. A cancelled TimerTask cannot be
 * scheduled again, so every schedule() after cancel() asks the factory for a fresh one.
 */
public class AppTaskManager {

    public interface TaskFactory {
        TimerTask createTask();
    }

    private final Timer timer;
    private final TaskFactory factory;
    private final long delay;
    private final long period;
    // true: Timer.scheduleAtFixedRate, false: Timer.schedule (fixed delay).
    private final boolean fixedRate;
    private TimerTask task;

    public AppTaskManager(Timer timer, TaskFactory factory, long delay, long period, boolean fixedRate) {
        this.timer = timer;
        this.factory = factory;
        this.delay = delay;
        this.period = period;
        this.fixedRate = fixedRate;
    }

    /**
     * Schedules a fresh task unless one is already scheduled.
     */
    public synchronized void schedule() {
        if (task != null) {
            return;
        }
        task = factory.createTask();
        if (fixedRate) {
            timer.scheduleAtFixedRate(task, delay, period);
        } else {
            timer.schedule(task, delay, period);
        }
    }

    public synchronized void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
