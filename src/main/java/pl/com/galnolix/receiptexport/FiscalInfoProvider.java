/*
 * Supplies the device, vendor and location data behind the InfoProvider interface, reading most
 * values on each call from TPK settings, the app context, the POS database or a PIN file. The
 * constructor decides once whether the address and name fields come from the FromFiscal setting
 * keys or the plain ones. The address, name and MCUID getters catch a failed read, log it and
 * return an empty string instead. getMpuid hashes the custom id with the serial number, and
 * getVendorCode maps the detected device type to a vendor code.
 */
package pl.com.galnolix.receiptexport;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import app.ui.AppContext;
import app.catalog.EntityList;
import app.catalog.PaymentForm;
import datetime.DateUtils;
import app.db.DatabaseException;
import app.db.PosDatabase;
import device2.DeviceTypeDetector.DeviceType;
import io.printer.connection.AppLogger;
import app.resources.ResourceIds2;
import app.version.Version;

/**
 * Dostarczenie dane o urządzeniu i sprzedwcy na podstawie dnaych urządzenia.
 */
class FiscalInfoProvider implements InfoProvider {
	/**
	 * Package-visible vendor codes returned by getVendorCode.
	 */
	final String nvtsmCode = "NVTSM";
	final String elzabCode = "ELZAB";
	private AppLogger logger = ExportService.getLogger( ExportService.tpkName );
	private final String serialNumber;
	private final PosDatabase store;
	private final String customId;
	/** Czy używać danych z fiskala */
	private boolean useFiscal;

	FiscalInfoProvider(String serialNumber, PosDatabase store, String customId) {
		this.serialNumber = serialNumber;
		this.store = store;
		this.customId = customId;

		try {
			// Any non-empty FullNameFromFiscal value switches all six address and name getters to
			// their FromFiscal keys; if this read throws, useFiscal keeps its default false.
			String s = ExportUtils.readTpkSetting( "FullNameFromFiscal" );
			useFiscal = s == null ? false : !s.isEmpty();
		} catch (Exception e) {
			logger.logWithCause( Level.SEVERE, AppContext.getContext().getResources().getString( ResourceIds2.fullNameReadError ) + e.getMessage(), e );
		}
	}

	@Override
	public String getSerialNumber() { return serialNumber; }

	@Override
	public String getLocationId() {
		// LocationId defaults to an empty string when it is not set.
		return AppContext.getInstance().getSettings().getString("TPK", "LocationId", "");
	}

	@Override
	public Long getTimestamp() {
		Calendar localTimeNFZ = DateUtils.now().toCalendar();
		// Integer division drops the milliseconds, giving whole epoch seconds: 5,999 ms becomes 5.
		return localTimeNFZ.getTimeInMillis() / 1000 ;
	}

	@Override
	public String getMpuid() {
		// Example: customId "42" and serial "AB1" give "T42PAB1K"; the hex SHA-256 of that string
		// is the id, so it stays stable while both inputs stay the same.
		String crc32str = "T" + customId + "P" + serialNumber + "K";
		return ExportUtils.sha256Hex( crc32str );
	}

	@Override
	public String getStreet() {
		String s = "";
		try {
			s = ExportUtils.readTpkSetting( useFiscal ? "StreetFromFiscal" : "Street" );
		} catch (Exception e) {
			logger.logWithCause( Level.SEVERE, AppContext.getContext().getResources().getString( ResourceIds2.streetReadError ) + e.getMessage(), e );
		}
		return s;
	}

	@Override
	public String getReceiptNumber() {
		try {
			// The receipt count is passed as the position to getDocumentAt; any Throwable,
			// including one from a null document, is logged and yields an empty string.
			int index = store.countByType( PosDatabase.DocumentType.dtReceipt );
			return String.valueOf( store.getDocumentAt( index, -1 ).getNumber() );
		} catch ( Throwable e ) {
			logger.log( Level.SEVERE, e.getMessage() );
		}
		return "";
	}

	@Override
	public String getVersionString() {
		Version version = AppContext.getInstance().getVersion();
		return version.getBaseVersion() + "." + version.getMajor() + "." + version.getMinor() + "." +
			Integer.toString( version.getPatch() );
	}

