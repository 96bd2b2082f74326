package ashy.earl.player;

/**
 * A scheduler with no item of its own: it never takes its player from the schedulers after it.
 */
public class IdleScheduler extends PlayScheduler {
    public IdleScheduler(String logTag) {
        super(logTag);
    }

    @Override
    public void dumpPlayList(StringBuilder sb, String pre) {
        sb.append(pre).append("No item").append('\n');
    }

    @Override
    protected void onOkPlayChanged(boolean playable, ScheduleInfo info) {
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
    }
}
