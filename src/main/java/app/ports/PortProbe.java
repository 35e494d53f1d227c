package app.ports;

public class PortProbe {
  public final static String[] KNOWN_PORTS = {"UNIX:pl.aldelin.k17.ports.ext1",
      "UNIX:pl.aldelin.k17.ports.ext2",
      "UNIX:pl.aldelin.k17.ports.ext3"};
  private final static PortCheck[] NO_CHECKS = new PortCheck[0];

  // i18n label
  public final int labelId;

  // setting that holds the port value
  final String section;
  final String key;

  // expected values (case sensitive); the index selects COM1, COM2 or COM3
  final String[] expected;

  // conditions used to detect if the port is here
  final PortCheck[] checks;

  public PortProbe(final int labelId, final String section, final String key,
      final String[] expected, final PortCheck[] checks) {
    this.labelId = labelId;
    this.section = section;
    this.key = key;
    this.expected = expected;
    // A null check array becomes the shared empty array, so the detection loop never needs a null
    // test.
    this.checks = checks == null ? NO_CHECKS : checks;
  }
}
