// Paints the progress box; task 99 then wakes the BookmarkSync that waits for it.
public final class ProgressTask implements Runnable {
    private final int task;

    public ProgressTask(int task) {
        this.task = task;
    }

    public void run() {
        Browser.instance.repaintNow();
        if (task == 99) {
            BookmarkSync.wakeWaiter();
        }
    }
}
