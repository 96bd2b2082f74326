/*
 * Declares a fluent client builder: each setter returns the builder for chaining, and build
 * produces the BuiltClient.
 */
package app.mqtt4;

import app.mqttclient.BuiltClient;
import app.mqttclient.ClientConfig;
import app.mqttclient.ClientFilter;

public interface ConnectBuilder {

    ConnectBuilder setConfig(ClientConfig config);
    ConnectBuilder setClientId(String clientIdentifier);


    BuiltClient build();




    ConnectBuilder setUsername(String username);
    ConnectBuilder setKeepAlive(int keepAlive);
    ConnectBuilder setFilter(ClientFilter filter);

}
