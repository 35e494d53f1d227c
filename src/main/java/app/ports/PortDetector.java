/*
 * Decides, from stored settings, which serial port name (COM1, COM2 or COM3) each configured probe
 * occupies, and gathers the probes under that name so that clashes can be reported. Subclasses
 * supply the probes, the groups and the printer-info service. The constructor calls createPorts
 * and createGroups, so they run before any subclass field initialisers or constructor body.
 * detectPorts must run first, because it clears and refills the groups that hasConflicts and
 * getConflictMessage read. A group holding more than one probe counts as a conflict.
 */
package app.ports;

import android.app.Activity;

import app.ports.PortGroup.PortName;
import k17.ipc.K17Service;
import app.report.ReportException;
import app.resources.ResourceIds2;
import app.ui.AppContext;
import app.ui.PrefsStore;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * Serial port detector
 */
public abstract class PortDetector {
  private final ArrayList<PortProbe> ports;
  private final EnumMap<PortName, PortGroup> groupsByName;

  protected PortDetector() {
    ports = createPorts();
    groupsByName = createGroups();
  }

  protected abstract ArrayList<PortProbe> createPorts();

  protected abstract EnumMap<PortName, PortGroup> createGroups();

  protected abstract K17Service getPrinterInfo(Activity activity);

  /**
   * Returns null when a check fails, when no expected value matches, or when a ReportException is
   * thrown. Otherwise the index of the first matching expected value picks the name. For example,
   * expected {"x","y"} with stored "y" gives index 1, which is COM2. An index above 2 yields null.
   */
  private PortName detectPort(PortProbe probe, PrefsStore prefs, Activity activity) {
    try {
      // let the checks be performed first!
      boolean checksPassed = true;
      // Checks are ANDed together, and the loop stops at the first one that fails.
      for (final PortCheck check : probe.checks) {
        String valueToCheck = prefs.readString(check.section, check.key);
        // A plain check passes when the stored value differs from the expected one; an inverted
        // check passes when it equals it.
        boolean passes = ! check.inverted;
        // For example, a plain check expecting "1" against a stored "1" starts as passing, is
        // flipped to failing, and so rejects the probe.
        if (valueToCheck.equals(check.expected)) {
          passes = ! passes;
        }
        checksPassed &= passes;
        if (! checksPassed) {
          break;
        }
      }

      if (! checksPassed) {
        return null;
      }

      String valueToCheck = "";

      // This one setting is read from the printer service rather than from prefs. Any failure
      // there becomes "0", which is then matched against expected like a stored value.
      if (probe.section.equals("PortSettings") && probe.key.equals("PC2map")) {
        try {
          valueToCheck = String.valueOf(getPrinterInfo(activity).getItemInfo(12));
        } catch (Throwable t) {
          valueToCheck = "0";
        }
      } else {
        valueToCheck = prefs.readString(probe.section, probe.key);
      }

      for (int i = 0; i < probe.expected.length; i++) {
        if (valueToCheck.equals(probe.expected[i])) {
          switch (i) {
            case 0:
              return PortName.COM1;
            case 1:
              return PortName.COM2;
            case 2:
              return PortName.COM3;
            default:
              return null;
          }
        }
      }
    } catch (ReportException e) {
      // do nothing
    }
    return null;
  }

  public PortGroup getGroup(PortName name) {
    return groupsByName.get(name);
  }

  /**
   * Builds one conflict block per group holding more than one probe, each followed by a newline.
   * The hint is appended only if at least one block exists, so the result is empty when there are
   * no conflicts.
   */
  public String getConflictMessage() {
    StringBuilder sb = new StringBuilder();
    for (PortGroup group : groupsByName.values()) {
      if (group.getProbes().size() > 1) {
        sb.append(group.describeConflicts());
        sb.append("\n");
      }
    }
    if (sb.length() > 0) {
      sb.append(AppContext.getContext().getString(ResourceIds2.portConflictHint));
    }
    return sb.toString();
  }

  public boolean hasConflicts() {
    for (PortGroup group : groupsByName.values()) {
      if (group.getProbes().size() > 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares, exactly and case-sensitively, against "section/key" for each probe's own setting and
   * for each of its checks' settings.
   */
  public boolean containsPort(String portPath) {
    for (final PortProbe port : ports) {
      if ((port.section + "/" +port.key).equals(portPath)) {
        return true;
      }
      for (final PortCheck check : port.checks) {
        if ((check.section + "/" + check.key).equals(portPath)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Clearing first keeps repeated calls from piling up probes. A probe whose detected name has no
   * group is dropped.
   */
  public void detectPorts(final PrefsStore prefs, final android.app.Activity activity) {
    for (PortGroup group : groupsByName.values()) {
      group.clear();
    }

    for (PortProbe port : ports) {
      PortName owner = detectPort(port, prefs, activity);
      if (owner != null) {
        PortGroup group = groupsByName.get(owner);
        if (group != null) {
          group.addProbe(port);
        }
      }
    }
  }
}
