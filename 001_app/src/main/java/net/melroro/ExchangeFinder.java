package net.melroro;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

import u9.A_2;
import u9.D_2;
import u9.K_2;
import u9.w_2;

final class ExchangeFinder {
    private final k_2 streamAllocation;
    private final g_2 connectionPool;
    private final u9.a_2 address;

    private final u9.g_2 call;

    private final w_2 eventListener;
    private final j_2 routeSelector;

    private e_2 connection;
    private K_2 nextRoute;

    private boolean noNewStreams;

    private j_2.a_2 routeSelection;

    ExchangeFinder(k_2 streamAllocation, g_2 connectionPool, u9.a_2 address, u9.g_2 call, w_2 eventListener) {
        this.streamAllocation = streamAllocation;
        this.connectionPool = connectionPool;
        this.address = address;
        this.call = call;
        this.eventListener = eventListener;

        // Built once per finder, so route selection state carries over across repeated
        // findConnection calls.
        this.routeSelector = new j_2(address, connectionPool.e, call, eventListener);
    }

    /**
     * 成功的话，会调用 {@link e_2#p(D_2, A_2.a_2)}
     * 创建 {@link y9.c_2}
     */
    public y9.c_2 newHttpCodec(D_2 client, A_2.a_2 chain, boolean doExtensiveHealthChecks) {
        int connectTimeout = chain.e();
        int readTimeout = chain.b();
        int writeTimeout = chain.d();
        int pingIntervalMillis = client.w();
        boolean connectionRetryEnabled = client.C();

        try {
            e_2 headConnection = findHealthyConnection(connectTimeout, readTimeout, writeTimeout,
                    pingIntervalMillis, connectionRetryEnabled, doExtensiveHealthChecks);
            // 主要是调用 e_2.p()
            return headConnection.p(client, chain);
        } catch (i_2 e) {
            // Both failure paths block new streams before rethrowing. IOExceptions are wrapped so
            // callers see only i_2.
            markNoNewStreams();
            throw e;
        } catch (IOException e) {
            markNoNewStreams();
            throw new i_2(e);
        }
    }

    /**
     * Returns a connection that passed the health check; an unhealthy candidate is dropped and
     * another one is looked up.
     */
    private e_2 findHealthyConnection(int connectTimeout, int readTimeout,
                                                              int writeTimeout, int pingIntervalMillis, boolean connectionRetryEnabled,
                                                              boolean doExtensiveHealthChecks) throws IOException {
        // There is no attempt limit: the loop ends only by returning a candidate or by
        // findConnection throwing.
        while (true) {
            e_2 candidate = findConnection(connectTimeout, readTimeout, writeTimeout,
                    pingIntervalMillis, connectionRetryEnabled);

            // If this is a brand new connection, we can skip the extensive health checks.
            synchronized (connectionPool) {
                // Under the pool lock, a candidate with m == 0 and o() false is returned without
                // calling n().
                if (candidate.m == 0 && !candidate.o()) {
                    return candidate;
                }
            }

            // Check that the connection is still good. If it isn't, start again.
            // 检测连接是否健康，不健康的话需要再筛选可用的连接
            if (!candidate.n(doExtensiveHealthChecks)) {
                candidate.r();
                continue;
            }

            return candidate;
        }
    }

