package app.dataexchange2;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.RecordFieldReader;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.document.DocumentListReader;
import app.document.DocumentQuery;
import app.filter.CommonFilter;
import app.filter.Filter;
import app.receipt.DescriptionType;
import app.receipt.Receipt;
import app.ui.AppContext;
import app.version.Version;
import app.version.Versions;
import app.catalog.Phrase;
import app.catalog.ProductGroupList;
import normetor.ReturnReasons;
import crypto.des.CryptException;
import crypto.des.DesFacade;
import datasync.ActivityObserverHub;
import datasync.ExchangeException;
import datasync.ImportRecord;
import datasync.Importer;
import datasync.ServerConnection;
import datasync.SyncItem;
import datasync.SyncTimes;
import datetime.CalendarDate;
import datetime.DateUtils;
import datetime.Period;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

class DataExchangeImporter implements ActivityObserverHub {

	private ServerInfo serverInfo;

	// Przesyłanie danych może zostać anulowane
	private volatile boolean cancelled;

	// Przesyłanie danych może zostać wstrzymane
	private volatile boolean paused;

	private int failureCount;

	// Importer danych
	private final Importer exchanger;

	// Połączenie z serwerem
	private final ServerConnection client;

	// otwarta baza danych 
	private final PosDatabase database;

	private final int batchSize;

	// Logger systemowy
	private final AppLogger logger;

	private final SyncTimes configStore;

	private class ServerInfo
	{
		private final Version serverVersion;

		private final UUID posDbUuid;

		ServerInfo(final Struct serverInfo ) throws Exception
		{
			if (serverInfo.hasField("ServerVersion")) {
				serverVersion = Versions.parse(serverInfo.getString("ServerVersion"));
			} else {
				serverVersion = Versions.of(0,0,0,0);
			}


			final Struct serverCfg = serverInfo.getStruct("SCServerConfigParams");
			if(serverCfg.hasField("PosDbUUID")) {
				final String uuidStr = serverCfg.getString("PosDbUUID");
				if (uuidStr != null && !uuidStr.isEmpty()) {
					posDbUuid = UUID.fromString(uuidStr);
				} else {
					posDbUuid = null;
				}
			} else {
				posDbUuid = null;
			}
		}
	}

	//	Pobieranie receptur
	private void readRecipes( ExchangeContext context ) throws ExchangeException {

		final ArrayList<Struct> recipes = new ArrayList<>();

		Cursor2 recipesCursor = null;
		try {
			recipesCursor = client.queryReceipts();

			while( recipesCursor.next() ) {
				recipes.add( RecordUtils.copyStruct( recipesCursor.current() ));
			}

			context.setRecipes( recipes );

		} catch ( Exception ex ) {
			throw new ExchangeException( "B\u0142\u0105d odczytu receptur" , ex );
		} finally {
			if( recipesCursor != null ) {
				recipesCursor.close();
			}
		}
	}

