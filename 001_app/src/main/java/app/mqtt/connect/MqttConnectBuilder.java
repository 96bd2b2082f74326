/*
 * Collects connect settings, starting from keep alive 60, a clean session and MqttVersion.DEFAULT,
 * and turns them into an MqttConnect through MqttConnect.create with no will message. Setters
 * return getBuilder() so that subclasses can chain calls. FunctionBuilder returns itself from
 * getBuilder, and its create() passes the built MqttConnect through the stored mapper.
 */
package app.mqtt.connect;

import api.MqttBuilder;

import auth.SimpleAuthInfo;

import connection.MqttVersion;

import function.Function;

import validation.Validators;

public abstract class MqttConnectBuilder {
    private int keepAlive = 60;
    private boolean cleanSession = true;
    private MqttVersion restrictions;
    private SimpleAuthInfo simpleAuth;

    MqttConnectBuilder() {
        this.restrictions = MqttVersion.DEFAULT;
    }

    public MqttConnectBuilder setKeepAlive(int keepAlive) {
        // Keep alive is stored only as the value returned by Validators.checkValue.
        this.keepAlive = Validators.checkValue(keepAlive, "Keep alive");
        return this.getBuilder();
    }

    abstract MqttConnectBuilder getBuilder();

    public MqttConnectBuilder setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
        return this.getBuilder();
    }

    public MqttConnect build() {
        return MqttConnect.create(this.keepAlive, this.cleanSession, this.restrictions, this.simpleAuth, null);
    }

    public static class FunctionBuilder extends MqttConnectBuilder implements MqttBuilder {
        private final Function mapper;

        public FunctionBuilder(Function mapper) {
            this.mapper = mapper;
        }

        @Override
        public Object create() {
            MqttConnect v = this.build();
            return this.mapper.apply(v);
        }

        @Override
        FunctionBuilder getBuilder() {
            return this;
        }
    }
}
