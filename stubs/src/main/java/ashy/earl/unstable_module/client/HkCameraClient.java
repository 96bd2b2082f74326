// Stand-in for the Hikvision camera SDK client (vendor SDK and its camera app, not served).
// HkPreview connects to the camera's address on a background thread and reports its stages to
// the listener: "connecting", then "got-preview" once the camera answers, or an error with the
// stage it failed in. notifyError keeps the last error text for the camera app.
package ashy.earl.unstable_module.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HkCameraClient {
    private static HkCameraClient instance;
    private String lastError;

    public static synchronized HkCameraClient getInstance() {
        if (instance == null) {
            instance = new HkCameraClient();
        }
        return instance;
    }

    public void notifyError(String message) {
        lastError = message;
    }

    public String getLastError() {
        return lastError;
    }

    public static class HkPreview extends FrameLayout {
        /** Both stage/error naming styles that callers implement are delivered. */
        public interface PreviewListener {
            default void onStageChanged(HkPreview preview, String stage) {
            }

            default void onStage(HkPreview preview, String stage) {
            }

            default void onPrepareError(HkPreview preview, String stage, int code, String msg) {
            }

            default void onError(HkPreview preview, String stage, int code, String msg) {
            }

            default void onStatusChanged(int status) {
            }

            default void onState(int state) {
            }
        }

        public static final int STATUS_CONNECTED = 3;
        public static final int STATUS_FAILED = 4;
        public static final int ERROR_CONNECT = 1001;

        private final Handler main = new Handler(Looper.getMainLooper());
        private String host;
        private int port;
        private int channel;
        private String user;
        private String password;
        private PreviewListener listener;
        private volatile boolean running;
        private Thread worker;

        public HkPreview(Context context) {
            super(context);
        }

        public void configure(String host, int port, int channel, String user, String password, PreviewListener listener) {
            this.host = host;
            this.port = port;
            this.channel = channel;
            this.user = user;
            this.password = password;
            this.listener = listener;
        }

        public void start() {
            if (running || host == null) {
                return;
            }
            running = true;
            stage("connecting");
            worker = new Thread(() -> {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), 5000);
                    deliver(() -> {
                        status(STATUS_CONNECTED);
                        stage("got-preview");
                    });
                } catch (IOException e) {
                    deliver(() -> {
                        status(STATUS_FAILED);
                        error("connecting", ERROR_CONNECT, e.getMessage());
                    });
                }
            }, "hk-preview");
            worker.start();
        }

        public void stop() {
            running = false;
            worker = null;
        }

        private void deliver(Runnable r) {
            main.post(() -> {
                if (running && listener != null) {
                    r.run();
                }
            });
        }

        private void stage(String stage) {
            if (listener != null) {
                listener.onStageChanged(this, stage);
                listener.onStage(this, stage);
            }
        }

        private void status(int status) {
            listener.onStatusChanged(status);
            listener.onState(status);
        }

        private void error(String stage, int code, String msg) {
            listener.onPrepareError(this, stage, code, msg);
            listener.onError(this, stage, code, msg);
        }
    }
}
