package app.library.model;

import app.remote.SourceKey;

public class RemoteItem extends MediaItem {
  public int inputIndex;
  public boolean connected;
  public String serviceUrl;

  public RemoteItem(String id, String peer, int inputIndex, boolean secure) {
    this.key = id;
    this.serviceUrl = peer;
    this.inputIndex = inputIndex;
    this.connected = secure;
  }

  /**
   * Passes address as the key, name as serviceUrl, port as inputIndex and secure as connected.
   */
  public RemoteItem(SourceKey source) {
    this(source.address, source.name, source.port, source.secure);
  }
}
