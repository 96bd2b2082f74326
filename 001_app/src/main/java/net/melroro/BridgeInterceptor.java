/*
 * Takes the request and stream allocation from the chain and returns whatever the chain's h call
 * yields, passing the request on as received.
 */
package net.melroro;

import java.io.IOException;

import u9.A_2;
import u9.D_2;
import u9.G_2;
import u9.I_2;

public final class BridgeInterceptor implements u9.A_2 {
    public final D_2 cookieJar;

    public BridgeInterceptor(D_2 cookieJar) {
        this.cookieJar = cookieJar;
    }

    @Override
    public I_2 a(A_2.a_2 chain) throws IOException {
        y9.g_2 realChain = (y9.g_2) chain;
        G_2 userRequest = realChain.c();

        k_2 streamAllocation = realChain.i();
        // The last argument is true for any method other than exactly "GET". For example, "POST"
        // gives true, and "get" also gives true because equals is case-sensitive.
        I_2 networkResponse = realChain.h(userRequest, streamAllocation, streamAllocation.k(chain, userRequest.g().equals("GET") == false));

        return networkResponse;
    }
}
