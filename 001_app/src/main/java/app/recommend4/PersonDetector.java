/*
 * Turns proximity distance readings into person-in and person-out notifications for a static
 * listener list. Each reading is passed to SensorHub and then classified: a person counts as in
 * when the distance is above 0.35 and no more than the controller's threshold. Entering notifies 1
 * at once and cancels any pending exit. Leaving schedules a task that notifies 0 after 1500 ms, so
 * a return within that time cancels the exit. start attaches the sensor and delivers readings on
 * the main looper.
 */
package app.recommend4;

import app.task.ActionKey;
import app.task.EmptyEventArgs;
import app.download.TaskFactory;

import android.os.Looper;

import ashy.earl.common.task.Task;

import app.core.Logger2;
import app.recommend.RecommendController;

import sensor.SensorHub;
import proximity.ProximitySensor;

import com.dorsazo.player.base.app.AppContext;

import java.util.ArrayList;
import java.util.List;

public class PersonDetector extends DeviceBase {

    private ProximitySensor detector;

    public interface PersonListener {
        void onPersonState(int state);
    }

    /**
     * Static and shared by every instance; each constructor appends its listener, and nothing here
     * removes one.
     */
    private static final List<PersonListener> listeners=new ArrayList<>();
    /**
     * Starting at -1 makes the first reading always count as a change, so a first reading of "out"
     * schedules a delayed 0.
     */
    private int personState = -1;
    /**
     * When the delayed task runs, it calls resetPersonState on the detector it was built for.
     */
    private static final ActionKey<PersonDetector, EmptyEventArgs> delayPersonOutTask = new ActionKey<PersonDetector, EmptyEventArgs>(PersonDetector.class, "delayPersonOut") {
        @Override
        public Void handle(PersonDetector owner, EmptyEventArgs params) {
            owner.resetPersonState();
            return null;
        }

    };

    public  PersonDetector(PersonListener listener){
        PersonDetector.addListener(listener);
        detector=ProximitySensor.getInstance();
    }

    public static void addListener(PersonListener listener){
        listeners.add(listener);
    }
    private Task outTask;


    private ProximitySensor.ProximityListener sensorListener=new ProximitySensor.ProximityListener() {
        @Override
        public void onStatus(int event) {

        }

        @Override
        public void onVector(float x, float y, float z) {

        }

        @Override
        public void onEvent(int event) {

        }

        @Override
        public void onDistance(float value) {
            SensorHub.getInstance().updateDistance(value);
            int state;
            // With a threshold of 2.0, a reading of 1.0 gives 1, while 0.35, 0.3 and 2.5 each give
            // 0.
            if (value <= RecommendController.getInstance().getDistanceThreshold()&&value>0.35) {
                state = 1;
            } else {
                state = 0;
            }
            if (state != personState) {
                personState = state;
                if (personState == 1) {
                    Logger2.info("recommend","Test Person in");
                    if(outTask!=null){
                        outTask.cancel();
                        outTask=null;
                    }
                    notifyListeners(1);
                } else {
                    Logger2.info("recommend","Test Person Out");
                    if(outTask!=null){
                        outTask.cancel();
                        outTask=null;
                    }
                    // Any earlier exit task is cancelled first, so only one delayed 0 is pending
                    // at a time. For example, in, out and back in within 1.5 s gives listeners 1
                    // and then 1 again, with no 0.
                    outTask= TaskFactory.create(delayPersonOutTask, PersonDetector.this).build();
                    AppContext.getTaskQueue().postDelayed(outTask,1500);
                }
            }
        }

        @Override
        public void onTilt(int event) {

        }
    };

    private static void notifyListeners(int state){
        for(PersonListener listener:listeners){
            listener.onPersonState(state);
        }

    }

    /**
     * Only notifies; personState was already set to 0 when the exit was detected.
     */
    private void resetPersonState() {
        notifyListeners( 0);

    }

    public void start() {
        detector.attach(AppContext.getContext());
        detector.register(sensorListener, Looper.getMainLooper());
    }

}
