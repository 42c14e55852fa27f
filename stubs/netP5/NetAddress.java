// Stand-in for the netP5 network library of oscP5: only the members that the sketch calls.
package netP5;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetAddress {
  public final InetAddress address;
  public final int port;

  public NetAddress(String host, int port) {
    try {
      address = InetAddress.getByName(host);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException(e);
    }
    this.port = port;
  }
}
