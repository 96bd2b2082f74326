package app.dorsazo.ipc;

// The server app's main service (com.dorsazo.server.app.DorsazoServer): its version and the
// binders of its modules by name ("netcore", "im", "report", "screen").
interface IDorsazoService {
    int getVersion();
    IBinder getBinder(String name);
}
