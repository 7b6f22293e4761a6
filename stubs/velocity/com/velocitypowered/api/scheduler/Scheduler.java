// Stand-in for Velocity's API (not served by any registry here): runs tasks after a delay and repeats them
// on background threads; tasksByPlugin lists a plugin's tasks that are still scheduled.
package com.velocitypowered.api.scheduler;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class Scheduler {
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "scheduler");
        t.setDaemon(true);
        return t;
    });
    private final List<Task> tasks = new CopyOnWriteArrayList<>();

    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new TaskBuilder(plugin, runnable);
    }

    public Collection<ScheduledTask> tasksByPlugin(Object plugin) {
        return tasks.stream().filter(t -> t.plugin == plugin && !t.future.isDone()).collect(Collectors.toList());
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    private record Task(Object plugin, Future<?> future) implements ScheduledTask {
        @Override
        public void cancel() {
            future.cancel(false);
        }
    }

    public final class TaskBuilder {
        private final Object plugin;
        private final Runnable runnable;
        private Duration delay = Duration.ZERO;
        private Duration repeat = Duration.ZERO;

        private TaskBuilder(Object plugin, Runnable runnable) {
            this.plugin = plugin;
            this.runnable = runnable;
        }

        public TaskBuilder delay(Duration delay) {
            this.delay = delay;
            return this;
        }

        public TaskBuilder repeat(Duration repeat) {
            this.repeat = repeat;
            return this;
        }

        public ScheduledTask schedule() {
            // A task that throws is not logged here, and a repeating one stops for good, because
            // the executor keeps the exception in its future; Velocity's scheduler logs the
            // exception and keeps repeating the task.
            Future<?> future = repeat.isZero()
                    ? executor.schedule(runnable, delay.toMillis(), TimeUnit.MILLISECONDS)
                    : executor.scheduleAtFixedRate(runnable, delay.toMillis(), repeat.toMillis(), TimeUnit.MILLISECONDS);
            Task task = new Task(plugin, future);
            tasks.add(task);
            return task;
        }
    }
}
