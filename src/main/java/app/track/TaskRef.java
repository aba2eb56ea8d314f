package app.track;

/**
 * Pairs a TrackStatistics with a mode number; getValue returns the task's startMillis whatever the
 * mode, or 0 when the task is null.
 */
public final class TaskRef {
    public final int mode;
    public TrackStatistics task;

    public TaskRef(TrackStatistics task, int mode) {
        this.mode = mode;
        // Every mode, including unknown ones, stores the task the same way.
        switch (mode) {
            case 0:
            case 1:
                this.task = task;
                break;
            default:
                this.task = task;
        }

    }

    public final long getValue() {
        // Each branch returns the same value, so the mode does not change the result.
        switch (mode) {
            case 0:
                return (task != null) ? task.startMillis : 0;
            case 1:
                return (task != null) ? task.startMillis : 0;
            default:
                return (task != null) ? task.startMillis : 0;
        }
    }
}
