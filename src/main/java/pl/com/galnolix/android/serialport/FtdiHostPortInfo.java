package pl.com.galnolix.android.serialport;

class FtdiHostPortInfo implements SerialPortInfo {
	private final e1.b_2.e_2 info;

	FtdiHostPortInfo( e1.b_2.e_2 info ) {
		this.info = info;
	}

	@Override
	public PortType getType() {
		return PortType.FTDIHost;
	}

	@Override
	public String getKey() {
		// The key is built from info.e.
		return PortType.FTDIHost.toString() + ":" + info.e;
	}

	@Override
	public String getAddress() {
		return info.e;
	}

}
