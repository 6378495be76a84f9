// Stand-in server (not the real one), written for the plug-in's own build: the main thread and the Bukkit scheduler.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * One main thread ticking 20 times a second: between ticks it runs what other threads hand it
 * (console lines, player actions), at each tick the sync tasks that are due. Async tasks run on a
 * pool of worker threads.
 */
final class Scheduler implements BukkitScheduler {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final Logger logger;
    private final LinkedBlockingQueue<Runnable> handoff = new LinkedBlockingQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger workerIds = new AtomicInteger();
    private final Object tickLock = new Object();
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Worker-" + workerIds.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile long currentTick;

    Scheduler(Logger logger) {
        this.logger = logger;
    }

    void startMainThread() {
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
    }

    /** Ends the main loop after what it is running, and waits for it. */
    void stopMainThread() throws InterruptedException {
        running = false;
        handoff.add(() -> { });
        if (Thread.currentThread() != mainThread) {
            mainThread.join(10_000);
        }
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    /** Lets the workers finish for a few seconds, then interrupts them. */
    void stopWorkers() throws InterruptedException {
        workers.shutdown();
        if (!workers.awaitTermination(5, TimeUnit.SECONDS)) {
            workers.shutdownNow();
        }
    }

    boolean isRunning() {
        return running;
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    long currentTick() {
        return currentTick;
    }

    /** Hands work to the main thread, which runs it before its next tick. */
    void handOff(Runnable work) {
        handoff.add(work);
    }

    /** Blocks (off the main thread) until the given tick has run. */
    void awaitTick(long tick) throws InterruptedException {
        synchronized (tickLock) {
            while (running && currentTick < tick) {
                tickLock.wait(100);
            }
        }
    }

    Future<?> submitAsync(Runnable work) {
        return workers.submit(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "An asynchronous action threw an exception", t);
            }
        });
    }

    private void loop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                Runnable work;
                try {
                    work = handoff.poll(wait, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    break;
                }
                if (work != null) {
                    runSafely(work);
                }
                continue;
            }
            tick();
            nextTick += TICK_NANOS;
            if (System.nanoTime() - nextTick > TimeUnit.SECONDS.toNanos(1)) {
                nextTick = System.nanoTime() + TICK_NANOS;
            }
        }
    }

    private void runSafely(Runnable work) {
        try {
            work.run();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "An action on the main thread threw an exception", t);
        }
    }

    private void tick() {
        long tick = currentTick + 1;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Task task : tasks) {
                if (task.nextRun <= tick) due.add(task);
            }
            due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
            for (Task task : due) {
                if (task.period > 0) {
                    task.nextRun = tick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
        currentTick = tick;
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.sync) {
                task.runBody();
            } else if (task.running.compareAndSet(false, true)) {
                workers.execute(() -> {
                    try {
                        task.runBody();
                    } finally {
                        task.running.set(false);
                    }
                });
            }
        }
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    private Task newTask(Plugin plugin, Runnable body, boolean sync, long period) {
        if (plugin == null || body == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException in this case; this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        }
        return new Task(ids.incrementAndGet(), plugin, body, sync, period);
    }

    private Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        Task task = newTask(plugin, body, sync, period);
        synchronized (tasks) {
            task.nextRun = currentTick + Math.max(1, delay);
            tasks.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        Task task = newTask(plugin, body, false, -1);
        // The body starts on a worker at once, not at the next tick as in Bukkit, and it never
        // enters the task list, so cancelTasks does not reach it; only its own cancel() before it
        // starts stops it.
        workers.execute(() -> {
            if (!task.cancelled) task.runBody();
        });
        return task;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero or less becomes 1 here, so the task repeats every tick, whereas Bukkit
        // turns only 0 into 1 and runs a negative period just once.
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> call) {
        FutureTask<T> future = new FutureTask<>(call);
        Task task = schedule(plugin, future, true, 0, -1);
        task.future = future;
        return future;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        List<Task> mine = new ArrayList<>();
        synchronized (tasks) {
            for (Task task : tasks) {
                if (task.plugin == plugin) mine.add(task);
            }
        }
        mine.forEach(Task::cancel);
    }

    /** A scheduled task; cancelling removes it, and cancels the future of a callSyncMethod. */
    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable body;
        final boolean sync;
        final long period;
        final AtomicBoolean running = new AtomicBoolean();
        long nextRun;
        volatile boolean cancelled;
        volatile FutureTask<?> future;

        Task(int id, Plugin plugin, Runnable body, boolean sync, long period) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        void runBody() {
            try {
                body.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (tasks) {
                tasks.remove(this);
            }
            FutureTask<?> f = future;
            if (f != null) f.cancel(false);
        }
    }
}