    /**
     * 保证分配的连接入参要么从池中复用，要么新建立的
     * <p>
     * 不保证连接的健康度，如果从连接池中复用的情况下，可能传递过去的连接已经失效
     */
    private e_2 findConnection(int connectTimeout, int readTimeout, int writeTimeout,
                                                   int pingIntervalMillis, boolean connectionRetryEnabled) throws IOException {
        e_2 releasedConnection;
        boolean foundPooledConnection = false;
        e_2 result;
        Socket toClose;
        K_2 selectedRoute = null;
        synchronized (connectionPool) {
            if (streamAllocation.i()) {
                throw new IOException("Canceled");
            }

            noNewStreams = false; // Permission to create a new stream.

            // Attempt to use an already-allocated connection. We need to be careful here because our
            // already-allocated connection may have been restricted from creating new streams.
            releasedConnection = streamAllocation.i;
            toClose = releasedConnection != null && releasedConnection.k ? streamAllocation.n() : null;

            // 如果连接是非空的，就返回已经分配的连接
            result = streamAllocation.i;
            // Clearing releasedConnection makes the release event below fire only when
            // streamAllocation.i is null after the toClose step.
            if (result != null) {
                releasedConnection = null;
            }

            // Attempt to get a connection from the pool.
            if (result == null) {
                // 在连接池中找寻一个 address 匹配的连接
                if (connectionPool.h(address, streamAllocation, null, false)) {
                    foundPooledConnection = true;
                    result = streamAllocation.i;
                } else if (nextRoute != null) {
                    selectedRoute = nextRoute;
                    nextRoute = null;
                } else if (isCurrentConnectionReusable()) {
                    selectedRoute = streamAllocation.i.s();
                }
            }
        }
        // Closing and listener callbacks run outside the pool lock, so no I/O or callbacks happen
        // while it is held.
        v9.e_2.h(toClose);

        if (releasedConnection != null) {
            eventListener.i(call, releasedConnection);
        }

        if (foundPooledConnection) {
            eventListener.h(call, result);
        }
        if (result != null) {
            // If we found an already-allocated or pooled connection, we're done.
            return result;
        }

        // If we need a route selection, make one.
        boolean newRouteSelection = false;
        // A new selection is made only when no route was picked and the current selection is
        // missing or b() reports nothing left.
        if (selectedRoute == null && (routeSelection == null || !routeSelection.b())) {
            newRouteSelection = true;
            routeSelection = routeSelector.d();
        }

        List routes = null;
        synchronized (connectionPool) {
            // Cancellation is checked again because the lock was released while the route
            // selection was made.
            if (streamAllocation.i()) {
                throw new IOException("Canceled");
            }

            if (newRouteSelection) {
                // With the new route selection, make another attempt at getting a connection from
                // the pool.
                // 从连接池中获取连接，看是否有合适的
                routes = routeSelection.a();
                if (connectionPool.h(address, streamAllocation, routes, false)) {
                    foundPooledConnection = true;
                    result = streamAllocation.i;
                }
            }

            if (!foundPooledConnection) {
                if (selectedRoute == null) {
                    // c() is called only when no route was picked earlier.
                    selectedRoute = routeSelection.c();
                }

                // Create a connection and remember it while it connects.
                result = new e_2(connectionPool, selectedRoute);

                // Set while the new connection connects and cleared in the last locked block, so
                // currentConnection() reports only that in-progress connection.
                connection = result;
            }
        }

        // If we found a pooled connection on the 2nd time around, we're done.
        if (foundPooledConnection) {
            eventListener.h(call, result);
            return result;
        }

        // 建立连接
        result.e(connectTimeout, readTimeout, writeTimeout, pingIntervalMillis,
                connectionRetryEnabled, call, eventListener);
        // Runs only after the connect call has returned, and outside the pool lock.
        connectionPool.e.a(result.s());

        Socket socket = null;
        synchronized (connectionPool) {
            // Cleared before either branch, so currentConnection() never returns a connection that
            // has finished connecting.
            connection = null;
            // Last attempt at getting a pooled connection.
            if (connectionPool.h(address, streamAllocation, routes, true)) {
                // We lost the race! Close the connection we created and return the pooled connection.
                result.k = true;
                // The socket of the connection just built is closed after the lock, and its route
                // is kept as nextRoute for a later attempt.
                socket = result.u();
                result = streamAllocation.i;
                nextRoute = selectedRoute;
            } else {
                // The new connection is added to the pool and assigned with streamAllocation.a in
                // one locked step.
                connectionPool.g(result);
                streamAllocation.a(result);
            }
        }
        // socket stays null when the new connection was kept, so nothing is closed.
        v9.e_2.h(socket);

        eventListener.h(call, result);
        return result;
    }

    /**
     * Returns true if there is a route left to try.
     */
    boolean hasRouteToTry() {
        synchronized (connectionPool) {
            if (nextRoute != null) {
                return true;
            }

            if (isCurrentConnectionReusable()) {
                // Lazily return the route from the existing connection.
                nextRoute = streamAllocation.i.s();
                return true;
            }

            // Otherwise a current route is useless but there may be more routes to try.
            return (routeSelection != null && routeSelection.b()) || routeSelector.b();
        }
    }

    e_2 currentConnection() {
        return connection;
    }

    boolean isNoNewStreams() {
        // Read and written under the pool lock, the same lock findConnection holds when it clears
        // the flag.
        synchronized (connectionPool) {
            return noNewStreams;
        }
    }

    /**
     * Sets the no-new-streams flag; it is cleared again when a connection is looked up.
     */
    void markNoNewStreams() {
        synchronized (connectionPool) {
            noNewStreams = true;
        }
    }

    private boolean isCurrentConnectionReusable() {
        e_2 conn = streamAllocation.i;
        // Reusable only when the allocated connection has l == 0 and its route's l() matches the
        // address's l() under v9.e_2.E.
        return conn != null && conn.l == 0 && v9.e_2.E(conn.s().a().l(), address.l());
    }
}