	private CalendarDate sendReceipt(int receiptId) throws Exception {
			
		reportInfo(String.format("...Pr\u00f3ba wys\u0142ania dokumentu ReceiptId = %d", receiptId), true, true);

		Receipt receipt = database.getDocumentAt( receiptId, TAppAndroPos.getInstance().getAppStatus().getId() );
		
		if( !canExportDocument( receipt ) ) {
			switch( receipt.getDocumentType() ) {
				case dtReceipt:
				case dtReceiptAdvance:
				case dtReceiptExternalRelease:
				case dtCashOut:
				case dtCashIn:
				case dtDocumentOnOpen:
				case dtDocumentOnClose:
				case dtInvoiceCorrection:
				case dtReturnToReceipt:
				case dtDRSPackBag:
				case dtDRSCouponIssue:
				case dtFormula:
					exportDocument( receipt );
					break;
				case dtInvoiceFromReceipt:
				case dtInvoice: {
					if( receipt.getLevel() != 0 || receipt.isEnabled() ) {
						final String operatorIdentifier = database.getRuleName( receipt.getLevel() );
						final String ruleName = database.getRuleName( receipt.getLimit() );
		
						final String message;
		
						if( receipt.getLimit() != 0 && ruleName.isEmpty() ) {
							message = AppContext.getContext().getString( R.string.dataExchange_progressReceiptExportOmitted2, receipt.getLimit() );
		
							// Opisz wstrzymanie wysyłania faktury
							reportInfo( message, true, true );
		
							// Wstrzymaj wysyłanie faktury
							throw new Exception( message );
						}
		
						if( operatorIdentifier.isEmpty() ) {
							message = AppContext.getContext().getString( R.string.dataExchange_progressReceiptExportOmitted, receipt.getLevel() );
		
							// Opisz wstrzymanie wysyłania faktury
							reportInfo( message, true, true );
		
							// Wstrzymaj wysyłanie faktury
							throw new Exception( message );
						}
						exportDocument( receipt );
					}
					break;
				}
				case dtOrderFromCustomer:
					exportReceipt( receipt );
					break;
				case dtFrozenInventory:
					if( receipt.getInventDocSendStatus() == Receipt.ExportState.TO_EXPORT ) {
						exportFrozenInventory( receipt );
					}
					break;
				case dtReturnablePackaging: {
					switch( Receipt.RetPackType.fromCode( receipt.drsFractionCode() )) {
						case rp0_RetPack_Normal:
						case rp3_RetPack_DRS:
							exportDocument( receipt );
							break;
						default:
							break;
					}
					break;
				}
				case dtFrozenReceipt: {
					final Receipt.SourceType sourceType = Receipt.SourceType.fromCode( receipt.drsFractionCode() );
					switch( sourceType ) {
						case et2_Common:
							exportDocument( receipt );
							break;
						case et2_FrozenFromCloud:
							// Wyślij ksef status
							exportDocumentStatus( receipt );
							break;
						default:
							break;
					}
				}
				default:
					break;
			}
			
		} else {
			reportInfo( String.format( "...Dokument (Nr:%s,Id:%d)\njest w okresie zamkni\u0119tym. Pomijam jego wysy\u0142anie", receipt.getLabel(), receipt.getReceiptId()), true, true );
		}
		
		return receipt.getEndTime();
	}

	/**
	 * Metoda aktualizuje dane w nagłówkach dokumentu
	 */
	private int updateKsefHeaders( int id, 
								   DocumentListReader.DocumentRecord documentRecord,
								   int countedInvoices) {
		
		int operatorId = TAppAndroPos.getInstance().getAppStatus().getId();
		
		try {
			final PosDatabase database = AppContext.getAppContext().getDatabase();
			
			Receipt receipt = TAppAndroPos.getInstance().getDatabase2().getDocumentAt( id, operatorId );
			
			boolean isExportable = 
				( receipt.getLevel() != 0 && !receipt.getTypeName().isEmpty() ) || 
				(receipt.getLevel() == 0 && !receipt.getTypeName().isEmpty());
			
			String ksefStatus = receipt.findDescription( DescriptionType.DescStatusWysylkiKsef );		
			
			if( isExportable && 
				( ksefStatus.isEmpty() || 
				  !(ksefStatus.equals("4") || ksefStatus.equals("5"))) ) {
				
				String nrSesjiKsef = null;
				if( documentRecord.texts.get( 309 ) != null ) {
					nrSesjiKsef = documentRecord.texts.get( 309 ).value;
				}
				
				if( nrSesjiKsef != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescNrSesjiKsef.getCode(), nrSesjiKsef );
				}
				
				String nrReferencyjnyKseF = null;
				if( documentRecord.texts.get( 310 ) != null ) {
					nrReferencyjnyKseF = documentRecord.texts.get( 310 ).value;
				}
				
				if( nrReferencyjnyKseF != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescNrReferencyjnyKsef.getCode(), nrReferencyjnyKseF );
				}
				
				String nrRefElementu = null;
				if( documentRecord.texts.get( 323 ) != null ) {
					nrRefElementu = documentRecord.texts.get( 323 ).value;
				}
				
				if( nrRefElementu != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescNrReferencyjnyElementuKseF.getCode(), nrRefElementu );
				}
				
				String faktERR = null;
				if( documentRecord.texts.get( 326 ) != null ) {
					faktERR = documentRecord.texts.get( 326 ).value;
				}
				
