package fiscal.printer2;

/**
 * Immutable operator (cashier) data handed to the printer: login name, first and family name,
 * database id and external id, each returned as given.
 */
class OperatorData implements FiscalPrinter.Cashier {

    private final String name;
    private final String firstName;
    private final String familyName;
    private final String dbId;
    private final String externalId;

    public OperatorData(String name, String firstName, String familyName, String dbId, String externalId) {
        this.name = name;
        this.firstName = firstName;
        this.familyName = familyName;
        this.dbId = dbId;
        this.externalId = externalId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getFamilyName() {
        return familyName;
    }

    @Override
    public String getDbId() {
        return dbId;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }
}
