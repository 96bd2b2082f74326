package net.melroro;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import okhttp3.ConnectionSpec;
import okhttp3.internal.Internal;

/**
 * Handles the connection spec selection.
 */
final class ConnectionSpecSelector {
    private final List connectionSpecs;
    private int nextModeIndex = 0;
    private boolean isFallback;
    private boolean fallbackPossible;

    ConnectionSpecSelector(List connectionSpecs) {
        this.connectionSpecs = connectionSpecs;
    }

    /**
     * Configures the supplied {@link SSLSocket} using the next applicable {@link ConnectionSpec}.
     *
     * <p>Returns the {@link ConnectionSpec} to use.
     */
    ConnectionSpec configureSecureSocket(SSLSocket sslSocket) throws UnknownServiceException {
        ConnectionSpec tlsConfiguration = null;
        // The scan resumes after the last spec chosen. For example, with three specs where spec 0
        // was chosen before, a retry tries 1 and then 2.
        int i = nextModeIndex;
        final int connectionSpecsSize = connectionSpecs.size();
        for (int size = connectionSpecsSize; i < size; i++) {
            ConnectionSpec connectionSpec = (ConnectionSpec) connectionSpecs.get(i);
            if (connectionSpec.isCompatible(sslSocket)) {
                tlsConfiguration = connectionSpec;
                nextModeIndex = i + 1;
                break;
            }
        }
        // Also reached when the list is empty or every remaining spec rejects the socket.
        if (tlsConfiguration == null) {
            // This may be the first time a connection has been attempted and the socket does not
            // support any TLS versions that meet minimum requirements, or this may be a follow up
            // attempt after a fallback handshake failure. Either way, one reason or another we're
            // trying again with a configuration we can accept.
            throw new UnknownServiceException(
                    "Unable to find acceptable protocols. isFallback=" + isFallback
                            + ", modes=" + connectionSpecs
                            + ", supported protocols=" + Arrays.toString(sslSocket.getEnabledProtocols()));
        }

        // Computed after nextModeIndex has advanced, so it asks whether a later spec would also
        // accept this socket, not the one just chosen.
        fallbackPossible = isCompatibleSpecAvailable(sslSocket);
        // isFallback stays true once isRecoverable has run once on this selector.
        Internal.instance.apply(tlsConfiguration, sslSocket, isFallback);
        return tlsConfiguration;
    }

    /**
     * Returns true if {@code e} is an {@link javax.net.ssl.SSLSocketFactory} exception that makes
     * a fallback connection preferable to a retry of the same request.
     */
    boolean isRecoverable(IOException e) {
        // Set before any check, so even an error that is not recoverable makes every later
        // configuration pass true for isFallback.
        isFallback = true;

        // No other compatible spec is left to fall back to.
        if (!fallbackPossible) {
            return false;
        }

        // If there was a protocol problem, don't recover.
        if (e instanceof ProtocolException) {
            return false;
        }

        // If there was an interruption or timeout, don't recover.
        if (e instanceof InterruptedIOException) {
            return false;
        }

        // Look for known client-side or negotiation errors that are unlikely to be fixed by trying
        // again with a different connection spec.
        if (e instanceof SSLHandshakeException) {
            // If the problem was a CertificateException, do not retry.
            if (e.getCause() instanceof CertificateException) {
                return false;
            }
        }

        // A handshake error with any cause other than a CertificateException falls through and is
        // recovered. This test must come before the final one because SSLPeerUnverifiedException
        // is itself an SSLException.
        if (e instanceof SSLPeerUnverifiedException) {
            return false;
        }

        // Other SSL failures are retried with the next spec.
        return e instanceof SSLException;
    }

    /**
     * Returns true if there is an {@link ConnectionSpec} applicable to the provided {@link SSLSocket}.
     */
    private boolean isCompatibleSpecAvailable(SSLSocket socket) {
        int connectionSpecsSize = connectionSpecs.size();
        for (int index = this.nextModeIndex; index < connectionSpecsSize; index++) {
            if (((ConnectionSpec) connectionSpecs.get(index)).isCompatible(socket)) {
                return true;
            }
        }
        return false;
    }
}
