package proximity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the vendor's ultrasonic distance sensor SDK (proximity.ProximitySensor). It reads
 * the device's proximity sensor through SensorManager and hands each reading to the registered
 * listener as a distance; accuracy changes arrive as a status.
 */
public class ProximitySensor {
    public interface ProximityListener {
        void onStatus(int event);

        void onVector(float x, float y, float z);

        void onEvent(int event);

        void onDistance(float value);

        void onTilt(int event);
    }

    private static ProximitySensor instance;
    private SensorManager sensorManager;
    private SensorEventListener registered;

    public static synchronized ProximitySensor getInstance() {
        if (instance == null) {
            instance = new ProximitySensor();
        }
        return instance;
    }

    public void attach(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Delivers readings to listener on looper's thread; replaces an earlier registration. */
    public void register(final ProximityListener listener, Looper looper) {
        if (sensorManager == null) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor == null) {
            return;
        }
        if (registered != null) {
            sensorManager.unregisterListener(registered);
        }
        registered = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                listener.onDistance(event.values[0]);
            }

            @Override
            public void onAccuracyChanged(Sensor s, int accuracy) {
                listener.onStatus(accuracy);
            }
        };
        sensorManager.registerListener(registered, sensor, SensorManager.SENSOR_DELAY_NORMAL, new Handler(looper));
    }
}
