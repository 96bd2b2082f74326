package app.remote;

import app.remote.InitCallback;

// The service of an app that serves unstable modules (<pkg>/ashy.earl.unstable.UnstableModuleService):
// modules are inited and released by name; results come through the callback.
interface DataHelper {
    void setCallback(InitCallback callback);
    void initModule(String name);
    void releaseModule(String name);
}
