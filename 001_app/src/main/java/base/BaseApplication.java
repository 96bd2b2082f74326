package base;

import android.app.Application;

/** The app's Application base; DorsazoApp extends it. */
public class BaseApplication extends Application {
}
