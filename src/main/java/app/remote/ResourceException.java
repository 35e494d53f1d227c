/*
 * Checked exception for resource lookup and setup that keeps the failing resource's name and type,
 * so getMessage can build a localized text for each error kind.
 */
package app.remote;

public class ResourceException extends Exception {
    enum ErrorKind {
        RESOURCE_NOT_FIND,
        RESOURCE_NOT_INITIALIZED
    }

    /**
     * RESOURCE_NOT_FIND is only the field's default, because the constructor always overwrites it.
     */
    private ErrorKind kind = ErrorKind.RESOURCE_NOT_FIND;
    private String detail = "";
    private String resourceName = "";
    private String resourceType = "";

    ResourceException(ErrorKind kind, String resourceName, String resourceType) {
        this.kind = kind;
        this.resourceName = resourceName;
        this.resourceType = resourceType;
    }

    /**
     * The message is composed on each call from kind, and both known kinds include the name and
     * type given to the constructor.
     */
    public String getMessage() {
        switch (kind) {
            case RESOURCE_NOT_FIND:
                return "Zasób nie został znaleziony. Nazwa: " + resourceName + ", typ:" + resourceType;
            case RESOURCE_NOT_INITIALIZED:
                return "Zasób nie został zainicjowany. Nazwa: " + resourceName + ", typ:" + resourceType + ", błąd: " + detail;
            default:
                return "Nieznany typ błędu [" + kind.toString() + "]";
        }
    }
}
