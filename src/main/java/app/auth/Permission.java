/*
 * Lists the operator privileges, each with a label shown to operators and a flag telling whether a
 * profile may set it to need another operator's authorization. getRoles turns that flag into the
 * statuses a profile may give the privilege. AuthHandler puts the label into its access-denied
 * message.
 */
package app.auth;

/**
 * Operator privileges. Each operator profile keeps one AuthHandler.AuthStatus per privilege
 * (stored by constant name, so the names must stay as they are).
 */
public enum Permission
{
  /**
   * Every privilege except EditOperatorProfiles is authorizable, so a profile may set its status
   * to AUTHORIZATION too.
   */
  Sale("Sprzedaż", true),
  ReceiptCancel("Anulowanie paragonu", true),
  InvoiceCancel("Anulowanie faktury", true),
  ReceiptsBrowse("Przeglądanie paragonów", true),
  InvoicesBrowse("Przeglądanie faktur", true),
  DrawerStatusBrowse("Stan szuflady", true),
  CashierReportCreate("Raport kasjera", true),
  ShowCashierReport("Podgląd raportu kasjera", true),
  ShowSalesReport("Podgląd raportu sprzedaży", true),
  DailyReportCreate("Raport dobowy", true),
  OtherReportCreate("Inne raporty", true),
  LogBrowse("Przeglądanie dziennika zdarzeń", true),
  EditProductItems("Edycja towarów", true),
  EditProductGroups("Edycja grup towarowych", true),
  EditWeightcodeFormats("Edycja formatów kodów ważonych", true),
  EditUnitNames("Edycja jednostek miary", true),
  EditVatRates("Edycja stawek VAT", true),
  EditCurrencies("Edycja walut", true),
  EditPaymentForms("Edycja form płatności", true),
  EditCustomers("Edycja klientów", true),
  EditOperators("Edycja operatorów", true),
  EditOperatorProfiles("Edycja profili operatorów", false),
  EditShopInfo("Edycja danych sklepu", true),
  ButtonsOnScreenConfig("Konfiguracja przycisków na ekranie", true),
  ArchiveDatabase("Archiwizacja bazy danych", true),
  UnarchiveDatabase("Odtwarzanie bazy danych", true),
  ClearDatabase("Czyszczenie bazy danych", true),
  ProgramUpgrade("Aktualizacja programu", true),
  AppExit("Wyjście z programu", true),
  CashIn("Wpłata do kasy", true),
  CashOut("Wypłata z kasy", true),
  DiscountAndPriceModify("Rabaty i zmiana ceny", true),
  DiscountFromList("Rabat z listy", true),
  InvoiceForReceipt("Faktura do paragonu", true),
  IssueInvoice("Wystawianie faktury", true),
  PriceLevelChange("Zmiana poziomu cen", true),
  ProgramConfig("Konfiguracja programu", true),
  QuantityModifyDecrease("Zmniejszenie ilości", true),
  ReceiptFreeze("Zawieszenie paragonu", true),
  ReceiptItemStorno("Storno pozycji", true),
  ReceiptLastItemStorno("Storno ostatniej pozycji", true),
  SaleCorrections("Korekty sprzedaży", true),
  ;

  /**
   * Text shown to the operator, e.g. in AuthHandler.showAccessDenied's refusal message.
   */
  private final String label;
  /**
   * False limits getRoles to AVAILABLE and UNAVAILABLE.
   */
  private final boolean authorizable;

  Permission(String label, boolean authorizable) {
    this.label = label;
    this.authorizable = authorizable;
  }

  public String getLabel() {
    return label;
  }

  /**
   * The statuses a profile may give this privilege. The privilege that edits profiles is either
   * granted or not: asking a supervisor to authorize it would let the supervisor edit their own
   * rights.
   */
  public AuthHandler.AuthStatus[] getRoles() {
    // Builds a new array on each call, so a caller may change it without affecting other callers.
    // The order is AVAILABLE, AUTHORIZATION, UNAVAILABLE, or the same without the middle entry.
    // For example, Sale gets three entries and EditOperatorProfiles gets two.
    return authorizable
        ? new AuthHandler.AuthStatus[] { AuthHandler.AuthStatus.AVAILABLE
                                       , AuthHandler.AuthStatus.AUTHORIZATION
                                       , AuthHandler.AuthStatus.UNAVAILABLE }
        : new AuthHandler.AuthStatus[] { AuthHandler.AuthStatus.AVAILABLE
                                       , AuthHandler.AuthStatus.UNAVAILABLE };
  }
}
