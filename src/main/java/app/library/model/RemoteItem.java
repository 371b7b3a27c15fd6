package app.library.model;

import app.remote.SourceKey;

public class RemoteItem extends MediaItem {
  public int serviceType;
  public boolean connected;
  public String serviceUrl;

  public RemoteItem(String id, String peer, int port, boolean secure) {
    this.key = id;
    this.serviceUrl = peer;
    this.serviceType = port;
    this.connected = secure;
  }

  /**
   * Passes address as the key, name as serviceUrl, port as serviceType and secure as connected.
   */
  public RemoteItem(SourceKey source) {
    this(source.address, source.name, source.port, source.secure);
  }
}
