/*
 * Wraps one MqttConnectOptions and exposes its keep-alive, clean-session and restrictions values.
 * equals and hashCode defer entirely to those options, so two wrappers of equal options compare
 * equal. Instances come either from create, which builds options from separate settings, or from
 * wrap, which takes options exactly as given. DEFAULT is built in the static block with keep alive
 * 60, a clean session and MqttVersion.DEFAULT, and with no auth or will message. toString lists
 * the settings and adds the simpleAuth part only when the options carry auth info.
 */
package app.mqtt.connect;

import api.MqttPacket;
import api.Restrictions;

import auth.SimpleAuthInfo;

import authview.SimpleAuths;

import connection.MqttConnectOptions;
import connection.MqttVersion;

import properties.MqttProperties;

import publish.WillPublish;

import simpleauth.SimpleAuth;

import will.WillMessage;

public class MqttConnect implements MqttPacket {
    public static final MqttConnect DEFAULT;
    private final MqttConnectOptions options;

    static MqttConnect create(int keepAlive, boolean cleanSession, MqttVersion restrictions, SimpleAuthInfo simpleAuth, WillMessage willMessage) {
        return new MqttConnect(createOptions(keepAlive, cleanSession, restrictions, simpleAuth, willMessage));
    }

    // The third argument is 0 for a clean session, otherwise the largest unsigned 32-bit value.
    private static MqttConnectOptions createOptions(int keepAlive, boolean cleanSession, MqttVersion restrictions, SimpleAuthInfo simpleAuth, WillMessage willMessage) {
        // null fills the slot between the auth info and the will message, and the properties are
        // always MqttProperties.DEFAULT.
        return new MqttConnectOptions(keepAlive, cleanSession, cleanSession ? 0L : 4294967295L, restrictions, simpleAuth, null, willMessage, MqttProperties.DEFAULT);
    }

    private MqttConnect(MqttConnectOptions options) {
        this.options = options;
    }

    private String describe() {
        SimpleAuth simpleAuth = buildSimpleAuth();
        WillPublish willPublish = this.buildWillPublish();
        Restrictions restrictions = this.getRestrictions();
        return "keepAlive=" + this.getKeepAlive() + ", cleanSession=" + this.isCleanSession() + ", restrictions=" + restrictions + (simpleAuth == null ? "" : ", simpleAuth=" + simpleAuth) + (willPublish == null ? "" : ", willPublish=" + willPublish);
    }

    private SimpleAuth buildSimpleAuth() {
        SimpleAuthInfo simpleAuthInfo = this.options.getSimpleAuth();
        // Without auth info the result is null, and describe then leaves it out of the string.
        return simpleAuthInfo == null ? null : SimpleAuths.of(simpleAuthInfo);
    }

    private WillPublish buildWillPublish() {
        options.getWillPublish();
        return null;
    }

    /**
     * Unlike create, no session expiry is derived here and no defaults are filled in.
     */
    public static MqttConnect wrap(MqttConnectOptions options) {
        return new MqttConnect(options);
    }

    public MqttConnectOptions getOptions() {
        return this.options;
    }

    public int getKeepAlive() {
        return this.options.getKeepAlive();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof MqttConnect)) {
            return false;
        } else {
            MqttConnect other = (MqttConnect) o;
            return this.options.equals(other.options);
        }
    }

    public boolean isCleanSession() {
        return this.options.isCleanSession();
    }

    public Restrictions getRestrictions() {
        return this.options.getRestrictions();
    }

    public int hashCode() {
        return this.options.hashCode();
    }

    public String toString() {
        return "MqttConnect{" + this.describe() + "}";
    }

    static {
        // DEFAULT is assigned during class initialization, so create and createOptions run once
        // before any caller can read it.
        DEFAULT = create(60, true, MqttVersion.DEFAULT, null, null);
    }
}
