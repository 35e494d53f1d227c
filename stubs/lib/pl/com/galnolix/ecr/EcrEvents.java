package pl.com.galnolix.ecr;

/**
 * Stand-in for the events of the cash-register link (ECR) library (not in the first commit, not
 * rebuilt): the events the sale screen fires on the link.
 */
public class EcrEvents {

    public enum Type { eventECRBeforeSubtotal }
}
