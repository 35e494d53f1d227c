package pl.com.galnolix.ecr;

/**
 * Stand-in for a session of the cash-register link (ECR) library (not in the first commit, not
 * rebuilt): the register it talks to and its event bus. No register is connected here, so what is
 * sent goes nowhere and the register never reports changes.
 */
public class EcrSession {

    public final Register ecr = new Register();
    public final EventBus eventBus = new EventBus();

    public static class Register {
        /** Sends the document's data (number, day report number, flags) to the register. */
        public void sendDocumentInfo(Object document, int documentNumber, int dayReportNumber, int flags) {
        }

        /** Whether the register changed the document since the last send. */
        public boolean hasChanges() {
            return false;
        }
    }

    public static class EventBus {
        public void fire(EcrEvents.Type type, long id, boolean fromRegister) {
        }
    }
}
