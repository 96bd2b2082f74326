/*
 * Source of a stream, which accepts Subscriber objects through subscribe.
 */
package reactive;

public interface Publisher {
    void subscribe(Subscriber sub);
}
