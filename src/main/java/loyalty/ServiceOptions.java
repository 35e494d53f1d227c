/*
 * Immutable holder for the loyalty module's switches: each of the eight values is fixed in the
 * constructor and only read through getters, with no setters.
 */
package loyalty;

import app.loyalty.LoyaltyTicket;

/**
 * Opcje modulu programu lojalnosciowego
 *
 */
public class ServiceOptions {
	
	private boolean offline = false;
	/** Konto uzytkownika wymagane */
	private boolean accountRequired = false;
	private boolean customerCardMode = false;
	private boolean cardOnly = false;
	private boolean anonymousMode = false;
	/** Wlaczony wydruk programu lojalnosciowego */
	private boolean printEnabled;
	private LoyaltyTicket.TaxCategory rules;
	private boolean fiscalMode = false;
	
	
	/**
	 * Arguments map one-to-one, in order, onto the fields. DefaultLoyaltyService reads offline,
	 * accountRequired, customerCardMode, cardOnly, anonymousMode and printEnabled to choose its
	 * session branches.
	 */
	public ServiceOptions(boolean offline, boolean accountRequired,
			boolean customerCardMode, boolean cardOnly, boolean anonymousMode,
			boolean printEnabled, LoyaltyTicket.TaxCategory rules, boolean fiscalMode) {
		
		this.offline = offline;
		this.accountRequired = accountRequired;
		this.customerCardMode = customerCardMode;
		this.cardOnly = cardOnly;
		this.anonymousMode = anonymousMode;
		this.printEnabled = printEnabled;
		this.rules = rules;
		this.fiscalMode = fiscalMode;
		
	}
	
	public LoyaltyTicket.TaxCategory getRules() {
		return rules;
	}
	
	public boolean isAccountRequired() {
		return accountRequired;
	}
	
	public boolean isAnonymousMode() {
		return anonymousMode;
	}
	
	public boolean isCardOnly() {
		return cardOnly;
	}
	
	public boolean isPrintEnabled() {
		return printEnabled;
	}
	
	public boolean isFiscalMode() {
		return fiscalMode;
	}
	
	public boolean isCustomerCardMode() {
		return customerCardMode;
	}
	
	/**
	 * Offline, together with accountRequired, decides whether openChannel loads the rules table
	 * locally.
	 */
	public boolean isOffline() {
		return offline;
	}

}
