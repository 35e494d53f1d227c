/*
 * Opens the per-code data source that customer cards query; a failure surfaces as
 * CustomerException.
 */
package app.customer;

import app.catalog.CardFormatList;

public interface CustomerService {
  void setListener(CardFormatList formats);

  CardDataSource openCard(String code) throws CustomerException;
}
