/*
 * Supplies field values and section sizes to a receipt-list report template. It works from the
 * fiscal settings, the active query filters and the receipt adapter passed to the constructor.
 * resolveValue answers single-value fields, such as shop data and text summaries of each filter
 * kind. formatValue answers both summary fields and per-row receipt fields, using columnRecord as
 * the adapter position. measureHeight gives the receipt table as many rows as the adapter holds
 * and every other section a single row. Unknown field names come back as '%' followed by the name.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.content.Context;

import app.catalog.CustomerList;
import app.catalog.Operator;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.QueryFilter;

import app.print.template.TemplateContext;

import app.receipt.Receipt;

import app.ui.AppContext;

import datetime.Period;

import decimal.Amounts;
import decimal.Decimal;

import device2.DeviceTypeDetector;

import fiscal.settings.FiscalSettings;

import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

// ReceiptReportDataSource - implementacja intefejsu TemplateContext do wype³nienia szablonu ReceiptReport danymi 
public class ReceiptReportDataSource implements TemplateContext {

	/**
	 * Label strings are resolved through the application context, not through the caller.
	 */
	private Context context;

	private FiscalSettings settings;

	/**
	 * Each helper below scans this whole array, so when one kind of filter appears several times,
	 * the later filters either add to the text or overwrite the earlier value.
	 */
	private QueryFilter[] filters;

	/**
	 * The rows of the report; its count and item order define the receipt table and the totals.
	 */
	private ActivityReceiptList.ReceiptListAdapter receipts;

	private CustomerList customers;

	ReceiptReportDataSource(FiscalSettings settings, CustomerList customers, QueryFilter[] filters, ActivityReceiptList.ReceiptListAdapter adapter) {

		this.context = AppContext.getContext();

		this.settings = settings;
		this.customers = customers;
		this.filters = filters;
		this.receipts = adapter;
	}

	// Metoda pozwala na powi¹zanie szablonu raportu z danymi,
	// które bêd¹ u¿yte do jego wype³nienia
	public TemplateContext bind( FiscalSettings settings, Operator operator ) {
		// Ignores both arguments; all data was fixed at construction.
		return this;
	}

	// Realizuje zwrócenie tekstu stworzonego z wybranych przez u¿ytkownika filtrów opisuj¹cych status dokumentu
	private String activityStatusText() {
		StringBuilder stringBuilder = new StringBuilder();

		for( QueryFilter filter : filters ) {
			if( filter.getKey().equals( QueryFilter.FilterKey.IS_ACTIVE ) ) {
				// A value of 1 adds the active label and 0 adds the cancelled label; any other
				// value adds nothing. Matches are concatenated without a separator.
				int status = (int)filter.getValue();
				if( status  == 1)
					stringBuilder.append( context.getString( R.string.receiptReport_active ) );
				if( status  == 0)
					stringBuilder.append( context.getString( R.string.receiptReport_cancelled ) );
			}
		}
		if( stringBuilder.toString().equals( "" ) ) // Jeœli nie dodano do budowanego stringa ¿adnego tekstu,
			// to nie wybrano ¿adnego filtra dla statusu aktywnoœci dokumentu - wiêc uzupe³niamy stringa, jako
			// ¿e nie wybrano filtra, nale¿y domyœlnie zwróciæ wszystkie dokumenty, niezale¿nie od statusu aktywnoœci
			stringBuilder.append( context.getString( R.string.receiptReport_all ) );

		return stringBuilder.toString();
	}

	// Zwraca nazwê wybranego klienta. Nazwa jednostki wyœwietlana jest w przypadku, gdy do raportu zastosowano filtr CUSTOMER_ID
	// i wybrany¹ jednostk¹ nie jest "None" - to wtedy zwracane nazwa w postaci tekstowej. W razie wyst¹pienia wyj¹tku,
	// dla "None", oraz gdy nie zastosowano filtra CUSTOMER_ID zwracany jest tekst "Wszystkie jednostki"
	private String clientName() {

		String clientName = null;
		for( QueryFilter filter : filters ) {
			if( filter.getKey() == QueryFilter.FilterKey.CUSTOMER_ID ) {
				// An id of 0 selects the all-customers label; any other id is looked up in the
				// database.
				if( (int)filter.getValue() != 0 ) {
					// dana jednostka
					try {
						clientName = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader( (int)filter.getValue(), false ).getName();
					} catch( DatabaseException e ) {
						// After a failure clientName stays null, unless a later filter sets it,
						// and the check below then falls back to the all-customers label.
						e.printStackTrace();
					}
				} else {
					// domyœlnie wszystkie
					clientName = context.getString(R.string.activity_invlist_clientsAll);
				}
			}
		}
		if( clientName == null )
			// domyœlnie wszystkie
			clientName = context.getString( R.string.activity_invlist_clientsAll );

		return clientName;
	}

	// Realizuje zwrócenie tekstu stworzonego z wybranych przez u¿ytkownika filtrów opisuj¹cych status fiskalizacji dokumentu
	private String fiscalizationStatusText() {
		StringBuilder stringBuilder = new StringBuilder();

		for( QueryFilter filter : filters ) {
			if( filter.getKey().equals( QueryFilter.FilterKey.PRINTER_STATUS ) ) {
				// Only the not-fiscalized and fiscalized statuses add text; any other status
				// contributes nothing, which leads to the "all" label if nothing else matched.
				Receipt.FiscalStatus status = (Receipt.FiscalStatus)filter.getValue();
				if( status.equals( Receipt.FiscalStatus.ps0_NotFiscalized ) )
					stringBuilder.append( context.getString( R.string.receiptReport_fiscalized_no ) );
				if( status.equals( Receipt.FiscalStatus.ps1_Fiscalized ) )
					stringBuilder.append( context.getString( R.string.receiptReport_fiscalized_yes ) );
			}
		}
		if( stringBuilder.toString().equals( "" ) ) 
			stringBuilder.append( context.getString( R.string.receiptReport_all ) );

		return stringBuilder.toString();
	}

	// Realizuje zwrócenie imienia@nazwiska wybranego operatora
	private String cashierName() {
		String name = null;

		for( QueryFilter f : filters ) {
			if( f.getKey().equals( QueryFilter.FilterKey.OPERATOR_ID ) ) {
				// The last OPERATOR_ID filter wins; with no such filter the all-cashiers label is
				// used.
				name = customers.findById( (int)f.getValue() ).getFullName();
			}
		}
		if( name == null )
			name = context.getString( R.string.receiptReport_allCashiers );

		return name;
	}

	// Realizuje zwrócenie (w postaci tekstu) form p³atnoœci, które
	// zosta³y wybrane w liœcie
	private String paymentFormsText() {
		StringBuilder stringBuilder = new StringBuilder();
		List<PosDatabase.PaymentType> selectedPaymentForms;

		for( QueryFilter filter : filters ) {
			if( filter.getKey().equals( QueryFilter.FilterKey.PAYMENT_FORMS_ARRAY ) ) {
				selectedPaymentForms = (List<PosDatabase.PaymentType>)filter.getValue();

				// Each recognised payment type appends a comma and a label; types outside these
				// seven add nothing.
				for( int i = 0; i < selectedPaymentForms.size(); i++ ) {
					if( selectedPaymentForms.get( i ).equals( PosDatabase.PaymentType.pt00_Cash ) ){
						stringBuilder.append( ", " + context.getString( R.string.app_pform_Cash ) );}
					if( selectedPaymentForms.get( i ).equals( PosDatabase.PaymentType.pt01_Credit ) ){
						stringBuilder.append( ", " + context.getString( R.string.app_pform_Credit ) );}
					if( selectedPaymentForms.get( i ).equals( PosDatabase.PaymentType.pt02_Card ) ){
						stringBuilder.append( ", " + context.getString( R.string.app_pform_Card ) );}
					if( selectedPaymentForms.get( i ).equals( PosDatabase.PaymentType.pt03_Check ) ){
						stringBuilder.append( ", " + context.getString( R.string.app_pform_Check ) );}
					if( selectedPaymentForms.get( i ).equals( PosDatabase.PaymentType.pt04_Coupon ) ){
						stringBuilder.append( ", " + context.getString( R.string.app_pform_Coupon ) );}
					if( selectedPaymentForms.get( i ).equals( PosDatabase.PaymentType.pt05_Moneytransfer ) ){
						stringBuilder.append( ", " + context.getString( R.string.app_pform_MoneyTransfer ) );}
					if( selectedPaymentForms.get( i ).equals( PosDatabase.PaymentType.pt06_Other ) ){
						stringBuilder.append( ", " + context.getString( R.string.app_pform_Other ) );}
				}
			}
		}
		if( stringBuilder.toString().equals( "" ) )
			// nie wybrano ¿adnej formy p³atnoœci - wiêc nale¿y uzs³u¿yæ formê p³atnoœci "domyœlnej"
			stringBuilder.append( context.getString( R.string.receiptReport_all ) );

		//Usuniecie przecinkow na poczatku stringa
		while( stringBuilder.toString().startsWith( "," ) || stringBuilder.toString().startsWith( " " ) ) {
			// Strips the separator left in front of the first label, e.g. selecting cash and card
			// builds ", Cash, Card", which ends as "Cash, Card". The loop also removes any leading
			// spaces from the "all" label.
			stringBuilder.deleteCharAt( 0 );
		}
		return stringBuilder.toString();
	}

	// Realizuje zwrócenie tekstu stworzonego z sumy wszystkich wartoœci dokumentów wybanych dla raportu
	private String sumValue() {
		Decimal result = Amounts.ZERO;
		for( int i = 0; i < receipts.getCount(); i++ ) {
			// Adds every row's gross total, e.g. 12.5 and 3 give "15.50". With no rows the result
			// is "0.00".
			result = result.add2( receipts.getItem( i ).getTotalBrutto() );
		}
		return result.format( "0.00" );
	}

	// Realizuje zwrócenie  stworzonego z wybranych przez u¿ytkownika filtrów okresu dat, z których
	// wziête do zaraportowania bêd¹ dokumenty
	private String docDateTimeText() {
		StringBuilder stringBuilder = new StringBuilder();

		for( QueryFilter filter : filters ) {
			if( filter.getKey().equals( QueryFilter.FilterKey.DATE_PERIOD ) ) {
				Period period = (Period)filter.getValue();
				// Unlike the other summaries, this one has no fallback: without a DATE_PERIOD
				// filter the result is an empty string.
				if( period.getType().equals( Period.PeriodType.ALL ) == true )
					stringBuilder.append( context.getString( R.string.receiptReport_all ) );
				if( period.getType().equals( Period.PeriodType.TODAY ) == true )
					stringBuilder.append( context.getString( R.string.receiptReport_fromDay ) + " " + period.getBegin().format2( "dd.MM.yyyy" ) );
				// These range types print begin and end, and getEndOrToday substitutes today's
				// date for an open-ended period.
				if( ( period.getType().equals( Period.PeriodType.BEGIN_AND_END ) ) ||
						( period.getType().equals( Period.PeriodType.DAYS_BACK) ) ||
						( period.getType().equals( Period.PeriodType.START_DAY) ) )
					stringBuilder.append( period.getBegin().format2( "dd.MM.yyyy" ) + " - " + period.getEndOrToday().format2( "dd.MM.yyyy" ) );
			}
		}
		return stringBuilder.toString();
	}

	@Override
	public boolean isKnown( final String sectionName ) {
		// Every section name is reported as known; unknown fields are instead marked by the '%'
		// prefix returned from the value methods.
		return true;
	}

	// Realizuje zwrócenie stringa ze sformatowan¹ wartoœci¹ pola
	@Override
	public String formatValue( final String sectionName, final int columnRecord, final int fieldRecord, String fieldName ) {

		// The summary fields are checked first and ignore columnRecord, so they give the same text
		// in any row.
		if( fieldName.equals( "uf_PaymentForms" ) )
			return paymentFormsText();
		if( fieldName.equals( "uf_ActivityStatus" ) )
			return activityStatusText();
		if( fieldName.equals( "uf_FiscalizationStatus" ) )
			return fiscalizationStatusText();
		if( fieldName.equals( "uf_ReceiptsQuantity" ) )
			return Integer.toString( receipts.getCount() );
		if( fieldName.equals( "uf_SumValue" ) )
			return sumValue();

		// The per-row fields use columnRecord as the adapter position, so it must lie between 0
		// and getCount() - 1.
		if( fieldName.equals( "uf_ReceiptId" ) )
			return Integer.toString( receipts.getItem( columnRecord ).getReceiptId() );
		if( fieldName.equals( "uf_ReceiptDocNr" ) )
			return Integer.toString( receipts.getItem( columnRecord ).getPrinterNumber() );
		if( fieldName.equals( "uf_ReceiptData" ) )
			return receipts.getItem( columnRecord ).getOperationDate().format2( "dd.MM.yyyy" );
		if( fieldName.equals( "uf_ReceiptHour" ) )
			return receipts.getItem( columnRecord ).getOperationDate().format2( "HH:mm:ss" );
		if( fieldName.equals( "uf_ReceiptQuantity" ) )
			return Integer.toString( receipts.getItem( columnRecord ).getPosCount() );
		if( fieldName.equals( "uf_ReceiptTotalVal" ) )
			return receipts.getItem( columnRecord ).getTotalBrutto().format( "0.00" );
		// Any status other than not-fiscalized counts as "yes".
		if( fieldName.equals( "uf_ReceiptFiscalized" ) )
			return  receipts.getItem( columnRecord ).getPrinterStatus() != app.receipt.Receipt.FiscalStatus.ps0_NotFiscalized ? this.context.getString( R.string.receiptReport_yes ) : this.context.getString( R.string.receiptReport_no ) ;

		// The name prefixed with '%' is returned for any unrecognised field, so it shows up in the
		// report output rather than failing.
		return '%' + fieldName;
	}

	@Override
	public int measureWidth( String name ) {
		// Every section is one unit wide.
		return 1;
	}

	@Override
	public int measureHeight( String name ) {
		int result = 1;

		// Every section other than the receipt table is one row high, including names not listed
		// here. The receipt table is as high as the adapter's count, e.g. 25 receipts give 25
		// rows.
		if( name.equals( "ds_ShopName" ) )
			result = 1;

		else if( name.equals( "ds_ControlsTable" ) )
			result = 1;

		else if( name.equals( "ds_ReceiptTable" ) )
			result = receipts.getCount();

		else if( name.equals( "ds_SummaryTable" ) )
			result = 1;

		else if( name.equals( "ds_ReceiptTableHeader" ) )
			result = 1;

		return result;
	}

	// Realizuje zwrócenie stringa ze sformatowan¹ wartoœci¹ pola nie zawieraj¹cego
	// wybieranych przez operatora z listy listy elementów 
	@Override
	public String resolveValue( final String sectionName, String fieldName ) {
		// Shop fields come from the FiscalSettings given at construction, and filter fields reuse
		// the same helpers as formatValue.
		String result = "";
		if( fieldName.equals( "uf_ShopName" ) )
			result = settings.getName();
		else if( fieldName.equals( "uf_ShopStreet" ) )
			result = settings.getTimezone();
		else if( fieldName.equals( "uf_ShopPostalCode" ) )
			result = settings.getTrailer();
		else if( fieldName.equals( "uf_ShopCity" ) )
			result = settings.getHeader();
		else if( fieldName.equals( "uf_ShopNip" ) )
			result = settings.getWebsite();

		else if( fieldName.equals( "uf_CashierName" ) )
			result = cashierName();

		else if( fieldName.equals( "uf_DocDateTime" ) )
			result = docDateTimeText();
		else if( fieldName.equals( "uf_PaymentForms" ) )
			result = paymentFormsText();
		else if( fieldName.equals( "uf_ActivityStatus" ) )
			result = activityStatusText();

		else if( fieldName.equals( "uf_FiscalizationStatus" ) )
			result = fiscalizationStatusText();

		else if( fieldName.equals( "uf_ClientName" ) )
			result = clientName();
		else if( fieldName.equals( "uf_ReportName" ) )
			result = AppContext.getContext().getString( R.string.receiptReportDocName );

		else if( fieldName.equals( "uf_DeviceType" ) ){
			// The detected device type is mapped to a fixed display label, and any type not listed
			// gets the "mPOS" label.
			DeviceTypeDetector detector = TAppAndroPos.getInstance().getDeviceProfile();
			if (detector.getDeviceType() == DeviceTypeDetector.DeviceType.K17_Next)
				result =  "ALDELIN NEXT";
			else if (detector.getDeviceType() == DeviceTypeDetector.DeviceType.K17_NextOnline)
				result =  "ALDELIN NEXT ONLINE";
			else if (detector.getDeviceType() == DeviceTypeDetector.DeviceType.K19_One)
				result =  "ALDELIN ONE";
			else if (detector.getDeviceType() == DeviceTypeDetector.DeviceType.K31_OnePro)
				result =  "ALDELIN ONE PRO";
			else if (detector.getDeviceType() == DeviceTypeDetector.DeviceType.NexGo)
				result =  "NEXGO";
			else if (detector.getDeviceType() == DeviceTypeDetector.DeviceType.Pax)
				result =  "Pax";
			else if (detector.getDeviceType() == DeviceTypeDetector.DeviceType.AldelinSDF64)
				result =  "Aldelin SDF64";
			else
				result = "mPOS";
		} else
			result = '%' + fieldName;

		// Unrecognised fields return '%' followed by the field name, matching formatValue.
		return result;
	}

}
