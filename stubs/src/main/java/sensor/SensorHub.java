package sensor;

/**
 * Stand-in for the vendor's sensor hub SDK (sensor.SensorHub), which gathers the readings of the
 * device's sensors: here it keeps the last distance and the last custom value sent by a POS
 * client.
 */
public class SensorHub {
    private static SensorHub instance;
    private float distance = -1f;
    private String customValue;

    public static synchronized SensorHub getInstance() {
        if (instance == null) {
            instance = new SensorHub();
        }
        return instance;
    }

    public synchronized void updateDistance(float value) {
        distance = value;
    }

    public synchronized void handleCustomValue(String value) {
        customValue = value;
    }

    public synchronized float getDistance() {
        return distance;
    }

    public synchronized String getCustomValue() {
        return customValue;
    }
}
