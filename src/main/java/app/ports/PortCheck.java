package app.ports;

/**
 * A condition on one setting (section/key) under which a PortProbe applies. PortDetector compares
 * the stored value with expected: with inverted false the check holds when the value differs (a
 * device whose DeviceType is not a spoof one), with inverted true when it is equal.
 */
public class PortCheck {
  final String section;
  final String key;
  final String expected;
  final boolean inverted;

  public PortCheck(final String section, final String key, final String expected, final boolean inverted) {
    this.section = section;
    this.key = key;
    this.expected = expected;
    this.inverted = inverted;
  }
}
