package app.net;

import app.net.f_2;
import b3.g_2;

import x2.b0_2;
import x2.t_2;
import x2.w_2;
import x2.z_2;

/** Obtains a stream from the chain's stream allocation and proceeds with the request. */
public final class ConnectInterceptor implements t_2 {
  public final w_2 client;

  public ConnectInterceptor(w_2 client) {
    this.client = client;
  }

  @Override public b0_2 intercept(t_2.a_2 chain) {
    g_2 realChain = (g_2) chain;
    z_2 request = realChain.a();
    f_2 streamAllocation = realChain.k();

    // Any value of request.f() other than exactly "GET" turns on doExtensiveHealthChecks; the
    // comparison is case-sensitive.
    boolean doExtensiveHealthChecks = !request.f().equals("GET");

    return realChain.j(request, streamAllocation,
        streamAllocation.i(client, chain, doExtensiveHealthChecks), streamAllocation.d());
  }
}
