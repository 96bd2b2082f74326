/*
 * Receives an event string reported about one speaker connection.
 */
package app.audio;

public interface EventSink {

    void report(SpeakerConnection who, String event);

}
