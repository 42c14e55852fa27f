// Stand-in for the oscP5 OSC library: only the members that the sketch calls. It sends each message
// as one UDP packet from the socket bound on its port.
package oscP5;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import netP5.NetAddress;

public class OscP5 {
  /**
   * Nothing reads this socket, whereas oscP5 passes messages arriving on the port to the parent's
   * oscEvent.
   */
  DatagramSocket socket;

  public OscP5(Object parent, int port) {
    try {
      socket = new DatagramSocket(null);
      socket.bind(new InetSocketAddress(port));
    } catch (SocketException e) {
      // Sends still go out, from a port of the system's choosing.
      System.err.println("OscP5: cannot listen on port " + port + ": " + e.getMessage());
    }
  }

  public void send(OscMessage message, NetAddress address) {
    byte[] bytes = message.getByteArray();
    try {
      socket.send(new DatagramPacket(bytes, bytes.length, address.address, address.port));
    } catch (IOException e) {
      System.err.println("OscP5: " + e.getMessage());
    }
  }
}
