/*
 * Collects the probes that detection assigned to one port name. When more than one probe claims
 * that name, it renders a localized message listing them under the name's label.
 */
package app.ports;

import android.content.Context;

import app.resources.ResourceIds2;
import app.ui.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Group of related serial ports
 */
public class PortGroup {

  private final PortName owner;
  private final ArrayList<PortProbe> probes = new ArrayList<>();

  /**
   * Port name
   */
  public enum PortName {
    COM1("COM1"),
    COM2("COM2"),
    COM3("COM3");

    private final String label;

    PortName(final String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  public PortGroup(final PortName name) {
    owner = name;
  }

  public void addProbe(PortProbe port) {
    probes.add(port);
  }

  public void clear() {
    probes.clear();
  }

  /**
   * Returns the group's own list, not a copy, so changes a caller makes are seen by the group.
   */
  public List<PortProbe> getProbes() {
    return probes;
  }

  /**
   * For each probe, adds a line " - " plus its label, then passes the owner's label and these
   * lines into portConflictFormat. Gives "" for zero or one probe.
   */
  String describeConflicts() {
    if (probes.size() > 1) {
      Context context = AppContext.getContext();
      StringBuilder portsText = new StringBuilder();
      for (PortProbe probe : probes) {
        portsText.append(" - " + context.getString(probe.labelId) + "\n");
      }
      return context.getString(
          ResourceIds2.portConflictFormat, owner.getLabel(), portsText);
    } else {
      return "";
    }
  }

}
