package pl.com.galnolix.receiptexport;

import java.util.Map;

/**
 * What the TPK export tells the service about this POS: its identifiers, the shop's address and
 * the device (implemented by FiscalInfoProvider; ExportService.getTpkSettings hands it out).
 */
interface InfoProvider {

	String getSerialNumber();

	String getLocationId();

	/** Current time in seconds. */
	Long getTimestamp();

	/** Hash of the custom id and the serial number. */
	String getMpuid();

	String getStreet();

	String getReceiptNumber();

	String getVersionString();

	/** Payment form id -> name. */
	Map<String, String> getPrinterNames();

	String getSource();

	String getMcuId();

	String getDeviceModel();

	String getFullName();

	String getPin();

	String getLocal();

	String getCustomId();

	String getCity();

	String getVendorCode();

	String getPostalCode();

	String getBuilding();
	String getExportInfo();
}
