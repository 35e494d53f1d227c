/*
 * PartnerType lists the kinds of partner, each paired with a resource label id and the name of the
 * flag column that marks a partner of that kind.
 */
package app.catalog;

import app.resources.ResourceIds2;

public enum PartnerType
{
  v00_RETAILCUSTOMER(ResourceIds2.retailCustomerLabel, "IsRetailCustomer"),  v01_CUSTOMER(ResourceIds2.customerLabel, "IsCustomer"),  v02_MANUFACTURER(ResourceIds2.manufacturerLabel, "IsManufacturer"),  v03_SUPPLIER(ResourceIds2.supplierLabel, "IsSupplier"),  V04_SHOP(ResourceIds2.supplierLabel, "IsShop"),  V05_CENTRALSTORE(ResourceIds2.centralStoreLabel, "IsCentralStore");
  
  private final int labelId;
  private final String flagName;
  
  private PartnerType(int labelId, String partnerFlagName)
  {
    this.labelId = labelId;
    this.flagName = partnerFlagName;
  }
  
  /**
   * Gives the column name used to flag this partner kind, for example IsSupplier for v03_SUPPLIER.
   */
  public String getFlagName()
  {
    return this.flagName;
  }
}
