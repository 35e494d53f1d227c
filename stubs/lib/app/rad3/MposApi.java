package app.rad3;

import fiscal.protocol2.AuthResponse;
import fiscal.protocol2.CardInfo;
import fiscal.protocol2.CompanyRecord;
import fiscal.protocol2.DeviceGroup;
import fiscal.protocol2.EanRequest;
import fiscal.protocol2.EanSearchRequest;
import fiscal.protocol2.EnvironmentInfo;
import fiscal.protocol2.EventList;
import fiscal.protocol2.FirmwareEvents;
import fiscal.protocol2.FiscalReceiptRequest;
import fiscal.protocol2.LoyaltyInfo;
import fiscal.protocol2.McuIdRequest;
import fiscal.protocol2.McuLocationRequest;
import fiscal.protocol2.MpLocation;
import fiscal.protocol2.MpVendorInfo;
import fiscal.protocol2.OnlineRequestIdRequest;
import fiscal.protocol2.PhoneRequest;
import fiscal.protocol2.PriceInfo;
import fiscal.protocol2.Product;
import fiscal.protocol2.RadEvents;
import fiscal.protocol2.RadIdRequest;
import fiscal.protocol2.ReceiptDetailsRequest;
import fiscal.protocol2.ReceiptEnvelope;
import fiscal.protocol2.ReceiptRequest;
import fiscal.protocol2.RequestAcceptedResponse;
import fiscal.protocol2.VendorLocationRequest;
import fiscal.protocol2.VersionInfo;
import io.printer.connection.AppLogger;

/**
 * Stand-in for the M-Platform (RAD3) cloud API client, which the first commit does not hold: the
 * client that sends the engine's requests (fiscal.protocol2) to the cloud, encrypted with the
 * session cipher, and reads the replies. Neither the cloud nor its protocol can be had here (no
 * endpoint or frame is known), so every call is answered with a ServerDataException ("no M-Platform
 * server"), and the engine's own error paths run.
 */
public class MposApi {

	private AesCipher cipher;

	public MposApi(AppLogger logger, AesCipher cipher, String serverAddress, Enum<?> mode) {
		this.cipher = cipher;
	}

	/** The session after a new registration: later calls would be encrypted with it. */
	public void updateCipher(AesCipher cipher) {
		this.cipher = cipher;
	}

	private static ServerDataException noServer() {
		return new ServerDataException("no M-Platform server");
	}

	public void sendReceipt(ReceiptDetailsRequest request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public RequestAcceptedResponse diagnostics(DeviceGroup request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public FirmwareEvents getEvents(RadIdRequest request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public void confirmEvents(EventList request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public void resultEvents(RadEvents request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public EnvironmentInfo environment() throws ServerDataException, RejectionException {
		throw noServer();
	}

	public Product eanSearch(EanSearchRequest request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public PriceInfo rpSearch(EanRequest request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public CardInfo card(PhoneRequest request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public VersionInfo version() throws ServerDataException, RejectionException {
		throw noServer();
	}

	public MpLocation mcuidCheck(McuIdRequest request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public AuthResponse register(boolean calculatePrevious, VendorLocationRequest request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public CompanyRecord confirm(MpVendorInfo request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public LoyaltyInfo loyalty() throws ServerDataException, RejectionException {
		throw noServer();
	}

	public ReceiptEnvelope promoCalculate(ReceiptRequest request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public ReceiptEnvelope promoCalculate2(ReceiptRequest request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public void promoCancel(OnlineRequestIdRequest request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public void promoConfirm(FiscalReceiptRequest request) throws ServerDataException, RejectionException {
		throw noServer();
	}

	public void mcuidClear(McuLocationRequest request) throws ServerDataException, RejectionException {
		throw noServer();
	}
}