				if( faktERR != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescBladKsef.getCode(), faktERR );
				}
					
				if( documentRecord.option8 != 0 ) {
					database.insertLog( id, operatorId, DescriptionType.DescStatusWysylkiKsef.getCode(), String.valueOf( documentRecord.option8 ));	
				}
				
				String timestamp = documentRecord.ksefIssueDate==null?null:documentRecord.ksefIssueDate.format2( "yyyyMMddHHmmssSSS" );

				if( timestamp != null) {
					database.insertLog( id, operatorId, DescriptionType.DescAcquisitionTimestampKsef.getCode(), String.valueOf( timestamp ));	
				}
				
				String nrFacturyKsef = null;
				if( documentRecord.texts.get( 311 ) != null ) {
					nrFacturyKsef = documentRecord.texts.get( 311 ).value;
				}
				
				if( nrFacturyKsef != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescNrFakturyKSeF.getCode(), nrFacturyKsef );
				}

				String upoKsef = null;
				if( documentRecord.texts.get( 328 ) != null ) {
					upoKsef = documentRecord.texts.get( 328 ).value;
				}
				
				if( upoKsef != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescNrUPO.getCode(), upoKsef );
				}
				
				if( documentRecord.option7 != 0 ) {
					database.insertLog( id, operatorId, DescriptionType.DescRodzajWysylkiDokumentuDoKsef.getCode(), String.valueOf( documentRecord.option7 ) );
				}
				
				String linkFaktury = null;
				if( documentRecord.texts.get( 382 ) != null ) {
					linkFaktury = documentRecord.texts.get( 382 ).value;
				}

				if( linkFaktury != null ) {
					database.insertLog( id, operatorId, DescriptionType.DescLinkFakturyKsef.getCode(), linkFaktury );
				}			 

				reportInfo( String.format( "%s %s, Id: %d, ExternalId: %s", AppContext.getContext().getString( R.string.dataExchange_progressDocUpdateHeadersInvoice ), receipt.getLabel(), receipt.getReceiptId(), receipt.getExternalId() ), true, true );
				countedInvoices++;
			}
		} catch (Exception ex) {
			logger.logWithCause( Level.SEVERE, AppContext.getContext().getString( R.string.dataExchange_progressDocUpdateHeadersError ), ex );
		}
		
		return countedInvoices;
	}

	private List<Integer> findReceiptIdsByDate(final CalendarDate receiptDate )
			throws DatabaseException {
		final Period period = DateUtils.createPeriod(0, Period.PeriodType.START_DAY, receiptDate);
		final Filter filterCreationTime = CommonFilter.ofCreationPeriod( period );

		final Filter filterDocumentType = CommonFilter.ofTypeNumber( 1 );

		final Filter[] filters = new Filter[ 2 ];
		filters[ 0 ] = filterCreationTime;
		filters[ 1 ] = filterDocumentType;

		return database.listReceiptIds( filters );
	}
	private void importKsefConfig() throws ExchangeException {
		Cursor2 ksefConfig = null;
		try {
			ksefConfig = client.queryKsefConfig();
			
			final Map<String, String> configParams = database.getAttributes( "KSeFKonfig" );
				
			while( ksefConfig.next() ) {
				final Struct paramValue = ksefConfig.current();
				final Iterator<Struct.Field2> it = paramValue.fields();
				if( it.hasNext() ) {
					final String paramName = it.next().getName();
					final  String value = paramValue.getString( paramName );
					
					final String oldValue = configParams.get( paramName );
					
					if( oldValue == null || 
							oldValue.isEmpty() || 
							!oldValue.equalsIgnoreCase( value )) {
								
						database.writeTriple( "KSeFKonfig", paramName, value );
					} 
					configParams.remove( paramName );		
					reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_progressImport_config, paramName, value), true, true);	
				}
			}
			
			// Parametry, których serwer już nie przysłał, są usuwane lokalnie
			for (String paramName : configParams.keySet()) {
				database.writeKeyValue( "KSeFKonfig", paramName );
				reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_progressImport_configParamRemoved, paramName), true, true);
			}
		} 
		catch (Throwable th)
		{
			throw new ExchangeException(AppContext.getAppContext().getString( R.string.dataExchange_kpConversionError ), th);
		} 
		finally {
			if( ksefConfig != null ) {
				ksefConfig.close();
			}
		}
	}

	private MapStruct buildDocumentPayload(Receipt receipt) throws ExchangeException, DatabaseException, UdrException {
		try
		{
			final boolean cloudServer = TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud;
			final MapStruct syncPayload =
					RecordUtils.toMutableStruct(receipt.buildSyncPayload(database, serverInfo.serverVersion, cloudServer));
			final String operatorExtId = syncPayload.getString("OperatorExtId");
			if (StringUtils.isBlank(operatorExtId) || "null".equals(operatorExtId)) {
				String msg = String.format("Nie mo\u017cna wys\u0142a\u0107 dokumentu ReceiptId=%d z powodu przypisania go do niezsynchronizowanego operatora:" +
						" OperatorId=%d", receipt.getReceiptId(), receipt.getQuantity());
				this.reportSevere(msg, true, true);
				throw new ExchangeException(msg);
			}
			return syncPayload;
		} catch (IndexOutOfBoundsException e) {
			if (receipt.getPayments().isEmpty()) {
				final String msg = String.format("Dokument (%s) nie posiada form p\u0142atno\u015bci!", receipt.getLabel());
				logError(msg, null, false, true);
				logError(msg, new ExchangeException(msg), true, false);
				final String skipMsg = String.format("%s (%s, Id: %d)",
						"Dokument zostanie pomini\u0119ty",
						receipt.getLabel(),
						receipt.getReceiptId());
				this.reportInfo(skipMsg,
						true,
						true);
			}
		} catch (Throwable e) {
			logger.log(Level.SEVERE,
					String.format("B\u0142\u0105d podczas wysy\u0142ania dokumentu. ReceiptID = %d", receipt.getReceiptId()));
			throw e;
		}
		return null;
	}

	private void exportOperatorProfiles(final ExchangeContext context) throws ExchangeException {

		final ArrayList<SyncItem> operatorProfilesUpdate = new ArrayList<>();

		final Cursor2 profilesCursor = client.queryProfiles();
		final CalendarDate t02 = configStore.getTime(SyncTimes.SyncTimeKey.t02_OperatorProfiles);
		try{
			while (profilesCursor.next()) {
				StringUtils.pauseMillis(2);

				if (cancelled) {
					return;
				}

				if (paused) {
					waitWhilePaused();
				}

				final MapStruct aProfile = new MapStruct();

				final Struct profile = profilesCursor.current();

				// Jeśli data ostatniej modyfikacji profilu jest po dacie ostatniej synchronizacji profili
				if(t02.compareTo(DateUtils.fromDate(profile.getDate("Zmiana"))) < 0) {

					aProfile.putString("ExternalId", String.valueOf(profile.getInteger("Profilid")));
					aProfile.putInteger("type", profile.getInteger("Typ"));
					aProfile.putString("Name", profile.getString("Nazwa"));
					aProfile.putDate("LastUpdate", profile.getDate("Zmiana"));
					aProfile.putTable("Authorities", profile.getTable("Konfig"));

					operatorProfilesUpdate.add(new SyncItem(ImportRecord.ImportEntityType.PROFILE, aProfile, ImportRecord.ImportAction.UPDATE));
				}
			}

			context.setOperatorProfiles(operatorProfilesUpdate.iterator());
		} catch (UdrException ex) {
			throw new ExchangeException(AppContext.getAppContext().getString(R.string.dataExchange_opProfConversionError),ex);
		} finally {
			profilesCursor.close();
		}
	}

	private Decimal applyPercentage(final Decimal amount, final Decimal percentage) {
		final Decimal discount = percentage.isPositive() ? percentage.multiply(amount).divideHalfUp(percentage.add2(Amounts.HUNDRED), 2) : Amounts.ZERO;
		return amount.subtract(discount);
	}

	private void exportOperators(final ExchangeContext context) throws ExchangeException {

		final Cursor2 operatorsCursor = client.queryOperators();
		final ArrayList<SyncItem> operatorsUpdate = new ArrayList<>();

		try {
			while (operatorsCursor.next()) {

				StringUtils.pauseMillis(2);

				if (cancelled) {
					return;
				}

				if (paused) {
					waitWhilePaused();
				}

				// Przygotuj dane do wysyłki
				final MapStruct operatorPayload = new MapStruct();
				final Struct operator = operatorsCursor.current();
				operatorPayload.putString("ExternalId", String.valueOf(operator.getInteger("Uzid")));
				operatorPayload.putString("LoginName", operator.getString("Identyfikator"));
				operatorPayload.putString("FirstName", RecordFieldReader.getString(operator, "FirstName"));
				operatorPayload.putString("FamilyName", operator.getString("Nazwisko"));
				operatorPayload.putString("Description", RecordFieldReader.getString(operator, "Description"));
				operatorPayload.putInteger("Role", operator.getInteger("Rodzaj"));

				operatorPayload.putInteger("Number", operator.getInteger("NrKasjera"));
				operatorPayload.putString("IdCardCode", operator.getString("KodKasjera"));
				operatorPayload.putBoolean("IsActive", operator.getInteger("Aktywny").intValue() == 1);
				if (operator.hasField("Haslo")) {

					String plainPassword = operator.getString("Haslo");
					final String oLoginName = operator.getString("Identyfikator");

					if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket) {
						final String locLoginName = stripPolishAccents(oLoginName);
						final String locPassword = DesFacade.transform(true, "DES_KEY_PLACEHOLDER",
								locLoginName, plainPassword);
						final String locDecryptPwd = StringUtils.decode(locPassword);
						plainPassword = DesFacade.transformToString(true, "DES_KEY_PLACEHOLDER",
								oLoginName, StringUtils.encode(locDecryptPwd), false);
					}
					operatorPayload.putString("Password", plainPassword);
				}
				operatorsUpdate.add(new SyncItem(ImportRecord.ImportEntityType.OPERATOR, operatorPayload, ImportRecord.ImportAction.UPDATE));
			}
			context.setOperators(operatorsUpdate.iterator());
		} catch (UdrException ex) {
			throw new ExchangeException(AppContext.getAppContext().getString(R.string.dataExchange_opConversionError), ex);
		} catch (CryptException ex) {
			throw new ExchangeException(AppContext.getAppContext().getString(R.string.dataExchange_opPwdEncryptionError), ex);
		} finally {
			operatorsCursor.close();
		}
	}

	private static DocumentQuery buildReceiptFilter(int first, CalendarDate lastSyncTime, ArrayList<Integer> documentTypes, int idKasy) {
		int[] types = new int[documentTypes.size()];
		for(int i=0; i<documentTypes.size(); i++) {
			types[ i ] = documentTypes.get( i );
		}
		return new DocumentQuery( false, first, lastSyncTime, true, types, true, idKasy, -1, -1, null);
	}

	private void exportPaymentForms(final ExchangeContext context) throws ExchangeException {

		final ArrayList<SyncItem> paymentFormsUpdate = new ArrayList<>();
		final Cursor2 formsCursor = client.queryPaymentForms();
		try {
			while (formsCursor.next()) {

				StringUtils.pauseMillis(2);

				if (cancelled) {
					return;
				}

				if (paused) {
					waitWhilePaused();
				}

				// Pobierz cały rekord danych formy płatności
				final Struct paymentForm = formsCursor.current();

				final MapStruct paymentFormPayload = new MapStruct();
				paymentFormPayload.putString("ExternalId", paymentForm.getString("parnazwa"));

				boolean formActive = isPaymentFormActive(paymentForm);

				paymentFormPayload.putBoolean("IsActive", formActive);
				String paramList = paymentForm.getString("parwartosc");

				final String[] prmValues = ReturnReasons.splitFields(paramList);
				paymentFormPayload.putBoolean("IsChangeAllowed", prmValues[0].charAt(0) == '1');
				paymentFormPayload.putInteger("Type", Integer.parseInt(prmValues[1]));


				int limit = 60;
				String paymentFormName = prmValues[2].length() > limit ?
						prmValues[2].substring(0, limit - 1) :
							prmValues[2];
				paymentFormPayload.putString("Name", paymentFormName);
				String cardPaymentService = prmValues[3];
				paymentFormPayload.putString("CardPaymentService", cardPaymentService);

				if( paymentForm.isNotNull( "FormaPlatnPos7" ) ) {
					final Struct formField = paymentForm.getStruct("FormaPlatnPos7");
						if( formField.isNotNull( "ksefformaid" ) ) {
					paymentFormPayload.putDecimal("KSeFFormaId", RecordUtils.toBigDecimal(
							formField.getValue2("ksefformaid")));
					}
				}
				paymentFormsUpdate.add(new SyncItem(ImportRecord.ImportEntityType.PAYMENT_FORM, paymentFormPayload, ImportRecord.ImportAction.UPDATE));
			}
			context.setPaymentForms(paymentFormsUpdate.iterator());
		} catch (UdrException ex) {
			throw new ExchangeException(AppContext.getAppContext().getString(R.string.dataExchange_pfConversionError),ex);
		} finally {
			formsCursor.close();
		}
	}

	private void importPhrases( final ExchangeContext context) throws ExchangeException {
		try
		{

			CalendarDate t11 = context.getSyncTimes().getTime( SyncTimes.SyncTimeKey.t11_PhrasesImport);
			t11.addMillis(1);

			MapStruct importStruct = new MapStruct();
			importStruct.putDate( "StartTime", t11.toDate() );
			Struct phraseStruct = client.fetchPhrases( importStruct );

			final ProductGroupList phrases = database.getPhrases( true, true, true, null);
			final Table phrasesToImport = phraseStruct.getTable("Frazy");

			int phrasesAdded = 0;
			int phrasesRemoved = 0;
			int phrasesUpdated = 0;
			CalendarDate lastModification = t11;

			for( int row = 0; row < phrasesToImport.getCount(); row++ ) {
				final Struct phraseRecord = (Struct)phrasesToImport.getRow( row );
				final String phName = Integer.toString( phraseRecord.getInteger("frazaid").intValue());
				final boolean phActive =  phraseRecord.getInteger("aktywny").intValue() == 1;
				Phrase.PhraseType phType = Phrase.PhraseType.fromCode( phraseRecord.getInteger( "typ" ));

				// Komentarze gastronomiczne są pomijane
				if(phType != Phrase.PhraseType.pGastroComment ) {
					final String phText = phraseRecord.getString("tekst");
					final Integer priceLevel = phraseRecord.getInteger("poziomcen");
					final CalendarDate modifiedAt = DateUtils.fromDate(phraseRecord.getDate("zmiana"));

					boolean phraseAlreadyExists = true;

					// Znajdź daną frazę i oznacz ją do zmiany
					Phrase phrase = phrases.findByName( phName );
					if( phrase == null ) {
						phrase = new Phrase();
						phraseAlreadyExists = false;
					}

					phrase.setExternalId( phName );
					phrase.setType( phType );
					phrase.setActive( phActive );
					phrase.setText( phText );
					phrase.setPriceLevel( priceLevel );

					if( phraseAlreadyExists && phrase.getId() > 0 && phActive ) {
						phrasesUpdated++;
					} else if( phrase.getId() == 0 && phActive ) {
						phrasesAdded++;
					}else if ( !phActive ) {
						phrasesRemoved++;
					}

					database.countByCategory( phrase, false );

					if( modifiedAt.compareTo( lastModification ) > 0 ) {
						lastModification = modifiedAt;
					}
				}
			}

			if( lastModification.compareTo(t11) != 0 ) {
				context.getSyncTimes().writeTime( SyncTimes.SyncTimeKey.t11_PhrasesImport, lastModification );
			}

			if( phrasesAdded > 0 ) {
				reportInfo( "......"+ AppContext.getAppContext().getString( R.string.dataExchange_progressReadFromServer_phrasesAdd, phrasesAdded ), false, true );
			}

			if( phrasesRemoved > 0 ) {
				reportInfo( "......"+ AppContext.getAppContext().getString( R.string.dataExchange_progressReadFromServer_phrasesDel, phrasesRemoved ), false, true );
			}

			if( phrasesUpdated > 0 ) {
				reportInfo( "......"+ AppContext.getAppContext().getString( R.string.dataExchange_progressReadFromServer_phrasesUpd, phrasesUpdated ), false, true );
			}
		} catch ( Throwable th ) {
			throw new ExchangeException( AppContext.getAppContext().getString( R.string.dataExchange_phImportError ),th);
		}
	}


	private boolean isPaymentFormActive(Struct paymentForm) {
		boolean val = true;
		if (paymentForm.hasField("FormaPlatnPos7")) {
			final Struct primaryStruct = paymentForm.getStruct("FormaPlatnPos7");
			if (primaryStruct == null) {
				return true;
			}

			if (primaryStruct.hasField("aktywny")) {
				final Integer activeInt = primaryStruct.getInteger("aktywny");
				if (activeInt != null) {
					val = activeInt.intValue() == 1;
				}
			}
		}
		return val;
	}

}
