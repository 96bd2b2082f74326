package remote;

// A client of the server app's debug module; the server holds it to see the client die.
interface DebugCallback {
}
