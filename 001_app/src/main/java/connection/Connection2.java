package connection;

import app.mqtt.options.ClientOptions;

import app.mqtt.store.ClientStore;

import app.mqtt4.StatefulClient;

import app.mqtt4.SubscribeScope;

import app.reactive.ReactiveObserver;

/**
 * Client connection contract on top of StatefulClient. It exposes the completion object, the
 * options, the session and the store, and it sends a subscribe-scope request whose results go to a
 * reactive observer.
 */
public interface Connection2 extends StatefulClient {
    java9.util.concurrent.b_2 getCompletion();

    ClientOptions getOptions();

    ClientSession getSession();

    ClientStore getStore();

    void sendRequest(SubscribeScope subscribeScope, ReactiveObserver observer);
}
