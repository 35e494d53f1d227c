package pl.com.galnolix.rad;

/**
 * Stand-in for the remote administration (RAD) service library, which the first commit does not
 * hold: a service through which an administration server takes over the device. It is not rebuilt
 * here; the service is never running, so its state is always {@link ServiceState#rs_Inactive}.
 */
public class RadService {

    public enum ServiceState { rs_Inactive, rs_Active }

    public ServiceState getState() {
        return ServiceState.rs_Inactive;
    }
}
