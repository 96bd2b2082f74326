package app.remote;

// Told by an unstable module's app when a module it was asked to init is ready (its binder) or
// failed (error).
oneway interface InitCallback {
    void onModuleInitFinished(String name, int version, IBinder binder, String error);
}
