// Stand-in for the Paper API: only the members this plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

/**
 * Paper's task also reports its owning plug-in and whether it repeats; this stub has neither.
 */
public interface ScheduledTask {
    CancelledState cancel();
    ExecutionState getExecutionState();

    default boolean isCancelled() {
        ExecutionState state = getExecutionState();
        return state == ExecutionState.CANCELLED || state == ExecutionState.CANCELLED_RUNNING;
    }

    enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY
    }

    enum ExecutionState {
        IDLE, RUNNING, FINISHED, CANCELLED, CANCELLED_RUNNING
    }
}
