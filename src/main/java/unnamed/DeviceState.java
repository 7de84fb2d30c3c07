/*
 * Plain data holder for one device's identity, connection and arming state, output group, outputs
 * and available commands, with no logic.
 */
package unnamed;

import java.util.ArrayList;

public class DeviceState {
    public String name;
    public String serial;
    public String address;
    public boolean online;
    public byte mode;
    public boolean armed;
    public boolean ready;
    public int type;
    public OutputGroup outputGroup;
    public ArrayList<OutputEntry> outputs;
    public ArrayList<CommandIcon> commands;
}
