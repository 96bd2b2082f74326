package app.demo;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands play-list events (a type such as "single", the group key, how long to show, the sender's
 * sequence and time, and the screens they are meant for) from whatever posts them to the
 * receivers, on the main thread.
 */
public class PlaylistBus {

    public interface MessageReceiver {
        void receiveMessage(String type, String groupKey, long showDuration, long sequence, long timestamp,
                            List targetScreenIds);
    }

    private static final PlaylistBus sInstance = new PlaylistBus();

    private final List<MessageReceiver> receivers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static PlaylistBus getInstance() {
        return sInstance;
    }

    public void addReceiver(MessageReceiver receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void removeReceiver(MessageReceiver receiver) {
        receivers.remove(receiver);
    }

    public void post(String type, String groupKey, long showDuration, long sequence, long timestamp,
                     List targetScreenIds) {
        handler.post(() -> {
            for (MessageReceiver receiver : receivers) {
                receiver.receiveMessage(type, groupKey, showDuration, sequence, timestamp, targetScreenIds);
            }
        });
    }
}
