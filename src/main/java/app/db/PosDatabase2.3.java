package app.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import app.auth.Permission;
import app.catalog.Barcode;
import app.catalog.CustomerAccount;
import app.catalog.CustomerCard;
import app.catalog.EntityList;
import app.catalog.MelviLixComponent;
import app.catalog.MelviLixElement;
import app.catalog.Image2;
import app.catalog.ImageRelation;
import app.catalog.OperatorProfile;
import app.catalog.PaymentForm;
import app.catalog.PointsRule;
import app.db.exec.CursorRowReader;
import app.db.exec.SqlException;
import app.db.exec.SqlHelper;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Cursor2;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.filter.Filter;
import datetime.CalendarDate;
import datetime.DateUtils;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

public class PosDatabase2 extends ColumnQueryBuilder {
	// Obiekt synchronizacji
	private final Object lock = new Object();
	// Dziennik zdarzeń
	private final AppLogger logger;
	protected final SQLiteDatabase database;

	/**
	 * Aktualizuje w bazie kod kreskowy produktu oraz ewentualnie czas ostatniej zmiany produktu.
	 * @param product - obiekt produktu, z którego definicji mają zostać pobrane dane.
	 * @param updateLastUpdate - informacja o tym, czy ma zostać uaktualniona data ostatniej zmiany produktu.
	 * @throws DatabaseException
	 */
	private void applyProductChange(Barcode product, boolean updateLastUpdate)
			throws DatabaseException {
		try {
			String sql;
			SQLiteDatabase db;
			ArrayList<NamedValue> parameters;
			// A product id of -1 with a non-empty code means the barcode is being removed rather
			// than saved. Only non-default rows matching the code are deleted, and LIKE treats any
			// % or _ in the code as a wildcard.
			if (product.getProductId() == -1 && product.getCode() != null && product.getCode().isEmpty() == false) {
				parameters = ValueFactory.singleStringList("barcode", product.getCode());
				sql = "DELETE FROM Barcode WHERE Code LIKE :barcode AND IsDefault = 0";
				db = this.database;
			} else {
				// This is the save path: the barcode row is inserted first, and only after that is
				// the product's LastUpdate optionally refreshed.
				SqlHelper.insertAndGetId(this.database, product.buildInsertSql(), product.toParams(), null);
				if (!updateLastUpdate) {
					return;
				}
				parameters = ValueFactory.singleIntList("ProductId", product.getProductId());
				sql = "UPDATE Product SET LastUpdate = GETDATE() WHERE ProductId = :ProductId";
				db = this.database;
			}
			// The DELETE and the UPDATE both run through insertAndGetId; the id it returns is not
			// used here.
			SqlHelper.insertAndGetId(db, sql, parameters, null);
		} catch (SqlException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	} // applyProductChange()

	/**
	 * Zapisuje w bazie danych konfigurację profilu operatora
	 * 
	 * @param profile
	 *            - strutura zawierająca konfigurację profilu
	 *            {@link app.catalog.OperatorProfile}
	 */
	private void saveProfileConfig(OperatorProfile profile)
			throws DatabaseException {
		try {
			// Najpierw usunięcie wszystkich uprawnień profilu
			String sql = "DELETE FROM ProfileConfig WHERE ProfileId = :ProfileId";
			ArrayList<NamedValue> sqlParams = ValueFactory
					.singleIntList("ProfileId", profile.getProfileId());
			SqlHelper.insertAndGetId(this.database, sql, sqlParams, null);
			// Przygotowanie do wstawienia parametrów
			sql = profile.getParamSql();
			// Every enum value is written, including permissions the profile never changed, so
			// adding a Permission constant adds a row for every profile saved afterwards.
			for (Permission perm : Permission.values()) {
				// Wyliczenie wartości parametru
				String value = profile.getPermission(perm).name();
				// Wartości parametrów
				sqlParams = new ArrayList<>();
				sqlParams.add(ValueFactory.createIntegerValue("ProfileId",
						profile.getProfileId()));
				sqlParams.add(ValueFactory.createString("ParamGroup",
						"authorities"));
				sqlParams.add(ValueFactory.createString("ParamName",
						perm.name()));
				// The ordinal is always 0 because each permission has a single value.
				sqlParams.add(ValueFactory.createIntValue("Ordinal", 0));
				sqlParams.add(ValueFactory.createString("ParamValue", value));
				// Zapis do bazy danych
				SqlHelper.insertAndGetId(this.database, sql, sqlParams, null);
			}
		} catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	} // saveProfileConfig()

	// zapis opisu produktu
	private void saveProductDescription(int productId,
			app.db.Document2.DocumentField field, String text)
			throws SqlException {
		// An empty text stores nothing. A null text throws before any write.
		if (text.isEmpty()) {
			return;
		}
		int descType = -1;
		switch (field) {
		case ifDescription1:
			descType = 0;
			break;
		case ifDescription3:
			descType = 3;
			break;
		case ifDescription4:
			descType = 4;
			break;
		case ifDescription5:
			descType = 5;
			break;
		case ifGastroAttribs:
			descType = 7;
			break;
		case ifTangoProductName:
			descType = 43;
			break;
		case ifZestawJakoReceptura:
			descType = 14;
			break;
		case ifDishByWeight:
			descType = 13;
			break;
		case ifDescription2:
			descType = 2;
			break;
		}
		// A field that has no DescType mapping is skipped without an error.
		if (descType == -1) {
			// Zignorowanie obcych definicji opisu
			return;
		}
		ArrayList<NamedValue> sqlParams = new ArrayList<NamedValue>();
		// Long text is stored as several rows of at most 255 characters, in order. For example,
		// 600 characters become three rows with Ordinal 0, 1 and 2 and lengths 255, 255 and 90.
		String[] tmp = StringUtils.splitByLength(text, 255);
		// Iteracja
		for (int i = 0; i < tmp.length; i++) {
			sqlParams.clear();
			sqlParams.add(ValueFactory.createIntValue("ProductId", productId));
			sqlParams.add(ValueFactory.createIntValue("DescType", descType));
			sqlParams.add(ValueFactory.createIntValue("Ordinal", i));
			sqlParams.add(ValueFactory.createString("Description", tmp[i]));
			// Zapis do bazy
			SqlHelper
					.insertAndGetId(
							this.database,
							"INSERT INTO ProductDescription (ProductId, DescType, Ordinal, Description)"
									+ "VALUES(:ProductId, :DescType, :Ordinal, :Description)",
							sqlParams, null);
		}
	} // saveProductDescription()

	/**
	 * Zapieranie danych elementu typu gastro
	 * 
	 * @throws SqlException
	 */
	private void saveGastroElement(MelviLixComponent element)
			throws SqlException {
		ArrayList<NamedValue> values = new ArrayList<>();
		values.add(ValueFactory.createIntegerValue("MelviLixProductId",
				element.getProduct().getId()));
		// The component's getItems() value is stored as Ordinal. saveGastroElementList writes the
		// same value so that list rows refer back to this component.
		values.add(ValueFactory.createIntValue("Ordinal", element.getItems()));
		values.add(ValueFactory.createIntValue(
				"Type",
				MelviLixComponent.ComponentType.fromFlags(
						element.isMultiSelected(), element.isObligatory())
						.getValue()));
		values.add(ValueFactory.createNumber("Price", element.getPrice()));
		values.add(ValueFactory.createNumber("Quantity", element.getQuantity()));
		values.add(ValueFactory.createString("Name", element.size()));
		values.add(ValueFactory.createIntValue("IsDifferentPrice",
				element.isDifferentPrice() ? 1 : 0));
		values.add(ValueFactory.createIntValue("GastroElementOrdinal",
				element.getGastroElementOrdinal()));
		SqlHelper
				.insertAndGetId(
						this.database,
						"INSERT INTO GastroElement (MelviLixProductId, Ordinal, Type, Price, Quantity, Name,"
								+ " IsDifferentPrice, GastroElementOrdinal)"
								+ "VALUES(:MelviLixProductId, :Ordinal, :Type, :Price, :Quantity, :Name, :IsDifferentPrice,"
								+ " :GastroElementOrdinal)",
						values, null);
	} // saveGastroElement()

	/**
	 * Zapis danych listy elementu typu gastro.
	 * 
	 * @param element
	 *            - obiekt z danymi połączenia
	 *            {@link app.catalog.MelviLixElement}
	 * @throws SqlException
	 */
	private void saveGastroElementList(MelviLixElement element)
			throws SqlException {
		ArrayList<NamedValue> values = new ArrayList<>();
		// MelviLixProductId and Ordinal are taken from the parent component, so they match the
		// key written by saveGastroElement for that component.
		int productId = element.getParent().getProduct().getId();
		int ordinal = element.getParent().getItems();
		values.add(ValueFactory.createIntValue("MelviLixProductId", productId));
		values.add(ValueFactory.createIntValue("Ordinal", ordinal));
		values.add(ValueFactory.createIntValue("ListOrdinal",
				element.getListOrdinal()));
		values.add(ValueFactory.createIntValue("ElementProductId",
				element.getProductId()));
		values.add(ValueFactory.createNumber("Price", element.getPrice()));
		values.add(ValueFactory.createNumber("Quantity", element.getQuantity()));
		values.add(ValueFactory.createIntValue("IsDefault",
				element.isDefault() ? 1 : 0));
		values.add(ValueFactory.createIntValue("IsPriceFromProduct",
				element.isPriceFromProduct() ? 1 : 0));
		SqlHelper
				.insertAndGetId(
						this.database,
						"INSERT INTO GastroElementList (MelviLixProductId, Ordinal, ListOrdinal, ElementProductId, Price,"
								+ " Quantity, IsDefault,IsPriceFromProduct)"
								+ "VALUES(:MelviLixProductId, :Ordinal, :ListOrdinal, :ElementProductId, :Price, :Quantity,"
								+ " :IsDefault, :IsPriceFromProduct)",
						values, null);
	} // saveGastroElementList()

	/**
	 * Metoda zwraca tabelę z definicjami typów pól w wykazie dokumentów
	 */
	private HashMap<String, Struct.FieldType> getReceiptFieldTypes() {
		// Column names are mapped to the types used when reading receipt list rows. A column that
		// is renamed or added in a query needs an entry here to get the same typing.
		HashMap<String, Struct.FieldType> definitions = new HashMap<>();
		// Wykaz dokumentów
		definitions.put("MinOperationDate", Struct.FieldType.DATE);
		definitions.put("SumTotalBrutto", Struct.FieldType.BIGDECIMAL);
		definitions.put("SumTotalDiscount", Struct.FieldType.BIGDECIMAL);
		definitions.put("SumDepositSold", Struct.FieldType.BIGDECIMAL);
		definitions.put("SumDepositReturned", Struct.FieldType.BIGDECIMAL);
		definitions.put("SumTotalBill", Struct.FieldType.BIGDECIMAL);
		definitions.put("SumTotalPrepaid", Struct.FieldType.BIGDECIMAL);
		definitions.put("ReceiptItemCount", Struct.FieldType.BIGDECIMAL);
		
		definitions.put("DocType", Struct.FieldType.INTEGER);
		definitions.put("DiscountType", Struct.FieldType.INTEGER);
		definitions.put("DiscountSource", Struct.FieldType.INTEGER);
		definitions.put("TotalDiscount", Struct.FieldType.BIGDECIMAL);
		definitions.put("TotalBrutto", Struct.FieldType.BIGDECIMAL);
		definitions.put("ProductType", Struct.FieldType.INTEGER);
		definitions.put("Quantity", Struct.FieldType.INTEGER);
		definitions.put("CurrencyId", Struct.FieldType.INTEGER);
		definitions.put("PaymentFormId", Struct.FieldType.INTEGER);
		definitions.put("Value", Struct.FieldType.BIGDECIMAL);
		definitions.put("ValueInCurrency", Struct.FieldType.BIGDECIMAL);
		definitions.put("Change", Struct.FieldType.BIGDECIMAL);
		definitions.put("ChangeInCurrency", Struct.FieldType.BIGDECIMAL);
		
		definitions.put("Type", Struct.FieldType.INTEGER);
		definitions.put("ExtType", Struct.FieldType.INTEGER);
		definitions.put("Code", Struct.FieldType.STRING);

		//koszyk DRS
		definitions.put("SumKaucjaDrsSold", Struct.FieldType.BIGDECIMAL);
		definitions.put("SumKaucjaDrsReturned", Struct.FieldType.BIGDECIMAL);
		definitions.put("EmitedCouponsDrsCount", Struct.FieldType.INTEGER);
		definitions.put("EmitedCouponsDrs", Struct.FieldType.BIGDECIMAL);
		return definitions;
	} // getReceiptFieldTypes()

	/**
	 * Metoda zwraca filtr dla kolumny ExtType.
	 *
	 * @return 	warunek do użycia w klauzuli "WHERE"
	 */
	private static String buildExtTypeFilter() {
		// Returns the text " (2070,2071,2075,2062) " with its surrounding spaces, so it can be
		// placed directly after IN in a WHERE clause.
		return new StringBuffer()
				.append(" (").append(2070).
						append(",").append(2071).
						append(",").append(2075).
						append(",").append(2062).
						append(") ").toString();
	} // buildExtTypeFilter()

	/**
	 * Pobiera z serwera brakujące obrazki reguły, zapisuje je w bazie
	 * i tworzy ich powiązania z regułą.
	 */
	private void downloadRuleImages(PointsRule rule, HashSet<String> imageNames,
			String baseUrl, String tenant) throws DatabaseException {
		// Each image name is handled on its own and its cursors are closed at the end of the
		// iteration. A database error stops the whole loop, while a download error only affects
		// that one name.
		for (String imageName : imageNames) {
			Cursor2 imageCursor = null;
			Cursor2 relationCursor = null;
			try {
				ArrayList<NamedValue> imageParams = new ArrayList<>();
				imageParams.add(ValueFactory.createString("ExternalId", imageName));
				imageCursor = SqlHelper.query(this.database,
						"SELECT * FROM Image WHERE ExternalId = :ExternalId",
						imageParams, Image2.fieldTypes());
				Image2 image;
				if (imageCursor.next()) {
					Struct row = imageCursor.current();
					image = new Image2(row);
				} else {
					image = null;
				}
				int imageId;
				boolean relationMissing;
				// An image that already exists is never downloaded again. Only its link to this
				// rule, with RelationType 1, is checked.
				if (image != null) {
					imageId = image.getImageId();
					ArrayList<NamedValue> parameters = new ArrayList<>();
					parameters.add(ValueFactory.createIntValue("dImageId", image.getImageId()));
					parameters.add(ValueFactory.createIntValue("dRelationId", rule.getId()));
					parameters.add(ValueFactory.createIntValue("dRelationType", 1));
					relationCursor = SqlHelper.query(this.database,
							"SELECT * FROM ImageRelation WHERE ImageId = :dImageId AND RelationId=:dRelationId AND RelationType=:dRelationType ",
							parameters, ImageRelation.fieldTypes());
					relationMissing = !relationCursor.next();
				} else {
					relationMissing = true;
					imageId = -1;
				}
				if (image == null) {
					try {
						String url = baseUrl + imageName;
						if (tenant.length() > 0) {
							url = new StringBuilder().append(url).append("?tenant=")
									.append(tenant).toString();
						}
						// This is logged before the download starts, so the address still appears
						// in the log when the call blocks or fails.
						this.logger.log(Level.WARNING,
								"[PC-Loyalty] Odczyt obrazka o nazwie: [" + imageName + "] z adresu = [" + url
										+ "]. Możliwe przyczyny: niewłaściwy adres serwera, brak połączenia, obrazek nie istnieje na serwerze.");
						byte[] data = downloadBytes(new URL(url));
						// An empty download stores nothing and leaves imageId at -1, so no
						// relation is created for it.
						if (data.length > 0) {
							ContentValues values = new ContentValues();
							values.put("Img", data);
							// Size is stored in whole kilobytes, rounded down. For example, 1500
							// bytes give 1 and 800 bytes give 0.
							values.put("Size", Integer.valueOf(data.length / 1024));
							values.put("Name", imageName);
							values.put("Describe", "");
							values.put("IsActive", Integer.valueOf(1));
							values.put("GroupType", Integer.valueOf(1));
							CalendarDate now = DateUtils.now();
							values.put("Creation", now.format("yyyy-MM-dd HH:mm:ss.SSS"));
							values.put("LastUpdate", now.format("yyyy-MM-dd HH:mm:ss.SSS"));
							values.put("ExternalId", imageName);
							// SQLiteDatabase.insert returns -1 on failure, which also stops the
							// relation from being created below.
							imageId = (int) this.database.insert("Image", null, values);
						}
					} catch (IOException e) {
						this.logger.log(Level.WARNING,
								"[PC-Loyalty] Nie udało się pobrać obrazka o nazwie: [" + imageName
										+ "] z adresu = [" + baseUrl
										+ "]. Możliwe przyczyny: niewłaściwy adres serwera, brak połączenia, obrazek nie istnieje na serwerze.");
						// A failed download does not abort the loop. It only marks the rule as
						// missing an image.
						rule.getState().setImageMissing(true);
					}
				}
				// A relation is added only when it is absent and a valid image id exists, either
				// found or just inserted.
				if (relationMissing && imageId != -1) {
					ImageRelation relation = new ImageRelation();
					relation.setImageId(imageId);
					relation.setRelationId(rule.getId());
					relation.setRelationType(1);
					countByCategory(relation, false);
				}
			} catch (SqlException | UdrException e) {
				this.logger.log(Level.SEVERE, e.getMessage(), e);
				throw new DatabaseException(e.getMessage());
			} finally {
				if (imageCursor != null) {
					imageCursor.close();
				}
				if (relationCursor != null) {
					relationCursor.close();
				}
			}
		}
	} // downloadRuleImages()

	/**
	 * Zwraca nazwę atrybutu, z dopisanym numerem, jeśli jest różny od zera.
	 */
	private String getIndexedName(Document2.Attribute attribute, int index) {
		// Index 0 gives the plain name. For example, index 2 gives "NAME_2".
		return index == 0 ? attribute.name() : String.format("%s_%d", attribute.name(), Integer.valueOf(index));
	}

	/**
	 * Zwraca identyfikatory form płatności o podanych typach.
	 */
	private ArrayList<String> getPaymentFormIds(ArrayList<Document2.PaymentType> types) throws DatabaseException {
		// All payment forms are loaded once, and every requested type is then matched against
		// them.
		EntityList forms = getPaymentForms(true, true, true);
		ArrayList<String> ids = new ArrayList<>();
		// Ids follow the order of the requested types and then the order of the forms. A type
		// listed twice produces its ids twice.
		for (Document2.PaymentType type : types) {
			for (PaymentForm form : (List<PaymentForm>) forms.getItems()) {
				if (form.getType() == type) {
					ids.add(String.valueOf(form.getId()));
				}
			}
		}
		return ids;
	}

	/**
	 * Wyznaczenie ilości parametrów w komende SQL.
	 *
	 * @param sql
	 *            - komenda SQL
	 * @return ilość parametrów w przekazanej komendzie
	 */
	private int countParameters(String sql) {
		int count = 0;
		for (int i = 0; i < sql.length(); i++) {
			// Every '?' is counted, including any that appear inside string literals.
			if (sql.charAt(i) == '?') {
				count++;
			}
		}
		return count;
	}

	/**
	 * Odczyt listy kuponów spełniających podane filtry.
	 */
	private CursorRowReader queryCoupons(Filter... filters) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			ArrayList<NamedValue> parameters = new ArrayList<>();
			StringBuilder clause = new StringBuilder();
			for (Filter filter : filters) {
				// Each filter clause is appended directly after "R.Type = 44", so it must begin
				// with its own AND. Parameters are collected in the same order as the filters.
				clause.append(filter.getWhereClause());
				for (NamedValue value : filter.getParameters()) {
					parameters.add(value);
				}
			}


			String sql = String.format("SELECT R.ReceiptId AS _id, R.DocNr, R.OperationDate, " +
					"R.PrinterStatus, R.ExtType, RD.Description " +
					"FROM Receipt AS R " +
					"LEFT JOIN ReceiptDescription AS RD ON RD.ReceiptId = R.ReceiptId AND RD.DescType = 230 " +
					"WHERE R.Type = 44 %s " +
					"ORDER BY R.ReceiptId",
					clause.toString());
			// On success the cursor is returned open and the caller must close it. On any failure
			// it is closed here before the exception is thrown.
			cursor = SqlHelper.query(database, sql, parameters, null);
			if (cursor instanceof CursorRowReader) {
				return (CursorRowReader) cursor;
			} else {
				throw new Exception("Błąd programisty: błędny iterator");
			}
		} catch (Exception ex) {
			if (cursor != null) {
				cursor.close();
			}
			throw new DatabaseException("Błąd podczas odczytu listy kuponów z bazy.", ex);
		}
	}


	/**
	 * Odczyt listy worków DRS spełniających podane filtry.
	 */
	private CursorRowReader queryPackWorks(Filter... filters) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			ArrayList<NamedValue> parameters = new ArrayList<>();
			StringBuilder clause = new StringBuilder();
			for (Filter filter : filters) {
				// The same clause rules apply as in queryCoupons: each filter text follows "R.Type
				// = 45" directly and must start with AND.
				clause.append(filter.getWhereClause());
				for (NamedValue value : filter.getParameters()) {
					parameters.add(value);
				}
			}

			// Grouping by receipt collapses the joined rows into one row per bag. IFNULL makes
			// Quantity 0 for a bag with no items, and MAX picks the single description of each
			// type.
			String sql = String.format("SELECT " +
					"    R.ReceiptId AS _id, R.ExtType AS Status, R.PrinterStatus AS PrinterStatus, " +
					"    IFNULL(SUM(RI.Quantity), 0) AS Quantity, " +
					"    MAX(CASE WHEN RD226.DescType = 226 THEN RD226.Description END) AS FractionCode, " +
					"    MAX(CASE WHEN RD227.DescType = 227 THEN RD227.Description END) AS PackBagCode, " +
					"    MAX(CASE WHEN RD228.DescType = 228 THEN RD228.Description END) AS PackBagDateClose, "+
					"    MAX(CASE WHEN RD230.DescType = 230 THEN RD230.Description END) AS Description230 " +
					"FROM Receipt R " +
					"LEFT JOIN ReceiptItem RI " +
					"       ON RI.ReceiptId = R.ReceiptId " +
					"LEFT JOIN ReceiptDescription RD226 " +
					"       ON RD226.ReceiptId = R.ReceiptId AND RD226.DescType = 226 " +
					"LEFT JOIN ReceiptDescription RD227 " +
					"       ON RD227.ReceiptId = R.ReceiptId AND RD227.DescType = 227 " +
					"LEFT JOIN ReceiptDescription RD228 " +
					"       ON RD228.ReceiptId = R.ReceiptId AND RD228.DescType = 228 " +
					"LEFT JOIN ReceiptDescription RD230 " +
					"       ON RD230.ReceiptId = R.ReceiptId AND RD230.DescType = 230 " +
					"WHERE R.Type = 45 %s " +
					"GROUP BY R.ReceiptId " +
					"ORDER BY R.ReceiptId",
					clause.toString());
			cursor = SqlHelper.query(database, sql, parameters, null);
			if (cursor instanceof CursorRowReader) {
				return (CursorRowReader) cursor;
			} else {
				throw new Exception("Błąd programisty: błędny iterator");
			}
		} catch (Exception ex) {
			if (cursor != null) {
				cursor.close();
			}
			throw new DatabaseException("Błąd podczas odczytu listy worków DRS z bazy.", ex);
		}
	}


	private List<CustomerAccount> getCustomerAccounts(final int customerId)
			throws SqlException {
		final List<CustomerAccount> accounts = new ArrayList<CustomerAccount>();
		Cursor2 accountsCursor = null;
		try {
			final ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			// The customer id is an int concatenated into the SQL, so the shared parameter list
			// stays empty.
			final String accountsQuery = new String(
					"SELECT * FROM CustomerAccount WHERE CustomerId = "
							+ customerId);
			accountsCursor = SqlHelper.query(this.database, accountsQuery,
					parameters, CustomerAccount.buildFieldTypes());
			while (accountsCursor.next()) {
				final CustomerAccount customerAccount = new CustomerAccount(
						accountsCursor.current());
				final ArrayList<CustomerCard> accountCards = new ArrayList<CustomerCard>();
				Cursor2 entriesCursor = null;
				// Cards are read with one query per account, and each card cursor is closed before
				// the next account is read.
				try {
					final String entriesQuery = new String(
							"SELECT * FROM CustomerCard WHERE AccountId = "
									+ customerAccount.getAccountId());
					entriesCursor = SqlHelper.query(this.database,
							entriesQuery, parameters,
							CustomerCard.fieldTypes());
					while (entriesCursor.next()) {
						accountCards.add(new CustomerCard(entriesCursor
								.current()));
					}
				} finally {
					if (entriesCursor != null) {
						entriesCursor.close();
					}
				}
				customerAccount.setEntries(accountCards);
				accounts.add(customerAccount);
			} // while
		} catch (UdrException e) {
			throw new SqlException(e.getMessage(), e);
		} finally {
			if (accountsCursor != null) {
				accountsCursor.close();
			}
		}
		return accounts;
	} // getCustomerAccounts()
}
