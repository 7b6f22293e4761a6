// Stand-in for Velocity's API (not served by any registry here): a scheduled task.
package com.velocitypowered.api.scheduler;

/**
 * Velocity's also exposes plugin() and status(); here a task can only be cancelled.
 */
public interface ScheduledTask {
    void cancel();
}