	@Override
	public Map<String /* payform_id */, String /* payform_desc */> getPrinterNames() {
		Map<String, String> map = new HashMap<>();
		EntityList entityList = null;
		try {
			entityList = AppContext.getInstance().getDatabase().getPaymentForms( true, true, true );
		} catch (DatabaseException e) {
			logger.logWithCause( Level.SEVERE, AppContext.getContext().getResources().getString( ResourceIds2.paymentFormsReadError ) + e.getMessage(), e );
		}
		// A failed payment form query leaves entityList null, which gives zero iterations and an
		// empty map.
		int n = entityList == null ? 0 : entityList.size();
		for ( int i = 0; i < n; i++ ) {
			try {
				PaymentForm paymentForm = (PaymentForm) entityList.get( i );
				map.put( String.valueOf( paymentForm.getId() ), paymentForm.getName() );
			} catch ( Throwable e ) {
				logger.log( Level.SEVERE, e.getMessage() );
				break;
			}
		}
		// The TreeMap orders ids as strings, so "10" comes before "2".
		Map<String, String> treeMap = new TreeMap<String, String>(map);
		treeMap.putAll(map);

		return treeMap;
	}

	@Override
	public String getSource() {
		return  "apd";
	}

	@Override
	public String getMcuId() {
		String mcuid = "";
		try {
			mcuid = ExportUtils.readTpkSetting( "MCUID" );
		} catch (Exception e) {
			// Unlike the other setting reads, this logs only the message, without the exception
			// cause.
			logger.log( Level.SEVERE, AppContext.getContext().getResources().getString( ResourceIds2.mcuidReadError ) + e.getMessage() );
		}
		return mcuid;
	}

	@Override
	public String getDeviceModel() {
		// The model string is the DeviceType's toString, which for an enum without an override is
		// the constant name.
		return AppContext.getInstance().getDeviceDetector().getDeviceType().toString();
	}

	@Override
	public String getFullName() {
		String s = "";
		try {
			s = ExportUtils.readTpkSetting( useFiscal ? "FullNameFromFiscal" : "FullName" );
		} catch (Exception e) {
			logger.logWithCause( Level.SEVERE, AppContext.getContext().getResources().getString( ResourceIds2.fullNameReadError ) + e.getMessage(), e );
		}
		return s;
	}

	@Override
	public String getPin() {
		// This method catches nothing, so any exception from reading or unscrambling tpk_pin.dat
		// reaches the caller.
		return ExportUtils.unscramble( ExportUtils.readFileText( ExportUtils.getDataDir(), "tpk_pin.dat" ) );
	}

	@Override
	public String getLocal() {
		String s = "";
		try {
			s = ExportUtils.readTpkSetting( useFiscal ? "LocalFromFiscal" : "Local" );
		} catch (Exception e) {
			logger.logWithCause( Level.SEVERE, AppContext.getContext().getResources().getString( ResourceIds2.localReadError ) + e.getMessage(), e );
		}
		return s;
	}

	@Override
	public String getCustomId() {
		return customId;
	}

	@Override
	public String getCity() {
		String s = "";
		try {
			s = ExportUtils.readTpkSetting( useFiscal ? "CityFromFiscal" : "City" );
		} catch (Exception e) {
			logger.logWithCause( Level.SEVERE, AppContext.getContext().getResources().getString( ResourceIds2.cityReadError ) + e.getMessage(), e );
		}
		return s;
	}

	@Override
	public String getVendorCode() {
		DeviceType type = AppContext.getInstance().getDeviceDetector().getDeviceType();
		// Five device types share nvtsmCode and one gets elzabCode; any other type gets the
		// placeholder "?????".
		switch( type ) {
			case K17_Next :
			case K17_NextOnline :
			case K31_OnePro :
			case K19_One :
			case K30_NextPro : return nvtsmCode;
			case Sunmi       : return elzabCode;
			default : return "?????";
		}
	}

	@Override
	public String getPostalCode() {
		String s = "";
		try {
			s = ExportUtils.readTpkSetting( useFiscal ? "PostalCodeFromFiscal" : "PostalCode" );
		} catch (Exception e) {
			logger.logWithCause( Level.SEVERE, AppContext.getContext().getResources().getString( ResourceIds2.postalCodeReadError ) + e.getMessage(), e );
		}
		return s;
	}

	@Override
	public String getBuilding() {
		String s = "";
		try {
			s = ExportUtils.readTpkSetting( useFiscal ? "BuildingFromFiscal" : "Building" );
		} catch (Exception e) {
			logger.logWithCause( Level.SEVERE, AppContext.getContext().getResources().getString( ResourceIds2.localReadError ) + e.getMessage(), e );
		}
		return s;
	}


	/**
	 * The date of the last receipt export job (TPK/ExportHistoryReceiptJobDate), empty when none ran.
	 */
	public String getExportInfo() {
		// This read is not wrapped in a try, unlike the address getters, so its exceptions reach
		// the caller.
		String s = ExportUtils.readTpkSetting( "ExportHistoryReceiptJobDate" );
		return s == null ? "" : s;
	}
}
