package pl.com.galnolix.ecr;

/**
 * Stand-in for the listener side of the cash-register link (ECR) library, which the first commit
 * does not hold and which is not rebuilt: the states the link reports. With no register connected
 * the link is never active.
 */
public interface EcrListener {

    enum Status { rs_Inactive, rs_Active }
}
