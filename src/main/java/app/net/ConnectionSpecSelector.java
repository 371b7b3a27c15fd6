package app.net;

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
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import okhttp3.ConnectionSpec;
import okhttp3.internal.Internal;

/**
 * Selects, from a list of connection specs, the next one that an SSL socket supports, and decides
 * whether a failed connection may be retried with a later spec.
 */
public final class ConnectionSpecSelector {
  public final List<ConnectionSpec> connectionSpecs;

  /** The index of the next connection spec to try. */
  public int nextModeIndex;

  /** Whether a spec after the chosen one still supports the socket. */
  public boolean isFallbackPossible;

  /** Whether a connection attempt has already failed, making later attempts fallbacks. */
  public boolean isFallback;

  public ConnectionSpecSelector(List<ConnectionSpec> connectionSpecs) {
    this.nextModeIndex = 0;
    this.connectionSpecs = connectionSpecs;
  }

  /**
   * Returns the next connection spec that is compatible with the socket.
   *
   * @throws UnknownServiceException if no remaining spec is compatible with the socket.
   */
  public ConnectionSpec configureSecureSocket(SSLSocket sslSocket) throws IOException {
    ConnectionSpec tlsConfiguration = null;
    int i = nextModeIndex;
    // Only specs after the last chosen one are considered. With specs [A, B, C] and A chosen,
    // nextModeIndex becomes 1, so the next call can only pick B or C.
    for (int size = connectionSpecs.size(); i < size; i++) {
      ConnectionSpec connectionSpec = connectionSpecs.get(i);
      if (connectionSpec.isCompatible(sslSocket)) {
        tlsConfiguration = connectionSpec;
        nextModeIndex = i + 1;
        break;
      }
    }

    // Reached when the list is empty or every remaining spec rejects the socket; nextModeIndex
    // stays unchanged.
    if (tlsConfiguration == null) {
      throw new UnknownServiceException(
          "Unable to find acceptable protocols. isFallback=" + isFallback
              + ", modes=" + connectionSpecs
              + ", supported protocols=" + Arrays.toString(sslSocket.getEnabledProtocols()));
    }

    // Must run after nextModeIndex has advanced, so it checks only the specs after the one just
    // chosen.
    isFallbackPossible = supportsRemainingSpecs(sslSocket);

    Internal.instance.apply(tlsConfiguration, sslSocket, isFallback);

    return tlsConfiguration;
  }

  /**
   * Report a failure to complete a connection. Returns true if the connection should be retried
   * using this strategy.
   */
  public boolean connectionFailed(IOException e) {
    // Any future attempt to connect using this strategy will be a fallback attempt.
    isFallback = true;

    // No later spec supports the socket, so there is nothing to fall back to.
    if (!isFallbackPossible) {
      return false;
    }

    // If there was a protocol problem, don't recover.
    if (e instanceof ProtocolException) {
      return false;
    }

    // If there was an interruption or a timeout, don't recover.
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

    // SSLPeerUnverifiedException is itself an SSLException, so this check has to come before the
    // catch-all below.
    if (e instanceof SSLPeerUnverifiedException) {
      return false;
    }

    // Both named subclasses extend SSLException, so this retries any SSLException not excluded
    // above. Every other IOException returns false.
    return e instanceof SSLHandshakeException || e instanceof SSLProtocolException
        || e instanceof SSLException;
  }

  /**
   * Reads nextModeIndex, so the result refers only to specs after the most recent choice.
   */
  public final boolean supportsRemainingSpecs(SSLSocket sslSocket) {
    for (int i = nextModeIndex, size = connectionSpecs.size(); i < size; i++) {
      if (connectionSpecs.get(i).isCompatible(sslSocket)) {
        return true;
      }
    }
    return false;
  }
}
