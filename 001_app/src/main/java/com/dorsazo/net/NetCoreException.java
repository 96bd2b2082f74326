/*
 * Carries a net-layer failure as an IOException with two int tags, a type from the TYPE_ constants
 * and a code from the ERR_ constants, plus a text msg, an optional cause and an optional extra
 * string. The static codeName and typeName turn those ints into short labels used by describe and
 * toString, and any unlisted value falls back to text built from the number. fromResult and from
 * map a NetResult or a ModuleException onto these tags, and isRecoverable marks only three
 * server-availability client codes as recoverable. The tag fields are public and final, so they
 * are fixed at construction.
 */
package com.dorsazo.net;

import app.dorsazo.client.ModuleException;
import app.netclient.NetResult;

import java.io.IOException;

/**
 * The error in net-core.
 *
 * <p>
 * Errors are distinguished by a type and a code.
 * </p>
 * <p>
 * We also provide a text msg to explain error detail.
 * Also if some low level error, we will give a source error.
 * </p>
 */
public class NetCoreException extends IOException {
    /**
     * The six type values are 1 to 6; typeName labels each one and prints any other value as
     * "unknow-" followed by the number.
     */
    public static final int TYPE_CLIENT = 1;
    public static final int TYPE_NETWORK = 2;

    public static final int TYPE_TIMEOUT = 3;
    public static final int TYPE_HTTP = 4;

    public static final int TYPE_SERVER = 5;
    public static final int TYPE_API = 6;

    public final int type;
    public final int code;
    public final String msg;
    /**
     * cause is stored here as well as passed to super, so it is readable both as this field and
     * through getCause.
     */
    public final Throwable cause;
    /**
     * extra is only set through the five-argument constructor; every shorter constructor passes
     * null.
     */
    public final String extra;

    public NetCoreException(int type) {
        // A bare type gets code 0, which is ERR_UNKNOW, and an empty msg; fromResult uses this
        // form for a timeout.
        this(type, 0, "", null, null);
    }

    public NetCoreException(int type, int code) {
        // Only client-type exceptions derive msg from the code: (TYPE_CLIENT, ERR_SSL) gets "ssl",
        // while (TYPE_NETWORK, ERR_SSL) gets an empty msg.
        this(type, code, type == TYPE_CLIENT ? codeName(code) : "", null, null);
    }

    public NetCoreException(int type, int code, String msg) {
        this(type, code, msg, null, null);
    }

    public NetCoreException(int type, int code, String msg, Throwable cause) {
        this(type, code, msg, cause, null);
    }

    public NetCoreException(int type, int code, String msg, Throwable cause, String extra) {
        // IOException(Throwable) sets the inherited message from cause.toString(), or null when
        // there is no cause, so getMessage() can differ from the msg field.
        super(cause);

        this.type = type;
        this.code = code;
        this.msg = msg;
        this.cause = cause;
        this.extra = extra;
    }

    /**
     * Codes share one numbering across the server, API and network groups, so each value names one
     * error whatever the type; ERR_DELAY_API takes 29, after the network codes that end at 28.
     */
    public static final int ERR_UNKNOW = 0;

    // SERVER
    public static final int ERR_SERVER_DISABLE = 1;
    public static final int ERR_SERVER_NOT_INSTALL = 2;
    public static final int ERR_SERVER_CANT_BIND = 3;
    public static final int ERR_SERVER_SIGNATURE_ERROR = 4;
    public static final int ERR_ENV_FILE_ERROR = 5;

    // API
    public static final int ERR_MEDIA_NOT_FOUND = 6;
    public static final int ERR_NODE_NOT_FOUND = 7;
    public static final int ERR_IMPL_BUG = 8;
    public static final int ERR_TIME_NOT_SYNC = 9;
    public static final int ERR_API_SERVER_REFUSED = 10;
    public static final int ERR_DELAY_API = 29;

    // Network
    public static final int ERR_DNS_FAILED = 11;
    public static final int ERR_CONSCRYPT_NOT_FOUND = 12;

    public static final int ERR_SOCKET_TIMEOUT = 13;
    public static final int ERR_CONNECT_REFUSED = 14;
    public static final int ERR_EOF_UNEXCEPTED = 15;
    public static final int ERR_MALFORMED_URL = 16;
    public static final int ERR_PROTOCOL = 17;
    public static final int ERR_SSL = 18;
    public static final int ERR_SSL_HANDSHAKE = 19;
    public static final int ERR_SSL_KEY = 20;
    public static final int ERR_SSL_PEER_UNVERIFIED = 21;
    public static final int ERR_SSL_PROTOCOL = 22;
    public static final int ERR_UNKNOW_HOST = 23;
    public static final int ERR_UNSUPPORTED_ENCODING = 24;

    public static final int ERR_SOCKET = 25;
    public static final int ERR_BLOCKED = 26;
    public static final int ERR_UNREACH = 27;
    public static final int ERR_NETWORK_INTERFACE = 28;

