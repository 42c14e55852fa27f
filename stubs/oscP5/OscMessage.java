// Stand-in for the oscP5 OSC library: only the members that the sketch calls, handing the OSC
// encoding on to JavaOSC (com.illposed.osc:javaosc-core:0.4).
package oscP5;

import com.illposed.osc.OSCMessage;

public class OscMessage extends OSCMessage {
  public OscMessage(String address) {
    super(address);
  }

  public void add(int value) {
    addArgument(value);
  }

  public void add(float value) {
    addArgument(value);
  }
}
