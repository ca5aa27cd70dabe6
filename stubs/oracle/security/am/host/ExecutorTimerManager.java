package oracle.security.am.host;

import java.lang.reflect.Proxy;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

/**
 * Stand-in for the host server's commonj TimerManager, on a ScheduledExecutorService. Only
 * scheduleAtFixedRate(listener, delay, period) is served; each timer can be cancelled and tells its
 * period.
 */
public class ExecutorTimerManager implements Timer, Runnable {

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TimerManager");
        thread.setDaemon(true);
        return thread;
    });

    private final TimerListener listener;
    private final long period;
    private ScheduledFuture<?> future;
    private boolean cancelled;
    private long scheduledTime;

    private ExecutorTimerManager(TimerListener listener, long delay, long period) {
        this.listener = listener;
        this.period = period;
        this.scheduledTime = System.currentTimeMillis() + delay;
    }

    static TimerManager create() {
        return (TimerManager) Proxy.newProxyInstance(TimerManager.class.getClassLoader(), new Class<?>[] { TimerManager.class },
            (proxy, method, args) -> {
                // Any TimerManager call other than scheduleAtFixedRate with a long first delay
                // throws UnsupportedOperationException in this stub, including the Date overload,
                // schedule, suspend, resume and stop. In commonj TimerManager, these are all
                // defined operations.
                if (!method.getName().equals("scheduleAtFixedRate") || !(args[1] instanceof Long)) {
                    throw new UnsupportedOperationException(method.getName());
                }
                ExecutorTimerManager timer = new ExecutorTimerManager((TimerListener) args[0], (Long) args[1], (Long) args[2]);
                timer.start(EXECUTOR.scheduleAtFixedRate(timer, (Long) args[1], (Long) args[2], TimeUnit.MILLISECONDS));
                return timer;
            });
    }

    private synchronized void start(ScheduledFuture<?> scheduled) {
        future = scheduled;
        if (cancelled) {
            future.cancel(false);
        }
    }

    public void run() {
        synchronized (this) {
            if (cancelled) {
                return;
            }
            scheduledTime += period;
        }
        listener.timerExpired(this);
    }

    public synchronized boolean cancel() {
        boolean wasActive = !cancelled;
        cancelled = true;
        if (future != null) {
            future.cancel(false);
        }
        return wasActive;
    }

    public long getPeriod() {
        return period;
    }

    public synchronized long getScheduledExecutionTime() {
        return scheduledTime;
    }

    public TimerListener getTimerListener() {
        return listener;
    }
}
