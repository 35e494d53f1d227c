/*
 * Holds one flat set of string and int fields that serves the FiscalSettings and ItemDetails views
 * and also receives the company data imported from the server. Setters from two vocabularies write
 * into the same private fields, and getters read those fields back under other names, so a value
 * shows up through every getter that shares its field. For example, setStreet, setHouse and
 * setApartment feed getTimezone, and setZipCode and setCity feed getMiastoPoczta. Nothing is
 * validated, and the last setter called on a field wins.
 */
package app.catalog;

import fiscal.printer2.PrinterModel.ItemDetails;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

public class CatalogItem implements FiscalSettings, ItemDetails{

	/**
	 * Written by setDecimals and setShopId; read by getDecimals, which boxes it to Integer.
	 */
	private int number = 0;
	/**
	 * Written by setPrecision and setNumber; read by getPrecision.
	 */
	private int kind = 0;
	private String name = "";
	/**
	 * Written by setHeader and setCity; read by getVatRate, getHeader, getCity and
	 * getMiastoPoczta.
	 */
	private String label = "";
	/**
	 * Written by setCurrency and setZipCode; read by getCurrency, getTrailer, getZipCode and
	 * getMiastoPoczta.
	 */
	private String code = "";
	/**
	 * Written by setWebsite and setStreet; read by getCashier and, trimmed, as the first part of
	 * getTimezone.
	 */
	private String title = "";
	private String group = "";
	private String altName = "";
	private String note = "";
	private String alias = "";
	/**
	 * Written by setOwnerAddress and setHouse; read by getOwnerName and as the start of the
	 * getTimezone key.
	 */
	private String folder = "";
	/**
	 * Written by setPhone and setApartment; read by getLogo, and decides whether getTimezone adds
	 * a slash part.
	 */
	private String subFolder = "";
	private String parentKey = "";
	private String ownerCode = "";
	private String extra = "";
	private int rank = 0;
	/**
	 * Only setCountry writes this field, and only getReceiptNote reads it.
	 */
	private String extraText = "";

	public CatalogItem() {
		super();
	}


	public String getCountry(){
		return altName;
	}
	public String getCurrency(){
		return code;
	}
	public String getTaxId(){
		return group;
	}
	public Integer getDecimals(){
		return number;
	}
	public String getWebsite(){
		return note;
	}
	public String getPhone(){
		// Returns null, while the other fixed getters such as getEmail return an empty string.
		return null;
	}
	public String getLogo(){
		return subFolder;
	}
	public String getEmail(){
		return "";
	}
	public String getOwnerAddress(){
		return parentKey;
	}
	public String getOwnerName(){
		return folder;
	}
	public String getOwnerCode(){
		return ownerCode;
	}
	/**
	 * Returns the same string as getStreetBuildingApartment, since both delegate to getTimezone.
	 */
	public String getFormattedOwner(){
		return getTimezone();
	}
	public String getCashier(){
		return title;
	}
	public String getVatRate(){
		return label;
	}
	public String getDateFormat(){
		return "";
	}
	public String getTimeFormat(){
		return "";
	}
	public String getBankAccount(){
		return "";
	}
	public String getReceiptNote(){
		return extraText;
	}
	public String getHeader(){
		return label;
	}
	public String getTrailer(){
		return code;
	}
	public int getPrecision(){
		return kind;
	}
	// title joined with the folder, followed by "/subFolder" when a sub folder is set
	public String getTimezone(){
		// subFolder is tested untrimmed, so a sub folder of only spaces still yields "folder/".
		// For example, folder " 12 " with subFolder "4" gives the key "12/4". A null in title,
		// folder or subFolder throws NullPointerException here.
		String key = subFolder.isEmpty() ? folder.trim() : folder.trim() + "/" + subFolder.trim();
		return StringUtils.joinTitleWithPath(title.trim(), key);
	}
	public String getStoreId(){
		return "";
	}
	public int getMaxCopies(){
		return rank;
	}
	public String getPort(){
		return extra;
	}
	public String getPrinterModel(){
		return "";
	}
	public String getSerialNumber(){
		return "";
	}
	public String getLanguage(){
		return alias;
	}
	public String getName(){
		return name;
	}
	public void setCountry(String country){
		extraText = country;
	}
	public void setCurrency(String currency){
		code = currency;
	}
	public void setTaxId(String taxId){
		ownerCode = taxId;
	}
	/**
	 * Auto-unboxing means a null argument throws NullPointerException; the same holds for
	 * setMaxCopies, setNumber, setRole and setShopId.
	 */
	public void setDecimals(Integer decimals){
		number = decimals;
	}
	public void setWebsite(String website){
		title = website;
	}
	public void setFooter(String footer){
		altName = footer;
	}
	public void setBankAccount(String bankAccount){
		parentKey = bankAccount;
	}
	public void setPhone(String phone){
		subFolder = phone;
	}
	public void setOwnerAddress(String ownerAddress){
		folder = ownerAddress;
	}
	public void setOwnerName(String ownerName){
		alias = ownerName;
	}
	public void setEmail(String email){
		name = email;
	}
	public void setHeader(String header){
		label = header;
	}
	public void setTrailer(String trailer){
		note = trailer;
	}
	public void setPrecision(int precision){
		kind = precision;
	}
	public void setMaxCopies(Integer maxCopies){
		rank = maxCopies;
	}
	public void setLanguage(String language){
		extra = language;
	}
	public void setPrinterModel(String printerModel){
		group = printerModel;
	}
	public String getFooter(){
		return altName;
	}
	// The address lines the printouts show: street with house/apartment, zip code and city
	public String getStreetBuildingApartment(){
		return getTimezone();
	}
	public String getZipCode(){
		return code;
	}
	public String getCity(){
		return label;
	}
	/**
	 * For example, code "12-345" and label "Town" give "12-345 Town". An empty code loses its
	 * leading space to trim, giving "Town", and two empty fields give "".
	 */
	public String getMiastoPoczta(){
		return (code + " " + label).trim();
	}
	public String getNip(){
		return note;
	}
	public String getBdo(){
		return "";
	}
	// The company data the data exchange imports (the server's company record): each setter fills
	// the field PosDatabase.writeShopInfo stores under that DaneSklepu key.
	public void setName(String name){
		this.name = name;
	}
	public void setBankName(String bankName){
		group = bankName;
	}
	public void setCity(String city){
		label = city;
	}
	public void setNip(String nip){
		note = nip;
	}
	public void setPhoneNumber(String phoneNumber){
		alias = phoneNumber;
	}
	public void setStreet(String street){
		title = street;
	}
	public void setHouse(String house){
		folder = house;
	}
	public void setApartment(String apartment){
		subFolder = apartment;
	}
	public void setZipCode(String zipCode){
		code = zipCode;
	}
	public void setNumber(Integer shopNumber){
		kind = shopNumber;
	}
	public void setCountryCode(String countryCode){
		extra = countryCode;
	}
	public void setGln(String gln){
		parentKey = gln;
	}
	public void setEoriNumber(String eoriNumber){
		ownerCode = eoriNumber;
	}
	public void setRole(Integer role){
		rank = role;
	}
	public void setShopId(Integer shopId){
		number = shopId;
	}
}