    public static String codeName(int code) {
        switch (code) {
            case ERR_UNKNOW:
                return "unknow";

            case ERR_SERVER_DISABLE:
                return "server-disable";
            case ERR_SERVER_NOT_INSTALL:
                return "server-not-install";
            case ERR_SERVER_CANT_BIND:
                return "server-can't-bind";
            case ERR_SERVER_SIGNATURE_ERROR:
                return "server-signature-error";
            case ERR_ENV_FILE_ERROR:
                return "env-file-error";

            case ERR_MEDIA_NOT_FOUND:
                return "media-not-found";
            case ERR_NODE_NOT_FOUND:
                return "node-not-found";
            case ERR_IMPL_BUG:
                return "impl-bug";
            case ERR_TIME_NOT_SYNC:
                return "time-not-sync";
            case ERR_API_SERVER_REFUSED:
                return "api-server-refused";
            case ERR_DELAY_API:
                return "delay-api";

            case ERR_DNS_FAILED:
                return "dns-failed";
            case ERR_CONSCRYPT_NOT_FOUND:
                return "conscrypt-not-found";

            case ERR_SOCKET_TIMEOUT:
                return "socket-timeout";
            case ERR_CONNECT_REFUSED:
                return "connection-refused";
            case ERR_EOF_UNEXCEPTED:
                return "eof-unexpected";
            case ERR_MALFORMED_URL:
                return "malformed-url";
            case ERR_PROTOCOL:
                return "protocol";
            case ERR_SSL:
                return "ssl";
            case ERR_SSL_HANDSHAKE:
                return "ssl-handshake";
            case ERR_SSL_KEY:
                return "ssl-key";
            case ERR_SSL_PEER_UNVERIFIED:
                return "ssl-peer-unverified";
            case ERR_SSL_PROTOCOL:
                return "ssl-protocol";
            case ERR_UNKNOW_HOST:
                return "unknow-host";
            case ERR_UNSUPPORTED_ENCODING:
                return "unsupported-encoding";

            case ERR_SOCKET:
                return "socket";
            case ERR_BLOCKED:
                return "blocked";
            case ERR_UNREACH:
                return "unreach";
            case ERR_NETWORK_INTERFACE:
                return "network-interface";

            default:
                // Unlisted codes come back as their decimal text, for example codeName(42) gives
                // "42".
                return String.valueOf(code);
        }
    }

    public static NetCoreException fromResult(NetResult res) {
        // Only NetResult types 1 to 4 are mapped; 4 becomes a timeout with code 0, and any other
        // type, including 0, becomes a client impl-bug.
        switch (res.type) {
            case 1:
                return new NetCoreException(TYPE_CLIENT, ERR_SERVER_CANT_BIND);

            case 2:
                return new NetCoreException(TYPE_CLIENT, ERR_SERVER_DISABLE);

            case 3:
                return new NetCoreException(TYPE_CLIENT, ERR_SERVER_NOT_INSTALL);

            case 4:
                return new NetCoreException(TYPE_TIMEOUT);

            default:
                return new NetCoreException(TYPE_CLIENT, ERR_IMPL_BUG);
        }
    }

    /**
     * A server module that can't be had: too old a server reads as disabled, a foreign signature
     * as a signature error, an absent app as not installed, no module in time as can't bind.
     */
    public static NetCoreException from(ModuleException e) {
        // The module exception's message and the exception itself become msg and cause; every code
        // other than 1, 2 and 3 falls to can't-bind.
        switch (e.getCode()) {
            case 1:
                return new NetCoreException(TYPE_CLIENT, ERR_SERVER_DISABLE, e.getMessage(), e);
            case 2:
                return new NetCoreException(TYPE_CLIENT, ERR_SERVER_SIGNATURE_ERROR, e.getMessage(), e);
            case 3:
                return new NetCoreException(TYPE_CLIENT, ERR_SERVER_NOT_INSTALL, e.getMessage(), e);
            default:
                return new NetCoreException(TYPE_CLIENT, ERR_SERVER_CANT_BIND, e.getMessage(), e);
        }
    }

    public static String typeName(int type) {
        switch (type) {
            case TYPE_CLIENT:
                return "client";
            case TYPE_NETWORK:
                return "network";

            case TYPE_TIMEOUT:
                return "timeout";
            case TYPE_HTTP:
                return "http";

            case TYPE_SERVER:
                return "server";
            case TYPE_API:
                return "api";

            default:
                return "unknow-" + type;
        }
    }

    public String describe() {
        // For example TYPE_NETWORK with ERR_DNS_FAILED gives "network/dns-failed"; the code here
        // always goes through codeName, unlike in toString.
        return typeName(type) + "/" + codeName(code);
    }

    public boolean isRecoverable() {
        // Recoverable only for a client type with code not-install, can't-bind or disable; the
        // same codes under another type, or a client signature error, give false.
        if (type == TYPE_CLIENT) {
            switch (code) {
                case ERR_SERVER_NOT_INSTALL:
                case ERR_SERVER_CANT_BIND:
                case ERR_SERVER_DISABLE:
                    return true;

                default:
                    break;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // Client types print the code label and other types print the raw number: ERR_DELAY_API
        // prints as code=delay-api for a client error and as code=29 for an API error.
        if (type == TYPE_CLIENT) {
            return "NetCoreException{" +
                    "type=" + typeName(type) +
                    ", code=" + codeName(code) +
                    ", msg='" + msg + '\'' +
                    ", source=" + cause +
                    '}';
        }
        return "NetCoreException{" +
                "type=" + typeName(type) +
                ", code=" + (code) +
                ", msg='" + msg + '\'' +
                ", source=" + cause +
                '}';
    }
}
