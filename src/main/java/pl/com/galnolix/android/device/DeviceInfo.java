package pl.com.galnolix.android.device;

public class DeviceInfo {
}
