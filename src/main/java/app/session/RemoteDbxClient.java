/*
 * Runs server operations as synchronous requests over the channel inherited from Session2 and
 * returns each reply as a Struct or a Cursor2. Every operation first checks that channel is
 * non-null and isConnected() is true. It then builds one of the RequestTasks around a Command and
 * an argument struct: StructFetchTask for cursor replies, SimpleFetchTask or ConditionalFetchTask
 * for struct replies. It clears the task's callback, calls run() on the caller's thread, and reads
 * the task's error and result fields. A task error is rethrown unchanged through @SneakyThrows,
 * and a missing connection is logged at SEVERE and raised as a ServerException carrying
 * notConnectedMessage. createSearch adds a challenge step: it sends a random token and returns the
 * reply only after the server's encrypted answer decrypts to that same token.
 */
package app.session;

import android.annotation.SuppressLint;

import app.connection.Session2;
import app.db.result.ArrayTable;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.exchange.ProtocolUtils.Command;
import app.exchange.ServerException;
import app.exchange2.SettingKey;
import app.resources.ResourceIds2;
import app.session.RequestTasks.ConditionalFetchTask;
import app.session.RequestTasks.SimpleFetchTask;
import app.session.RequestTasks.StructFetchTask;
import app.ui.AppContext;
import app.version.Version;
import crypto.des.CryptException;
import crypto.des.DesFacade;
import datetime.CalendarDate;
import io.printer.connection.AppLogger;
import lombok.SneakyThrows;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Sesja wykonująca wywołania dbx na serwerze
 */
class RemoteDbxClient extends Session2 implements ServerSession {

	/**
	 * komunikat przekazywany, gdy połączenie nie jest nawiązana
	 */	
	private final String notConnectedMessage= AppContext.getInstance().getString(ResourceIds2.idUpperQ5);	
		
	/**
	 * konstruktor, przekazuje parametry połączenia do klasy bazowej
	 */
	RemoteDbxClient(
		Endpoint [] endpoints,
		AppLogger parentLogger, 
		String localaddr, 
		String localport,		
		int timeout,
		Version version,
		String workshopId,
		boolean inBackground,
		InputStream streamKeyStore,
		String keyStoreImplementation,
		InputStream streamTrustStore,
		String trustStoreImplementation){
		// Forwards the connection settings to Session2, but in the base constructor's order rather
		// than this constructor's. The key and trust store arguments come before timeout, version,
		// inBackground and workshopId. A new parameter must be placed to match Session2's
		// signature, not this list.
		super(endpoints,parentLogger, localaddr, localport,streamKeyStore, keyStoreImplementation, streamTrustStore, trustStoreImplementation, 				
				timeout,version, inBackground,workshopId);	
	}
	
	/**
	 * Silences the Android lint TrulyRandom check that SecureRandom use raises. The returned token
	 * is the per-session challenge that createSearch sends as ClientVerifyPassword and later
	 * compares with the decrypted ClientVerifyResponse.
	 */
	@SuppressLint ("TrulyRandom")
	private String randomSessionToken(){
		// A new SecureRandom is created on each call, so no generator state is shared between
		// callers or threads.
		SecureRandom rand= new SecureRandom();
		// Draws a uniform value in 0..2^64-1 and prints it in base 32 (digits 0-9, then a-v) with
		// no padding, so the length varies from 1 to 13 characters. For example, 1000 = 31*32 + 8
		// becomes "v8".
		return new BigInteger(64,rand).toString(32);
	}
	
	/**
	 * wykonuje wywołanie zwracające kursor
	 */
	@SneakyThrows
	private Cursor2 runResultCall (Command sName, Struct oStruct){
		// Both the channel reference and the live connection state must hold. Otherwise no task is
		// created and control drops to the not-connected branch at the end.
		if (this.channel!=null && this.isConnected()){
			StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, sName, oStruct);
			// No callback is attached. The task's outcome is read straight from its error and
			// result fields once run() returns on this thread.
			oTask.callback=null;
			oTask.run();
			// Only a null error with a non-null cursor returns. A null cursor with no error falls
			// through and is reported with the same not-connected ServerException as a lost
			// channel.
			if (oTask.error==null){
				final Cursor2 oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		// Logging is skipped when no logger was supplied, but the exception below is raised either
		// way.
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);
	}
	
	/**
	 * Delegates unchanged to runResponseTask. encodeRequest, getSettings and unwrapEnvelope come
	 * through here, while loadPreferences calls runResponseTask directly, so both routes behave
	 * identically.
	 */
	private Struct runResponseCall (Command sName, Struct oStruct){
		return runResponseTask(sName, oStruct);
	}
	
	@SneakyThrows
	private Struct runResponseTask (Command sName, Struct oStruct){
		if (this.channel!=null && this.isConnected()){
			// The argument struct is handed to the task exactly as the caller supplied it.
			SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, sName, oStruct);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);
	}
	
	/**
	 * Verifies the server's answer to the session challenge: sValue must decrypt, under the
	 * constant key, to exactly sExpected. A wrong answer and an undecryptable answer map to two
	 * different localized messages, so the caller can tell which check failed.
	 */
	private void checkServerReply (String sExpected, String sValue) throws ServerException{
		String sInput;
		try{
			// DesFacade turns the server's encrypted text back into a plain string. Any decryption
			// problem surfaces as CryptException and is handled by the catch below.
			sInput=DesFacade.decryptString(sValue, "REPLACE_WITH_SHARED_KEY");
			// The comparison is exact and case-sensitive. When called from createSearch, sExpected
			// is the token from randomSessionToken and so is non-null.
			if (!sExpected.equals( sInput)){
				throw new ServerException(AppContext.getInstance().getString(ResourceIds2.idUpperR5));
			}
		}
		catch(CryptException e){
			// The CryptException is replaced rather than wrapped, so only the localized message
			// reaches the caller.
			throw new ServerException(AppContext.getInstance().getString(ResourceIds2.idUpperT5));
		}
	}
	
	/**
	 * pobiera parametry KSeF
	 */
	@Override
	public Cursor2 getSession() {		
		// Sends readKsefParams with no arguments through runResultCall. A task error or missing
		// connection propagates from there unchanged.
		return runResultCall (Command.readKsefParams, null);
	}	

	/**
	 * pobiera frazy
	 */
	@Override
	public Struct encodeRequest(Struct fields){
		// Sends readFrazy with the caller's fields untouched and returns the struct reply. A null
		// reply ends as the not-connected ServerException.
		return runResponseCall(Command.readFrazy, fields);
	}	
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#getCookies()
	 */
	@Override
	@SneakyThrows
	public Cursor2 getCookies() {
		// The runResultCall flow written out inline: it issues readPaymentForms with null
		// arguments and returns the cursor reply.
		if (this.channel!=null && this.isConnected()){
			StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readPaymentForms, null);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Cursor2 oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#getHeaders()
	 */
	@Override
	@SneakyThrows
	public Cursor2 getHeaders() {
		// Inline cursor request for readFormulaPatterns with null arguments. A null cursor falls
		// through to the not-connected exception.
		if (this.channel!=null && this.isConnected()){
			StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readFormulaPatterns, null);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Cursor2 oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#getBody()
	 */
	@Override
	@SneakyThrows
	public Cursor2 getBody() {
		// Inline cursor request for readCurrencies with null arguments, following the same error
		// and null handling as runResultCall.
		if (this.channel!=null && this.isConnected()){
			StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readCurrencies, null);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Cursor2 oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/**
	 * Sends initDbProductGroupTree with oArgs and discards any reply. Success is just the absence
	 * of a task error, so a null result is accepted here, unlike in the methods that return a
	 * value.
	 */
	@Override
	@SneakyThrows
	public void setHeaders(Struct oArgs){	
		// The INFO entry is written before the connection check, so it appears even when the call
		// then fails as not connected.
		if (this.logger!=null) this.logger.log(Level.INFO,"[initDbProductGroupTree]");
		if (this.channel!=null && this.isConnected()){
			SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.initDbProductGroupTree, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) return;
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);
	}
	
	/**
	 * pobiera klientów od podanego czasu
	 */
	@Override
	@SneakyThrows
	public Cursor2 fetchResult(CalendarDate oDay, boolean payGlobal){
		// The request arguments are built only after the connection is confirmed. oDay must be
		// non-null, because toDate() is called on it.
		if (this.channel!=null && this.isConnected()){
			MapStruct oArgs=new MapStruct();
			// StartTime carries the day converted to a Date. readAllCustomerType passes payGlobal
			// through unchanged. The pair goes to readCustomersByTime and the reply comes back as
			// a cursor.
			oArgs.putDate("StartTime", oDay.toDate());
			oArgs.putBoolean("readAllCustomerType", payGlobal);
			StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readCustomersByTime, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Cursor2 oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);
	}	
	
	/**
	 * pobiera kraje
	 */
	@Override
	@SneakyThrows
	public Struct getResponse(){
		// An empty argument struct is created before the connection check and used only if the
		// check passes. readKraje is sent through ConditionalFetchTask rather than
		// SimpleFetchTask.
		final Struct oArgs= new MapStruct();
		if (this.channel!=null && this.isConnected()){
			ConditionalFetchTask oTask= 
				new ConditionalFetchTask(this.channel, this.logger,Command.readKraje,oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		//	nie udalo sie pobrac potrzebnych informacji
		if (this.logger!=null) this.logger.log(Level.SEVERE,"Błąd przy pobieraniu informacji z serwera, brak połączenia");
		// The log line above uses fixed text rather than notConnectedMessage, but the thrown
		// exception carries the same localized message as every other method.
		throw new ServerException(this.notConnectedMessage);
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#buildQuery(datetime.CalendarDate)
	 */
	@Override
	@SneakyThrows
	public Struct buildQuery(CalendarDate oDay){
		// Sends the caller's date as ClientTime through sendAndReadTime and returns the server's
		// struct. oDay must be non-null, since toDate() is called on it.
		if (this.channel!=null && this.isConnected()){
			final MapStruct oArgs= new MapStruct();
			oArgs.putDate("ClientTime", oDay.toDate());
			final ConditionalFetchTask oTask=new ConditionalFetchTask(this.channel, this.logger, Command.sendAndReadTime, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/**
	 * Sends initDbDiscountLevel with oData and returns nothing. Any reply struct is ignored, and
	 * only a task error or a missing connection is raised.
	 */
	@Override
	@SneakyThrows
	public void setResponse(Struct oData){
		if (this.logger!=null) this.logger.log(Level.INFO,"[initDbDiscountLevel]");
		if (this.channel!=null && this.isConnected()){
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.initDbDiscountLevel, oData);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) return;
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);
	}

	/**
	 * Sends initDbVatRate with oData and returns the reply struct. Unlike the void initDb calls, a
	 * null reply here is treated as not connected.
	 */
	@Override
	@SneakyThrows
	public Struct parseResponse(Struct oData){
		if (this.logger!=null) this.logger.log(Level.INFO,"[initDbVatRate]");
		if (this.channel!=null && this.isConnected()){		
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.initDbVatRate, oData);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/**
	 * Asks readConfigParams for a set of settings named by their keys. The argument struct is
	 * built only once connected.
	 */
	@Override
	@SneakyThrows
	public Struct buildItems(ArrayList <SettingKey> oList){
		if (this.channel!=null && this.isConnected()){
			final MapStruct oArgs= new MapStruct();
			// Each SettingKey's toString() is used as both the field name and its value. For keys
			// printing as A and B, the request holds A=A and B=B, and an empty list sends an empty
			// struct.
			for	(SettingKey oElem:oList) oArgs.putString(oElem.toString(), oElem.toString() );
			final ConditionalFetchTask oTask=new ConditionalFetchTask(this.channel, this.logger, Command.readConfigParams, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}	
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#mapRecord(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Struct mapRecord(Struct oWares){
		// Sends initDbUnitName with oWares and returns the reply struct. A null reply falls
		// through to the not-connected exception.
		if (this.logger!=null) this.logger.log(Level.INFO,"[initDbUnitName]");
		if (this.channel!=null && this.isConnected()){			
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.initDbUnitName, oWares);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
		
	/**
	 * pobiera formaty numeracji dokumentów
	 */
	@Override
	@SneakyThrows
	public Cursor2 getStatus(){
		// Requests readDocNumberFormats with null arguments and returns the cursor.
		if (this.channel!=null && this.isConnected()){
			final StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readDocNumberFormats, null);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Cursor2 oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}
	
	@Override
	@SneakyThrows
	public Cursor2 getMessage(){
		// Asks readOperators for the authorities_mPos parameter group. getSummary sends the same
		// group to readProfiles.
		if (this.channel!=null && this.isConnected()){
			final MapStruct oArgs=new MapStruct();
			oArgs.putString("paramGroup", "authorities_mPos");
			final StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readOperators, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Cursor2 oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}	
	
	/**
	 * Sends odczytajDokumenty and returns the result even when it is null. Callers must handle a
	 * null struct, which does not raise an exception here.
	 */
	@Override
	@SneakyThrows
	public Struct convertDate(Struct oArgs){
		if (this.logger!=null) this.logger.log(Level.INFO,"[dbxOdczytajDokumenty]");
		if (this.channel!=null && this.isConnected()){
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.odczytajDokumenty, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) return oTask.result; 
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/**
	 * Sends clPosStartDataExchange with oSave. Only a non-null reply is returned; a null one ends
	 * as the not-connected ServerException.
	 */
	@Override
	@SneakyThrows
	public Struct startDataExchange(Struct oSave){
		if (this.logger!=null) this.logger.log(Level.INFO,"[clPosStartDataExchange]");
		if (this.channel!=null && this.isConnected()){
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.clPosStartDataExchange, oSave);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result; 
				if (oResult!=null) return oResult;
			} else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}	
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#transformTable(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Struct transformTable(Struct oPayment){
		// Sends aktualizujDokument with oPayment and returns whatever result the task produced,
		// null included.
		if (this.logger!=null) this.logger.log(Level.INFO,"[dbxAktualizujDokument]");
		if (this.channel!=null && this.isConnected()){
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.aktualizujDokument, oPayment);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) return oTask.result; 			
			throw oTask.error;
		}	
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}

	/* (non-Javadoc)
	 * @see app.session.ServerSession#findByUuid(java.util.UUID)
	 */
	@Override
	@SneakyThrows
	public Struct findByUuid(UUID uuidText){
		// Sends the UUID in its 36-character hyphenated text form as PosDbUUID via sendPosDbUUID.
		// uuidText must be non-null, and the raw result is returned, null included.
		if (this.channel!=null && this.isConnected()){
			final MapStruct oArgs=new MapStruct();
			oArgs.putString("PosDbUUID",uuidText.toString());
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendPosDbUUID, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) return oTask.result;
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#validateRequest(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Struct validateRequest(Struct payment){
		// Sends sendExternalRelease with the caller's struct and returns the raw result, which may
		// be null.
		if (this.logger!=null) this.logger.log(Level.INFO,"[dbxSendExternalRelease]");
		if (this.channel!=null && this.isConnected()){
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendExternalRelease, payment);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) return oTask.result; 			
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}	
	
	/**
	 * Wysyła fakturę VAT
	 */
	@Override
	@SneakyThrows
	public Struct writeRecord(Struct payment){
		// Sends sendInvoiceVAT with the caller's struct and post-processes the reply below.
		if (this.logger!=null) this.logger.log(Level.INFO,"[dbxSendInvoiceVat]");
		if (this.channel!=null && this.isConnected()){			
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendInvoiceVAT, payment);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				// A reply with no fields becomes null, while a struct with at least one field is
				// returned as is. A null return therefore means the server answered with an empty
				// struct.
				return (oResult.fields().hasNext())?oResult:null;
			}
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	@Override
	@SneakyThrows
	public Struct extractField(Struct payment){
		// Sends clPosVerifyConnect with the caller's struct. A null reply is reported as not
		// connected rather than returned.
		if (this.logger!=null) this.logger.log(Level.INFO,"[clPosVerifyConnect]");
		if (this.channel!=null && this.isConnected()){
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.clPosVerifyConnect, payment);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) {
				final Struct oResult = oTask.result;
				if (oResult!=null) return oResult;		
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#updateField(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Struct updateField(Struct payment){
		// Sends sendReceiptRefund with the caller's struct.
		if (this.logger!=null) this.logger.log(Level.INFO,"[dbxSendReceiptRefund]");
		if (this.channel!=null && this.isConnected()){			
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendReceiptRefund, payment);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				// Maps an empty reply to null and returns a reply with any fields unchanged, as
				// writeRecord does.
				return (oResult.fields().hasNext())?oResult:null;					
			} 
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	@Override
	@SneakyThrows
	public Struct removeField(Struct payment){
		// Sends sendInventory with the caller's struct.
		if (this.logger!=null) this.logger.log(Level.INFO,"[dbxSendInventory]");
		if (this.channel!=null && this.isConnected()){			
			
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendInventory, payment);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				// A field-less reply becomes null; any other reply struct is returned unchanged.
				return (oResult.fields().hasNext())?oResult:null;
			}
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	@Override
	@SneakyThrows
	public Struct addField(Struct oCard){
		// Sends initDbCustomerCardFormat with oCard. A non-null reply is returned; a null one ends
		// as the not-connected exception.
		if (this.logger!=null) this.logger.log(Level.INFO,"[initDbCustomerCardFormat]");
		if (this.channel!=null && this.isConnected()){
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.initDbCustomerCardFormat, oCard);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) {
				final Struct oResult = oTask.result;
				if (oResult!=null) return oResult;		
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	@Override
	@SneakyThrows
	public Cursor2 getTimeout(){
		// Requests readPos as a cursor, passing an empty MapStruct rather than null as its
		// arguments.
		if (this.channel!=null && this.isConnected()){
			final Struct oArgs=new MapStruct();
			final StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readPos, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Cursor2 oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}	
	
	@Override
	@SneakyThrows
	public Struct compress(Struct data){
		// Sends initDbFrazy with data. Only a non-null reply struct is returned.
		if (this.logger!=null) this.logger.log(Level.INFO,"[initDbFrazy]");
		if (this.channel!=null && this.isConnected()){						
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.initDbFrazy, data);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) {
				final Struct oResult = oTask.result;
				if (oResult!=null) return oResult;		
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	@Override
	@SneakyThrows
	public void clearCache(){
		// Ends the server session by sending stopDbxSession through ConditionalFetchTask with
		// saveLastCommunicationSuccessTime set to true. The call needs a live connection, so
		// calling it after the channel is gone throws the not-connected ServerException.
		if (this.channel!=null && this.isConnected()){				
			final MapStruct oArgs=new MapStruct();
			oArgs.putBoolean("saveLastCommunicationSuccessTime", Boolean.TRUE);
			final ConditionalFetchTask oTask=new  ConditionalFetchTask(this.channel, this.logger, Command.stopDbxSession, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) return;
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/**
	 * pobiera formaty kodów kreskowych
	 */
	@Override
	@SneakyThrows
	public Cursor2 getDetails(){
		// Requests readBarcodeFormats with null arguments and returns the cursor reply.
		if (this.channel!=null && this.isConnected()){
			final StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readBarcodeFormats, null);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) {
				final Cursor2 oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}
	
	@Override
	@SneakyThrows
	public Struct decodeBody(Struct oReceipt){
		// Sends sendReceipt with oReceipt and returns the raw result, null included. No log entry
		// is written on the way in.
		if (this.channel!=null && this.isConnected()){
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendReceipt, oReceipt);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) return oTask.result; 			
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#encodeQuery(app.db.result.Table)
	 */
	@Override
	@SneakyThrows
	public Struct encodeQuery(Table oSend){
		// Wraps the caller's table under the Wyslane field and sends it through
		// sendAndReadFrakcjeDRS via ConditionalFetchTask. The server's struct is returned only if
		// non-null.
		if (this.channel!=null && this.isConnected()){
			final MapStruct oArgs= new MapStruct();
			oArgs.putTable("Wyslane", oSend);			
			final ConditionalFetchTask oTask=new ConditionalFetchTask(this.channel, this.logger, Command.sendAndReadFrakcjeDRS, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#decodeResult(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Struct decodeResult(Struct oPsc){
		// Sends sendProduct with oPsc and returns the raw result, which may be null.
		if (this.logger!=null) this.logger.log(Level.INFO,"[dbxSendProduct]");
		if (this.channel!=null && this.isConnected()){					
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendProduct, oPsc);
			oTask.callback=null;
			oTask.run(); 
			if (oTask.error==null) return oTask.result; 			
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}	
	
	/**
	 * pobiera formaty kart klientów
	 */
	@Override
	@SneakyThrows
	public Struct getItems(){
		// Requests readCustomerCardFormats with an empty MapStruct through SimpleFetchTask and
		// returns a non-null reply struct.
		if (this.channel!=null && this.isConnected()){
			final MapStruct oArgs=new MapStruct();
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.readCustomerCardFormats, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult = oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		} 
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#processItems(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Struct processItems(Struct oCust){
		// Sends sendCustomer with oCust and returns the raw result, null included.
		if (this.logger!=null) this.logger.log(Level.INFO,"[dbxSendCustomer]");
		if (this.channel!=null && this.isConnected()){					
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendCustomer, oCust);
			oTask.callback=null;
			oTask.run(); 
			if (oTask.error==null) return oTask.result; 			
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}

	/* (non-Javadoc)
	 * @see app.session.ServerSession#applyFilter(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Struct applyFilter(Struct oData){
		// Sends initDbBarcodeFormat with oData. A null reply falls through to the not-connected
		// exception.
		if (this.logger!=null) this.logger.log(Level.INFO,"[initDbBarcodeFormat]");
		if (this.channel!=null && this.isConnected()){			
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.initDbBarcodeFormat, oData);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result; 
				if (oResult!=null) return oResult;
			} else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);			
	}
	
	/**
	 * rejestracja stanowiska POS
	 */
	@Override
	@SneakyThrows
	public Struct applyOptions(Struct oCriteria){
		// Sends clPosRegister with oCriteria and returns the reply struct. A null reply is
		// reported as not connected.
		if (this.logger!=null) this.logger.log(Level.INFO,"[clPosRegister]");
		if (this.channel!=null && this.isConnected()){					
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.clPosRegister, oCriteria);
			oTask.callback=null;
			oTask.run(); 
			if (oTask.error==null){
				final Struct oResult=oTask.result; 
				if (oResult!=null) return oResult;
			} else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#findRecord(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Cursor2	findRecord(Struct oCriteria){
		// Requests readWebRulesDiscountLoyaltySystem as a cursor, passing the caller's criteria
		// struct as given.
		if (this.channel!=null && this.isConnected()){			
			final StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readWebRulesDiscountLoyaltySystem, oCriteria);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Cursor2 oResult = oTask.result; 				
				if (oResult!=null) return oResult; 
			} 
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);			
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#handleError(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Struct handleError(Struct oActor){
		// Sends clPosUnRegister with oActor. Only a non-null reply is returned.
		if (this.logger!=null) this.logger.log(Level.INFO, "[clPosUnRegister]");		
		if (this.channel!=null && this.isConnected()){				
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.clPosUnRegister, oActor);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result; 
				if (oResult!=null) return oResult;
			} else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#getLinks()
	 */
	@Override
	@SneakyThrows
	public Cursor2 getLinks(){
		// Requests readProductGroups with null arguments and returns the cursor.
		if (this.channel!=null && this.isConnected()){											
			final StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readProductGroups, null);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Cursor2 oResult=oTask.result; 
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/**
	 * Sends deleteEKopieRaportuFiskalnego with oArgs and returns nothing. Success is only the
	 * absence of a task error.
	 */
	@Override
	@SneakyThrows
	public void saveState(Struct oArgs){
		if (this.logger!=null) this.logger.log(Level.INFO,"[deleteEKopieRaportFiskalny]");
		if (this.channel!=null && this.isConnected()){
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.deleteEKopieRaportuFiskalnego, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) return;
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	@Override
	@SneakyThrows
	public Struct restoreState(Struct oCreds){
		// Sends clPosLoginRequest with oCreds and returns a non-null reply struct. A null reply
		// ends as the not-connected exception.
		if (this.logger!=null) this.logger.log(Level.INFO,"[clPosLoginRequest]");
		if (this.channel!=null && this.isConnected()){					
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.clPosLoginRequest, oCreds);
			oTask.callback=null;
			oTask.run(); 
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				if (oResult!=null) return oResult;			
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}	
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#getRows()
	 */
	@Override
	@SneakyThrows
	public Cursor2 getRows(){
		// Requests readDiscountLevel with null arguments and returns the cursor.
		if (this.channel!=null && this.isConnected()){			
			final StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readDiscountLevel, null);
			oTask.callback=null;
			oTask.run();	
			if (oTask.error==null){
				final Cursor2 oResult=oTask.result; 
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		} 
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}
	
	/**
	 * Sends sendOperator with oOrder.
	 */
	@Override
	@SneakyThrows
	public Struct sortRows(Struct oOrder){
		if (this.logger!=null) this.logger.log(Level.INFO,"[dbxSendOperator]");
		if (this.channel!=null && this.isConnected()){			
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendOperator, oOrder);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult = oTask.result; 				
				// An empty reply becomes null; a reply with fields is returned unchanged.
				return (oResult.fields().hasNext() )?oResult:null;
			} 
			else throw oTask.error;
		} 
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);
	}
	
	/**
	 * Requests readShopInfo through ConditionalFetchTask.
	 */
	@Override
	@SneakyThrows
	public Struct getPage(Integer numberIn){
		if (this.channel!=null && this.isConnected()){				
			final MapStruct oArgs=new MapStruct();
			// ShopNr is added only when numberIn is non-null. For example, 7 sends ShopNr=7, while
			// null sends an empty struct.
			if (numberIn!=null)	oArgs.putInteger("ShopNr", numberIn.intValue());
			final ConditionalFetchTask oTask=new ConditionalFetchTask(this.channel, this.logger, Command.readShopInfo, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result; 
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	@Override
	public Struct loadPreferences(Struct oPark){
		if (this.logger!=null) this.logger.log(Level.INFO,"[dbxSendObrotOpakowaniami]");
		return this.runResponseTask(Command.sendObrotOpakowaniami, oPark);
	}
	
	/**
	 * Requests readImagesForConfig as a cursor, passing oStruct through unchanged.
	 */
	@Override
	@SneakyThrows
	public Cursor2 mergeRecords(Struct oStruct){
		if (this.channel!=null && this.isConnected()){			
			final StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readImagesForConfig, oStruct);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Cursor2 oResult=oTask.result; 
				if (oResult!=null) return oResult; 
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);			
	}

	/* (non-Javadoc)
	 * @see app.session.ServerSession#migrateData(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Struct migrateData(Struct oCriteria){
		// Logs at FINER rather than INFO, so the entry is hidden at the usual INFO level. Sends
		// sendDailyFiscalReport and returns the raw result, null included.
		if (this.logger!=null) this.logger.log(Level.FINER,"[dbxSendDailyFiscalReport]");
		if (this.channel!=null && this.isConnected()){					
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendDailyFiscalReport, oCriteria);
			oTask.callback=null;
			oTask.run(); 
			if (oTask.error==null) return oTask.result;
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);			
	}	
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#fetchPage(datetime.CalendarDate, int, boolean)
	 */
	@Override
	@SneakyThrows
	public Cursor2 fetchPage(CalendarDate day, int offset, boolean fetchEntry){
		// Requests readProductsByTime as a cursor. day must be non-null, because toDate() is
		// called on it.
		if (this.channel!=null && this.isConnected()){			
			final MapStruct oArgs=new MapStruct();
			oArgs.putDate("StartTime", day.toDate());
			// offset is sent as LastTowId and fetchEntry is sent inverted. For example, offset 250
			// with fetchEntry false sends LastTowId=250 and PominPrzydzialAsort=true.
			oArgs.putInteger("LastTowId", offset);
			oArgs.putBoolean("PominPrzydzialAsort", !fetchEntry);			
			final StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readProductsByTime, oArgs);
			oTask.callback=null;
		    oTask.run();
			if (oTask.error==null){
				final Cursor2 oResult=oTask.result;
				if (oResult!=null) return oResult;
				
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);				
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#normalizeText(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Struct normalizeText(Struct oReceipt){
		// Sends sendEKopiaRaportuFiskalnego with oReceipt.
		if (this.logger!=null) this.logger.log(Level.INFO,"[dbxSendEKopiaRaportuFiskalnego]");
		if (this.channel!=null && this.isConnected()){			
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendEKopiaRaportuFiskalnego, oReceipt);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				// Maps a reply with no fields to null and returns any other reply unchanged.
				return (oResult.fields().hasNext())?oResult:null;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);				
	}
	
	@Override
	@SneakyThrows
	public void logEvent(Struct oConf) {
		// Sends initDbMelviLix with oConf and returns nothing. Only a task error or a missing
		// connection is raised.
		if (this.logger!=null) this.logger.log(Level.INFO,"[initDbMelviLix]");
		if (this.channel!=null && this.isConnected()){						
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.initDbMelviLix, oConf);
			oTask.callback=null;
			oTask.run(); 
			if (oTask.error==null) return;
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#observeChanges(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Struct observeChanges(Struct oPol){		
		// The log message is built only when a logger exists, so the field reads below cost
		// nothing without one.
		if (this.logger!=null) {
			final StringBuilder oMessage=new StringBuilder("[dbxSendInvoice]");
			// Both integers are read before anything is appended, so the message gets both values
			// or neither. For example, PosId 3 and SystemNumber 120 give "[dbxSendInvoice]
			// PosId=3, ReceiptId=120".
			try {
				final int iPosid=oPol.getInteger("PosId");
				final int iSystemnumber=oPol.getInteger("SystemNumber");
				oMessage.append(" PosId=");
				oMessage.append(Integer.toString(iPosid));
				oMessage.append(", ReceiptId=");
				oMessage.append(Integer.toString(iSystemnumber));
			}
			catch(Throwable oThrowable) {
			}
			// Written at FINER. Because any failure reading the two fields was swallowed above,
			// that failure does not stop the send.
			this.logger.log(Level.FINER, oMessage.toString());			
		}		
		if (this.channel!=null && this.isConnected()){					
			// Sends sendInvoice with oPol and returns the raw result, which may be null.
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendInvoice, oPol);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) return oTask.result;
			throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);			
	}	
	
	@Override
	@SneakyThrows
	public Struct pushUpdate(Struct offset) {
		// Sends initDbProductGroup with the caller's struct. Only a non-null reply is returned.
		if (this.logger!=null) this.logger.log(Level.INFO,"[initDbProductGroup]");
		if (this.channel!=null && this.isConnected()){
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.initDbProductGroup, offset);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult = oTask.result;	
				if (oResult!=null) return oResult;	
			} else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}	

	@Override
	@SneakyThrows
	public Struct pullUpdate(Struct oLine){
		// Sends sendExternalIssue with oLine.
		if (this.logger!=null) this.logger.log(Level.INFO,"[dbxSendExternalIssue]");
		if (this.channel!=null && this.isConnected()){				
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendExternalIssue, oLine);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult = oTask.result;
				// An empty reply becomes null; a non-empty one is returned as is.
				return (oResult.fields().hasNext())	?oResult:null;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);			
	}
	
	@Override
	@SneakyThrows
	public Cursor2 getSummary(){
		// Requests readProfiles for the authorities_mPos parameter group, the same group
		// getMessage sends to readOperators.
		if (this.channel!=null && this.isConnected()){
			final MapStruct oArgs=new MapStruct();
			oArgs.putString("paramGroup", "authorities_mPos");		
			final StructFetchTask oTask=new StructFetchTask(this.channel, this.logger,Command.readProfiles,oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Cursor2 oResult=oTask.result; 
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);			
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#createSearch(int, java.lang.String, boolean, boolean, int[], java.lang.String, int)
	 */
	@Override
	@SneakyThrows
	public Struct createSearch(int iPrinterNo, String sMode, boolean flagNoItems, boolean flagEachPos, int [] oVersion2, String sType, int reserved){
		// The session-start request is assembled only after the connection check passes.
		if (this.channel!=null && this.isConnected()){									
			final MapStruct oCreds=new MapStruct();
			// An integer-typed table that carries the application version numbers in array order.
			final ArrayTable oArray=new ArrayTable(Struct.FieldType.INTEGER);			
			oCreds.putInteger("PrinterNr", iPrinterNo);
			// new String copies sMode, so the server receives the same characters.
			oCreds.putString("DocumentWriteMode", new String(sMode));
			oCreds.putBoolean("PosPremiumInvoiceIndependent", flagNoItems);
			// A null oVersion2 throws inside this try and is swallowed, so the request then
			// carries an empty ApplicationVersion table. For example, {2, 5, 1} becomes a
			// three-row table holding 2, 5 and 1.
			try{	
				for (int i=0;	i<oVersion2.length; i++)	oArray.add(oVersion2[i]);
			}
			catch (Exception e){
			}
			oCreds.putTable("ApplicationVersion", oArray);
			oCreds.putString("ApplicationType", sType);
			// MagId, set to reserved, is added only when sType is exactly "AndroInvent"
			// (case-sensitive). For every other type, reserved is ignored. sType must be non-null.
			if (sType.equals("AndroInvent")) oCreds.putInteger("MagId", reserved);			
			// The token is generated fresh for each call and kept in this local variable, so the
			// server's reply can be checked against it.
			final String sToken=this.randomSessionToken();	
			oCreds.putString("ClientVerifyPassword", sToken);					
			// startDbxSessionAsPrinter goes through ConditionalFetchTask with the whole credential
			// struct, token included.
			final ConditionalFetchTask oTask=new ConditionalFetchTask(this.channel,this.logger,Command.startDbxSessionAsPrinter,oCreds);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				if (oResult!=null){
					try{
						// A reply without ClientVerifyResponse is rejected with its own message
						// before any decryption is tried.
						if (!oResult.hasField("ClientVerifyResponse")) throw new ServerException(AppContext.getInstance().getString(ResourceIds2.idUpperU5));
						// The field is cast to String and checked. checkServerReply throws
						// ServerException on a mismatch or a decryption failure, so the reply is
						// returned only after the challenge matches.
						this.checkServerReply(sToken, (String) oResult.getValue2("ClientVerifyResponse"));
						return oResult;
					}
					catch (UdrException e){
						// A UdrException while reading the reply fields is replaced by a
						// ServerException with its own localized message.
						throw new ServerException(AppContext.getInstance().getString(ResourceIds2.idUpperS5));
					}
				}
			} else throw oTask.error;
		}				
		// Reached when not connected, or when the task succeeded but returned a null struct. Both
		// cases are reported the same way.
		if (this.logger!=null) this.logger.log(Level.SEVERE, this.notConnectedMessage);			
		throw new ServerException(this.notConnectedMessage);
    }

	@Override
	@SneakyThrows
	public Struct replaceValue(Struct oPayment) {
		// Sends initDbPaymentForm with oPayment. A null reply ends as the not-connected exception.
		if (this.logger!=null) this.logger.log(Level.INFO,"[initDbPaymentForm]");
		if (this.channel!=null && this.isConnected()){						
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.initDbPaymentForm, oPayment);
			oTask.callback=null;
			oTask.run(); 
			if (oTask.error==null){
				final Struct oResult = oTask.result;
				if (oResult!=null) return oResult;
			} else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);	
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#resolveReference(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Struct resolveReference(Struct oCriteria){
		// Sends zapiszDokument with oCriteria and returns the raw result, null included.
		if (this.logger!=null) this.logger.log(Level.INFO,"[dbxZapiszDokument]");
		if (this.channel!=null && this.isConnected()){			
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.zapiszDokument, oCriteria);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) return oTask.result; 
			throw oTask.error;
		} 
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}
	
	/**
	 * pobiera numerację dokumentów
	 */
	@Override
	public Struct getSettings(){
		// Requests readNumDok with an empty MapStruct through runResponseCall, so a null reply is
		// reported as not connected.
		return this.runResponseCall(Command.readNumDok, new MapStruct());
	}

	/**
	 * inicjuje sesję wymiany danych
	 */
	@Override
	@SneakyThrows
	public Struct storeSettings(Struct oPayload){		
		// Sends clPosInitExchangeSession with oPayload. Only a non-null reply struct is returned.
		if (this.logger!=null) this.logger.log(Level.INFO,"[clPosInitExchangeSession]");
		if (this.channel!=null && this.isConnected()){
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.clPosInitExchangeSession, oPayload);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null)	{
				final Struct oResult=oTask.result;
				if (oResult!=null) return oResult;
			} else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#getTokens()
	 */
	@Override
	@SneakyThrows
	public Cursor2 getTokens(){
		// Requests readUnitNames with null arguments and returns the cursor.
		if (this.channel!=null && this.isConnected()){														
			final StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readUnitNames, null);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				Cursor2 oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE, this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}
	
	/**
	 * Pobiera magazyny
	 */
	@Override
	@SneakyThrows
	public Struct getTitle(){
		// Requests readMagazyny with an empty MapStruct through SimpleFetchTask.
		if (this.channel!=null && this.isConnected()){
			final MapStruct oArgs = new MapStruct();
			SimpleFetchTask taskCache= new SimpleFetchTask(this.channel, this.logger, Command.readMagazyny, oArgs);
			taskCache.callback=null;
			taskCache.run();
			// The result is returned even when null. Only a task error is thrown here.
			if (taskCache.error==null) return taskCache.result;
			throw taskCache.error;
		} 
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}
	
	@Override
	public Struct unwrapEnvelope(Struct payment){			
		// Sends readDefinicjeKodu with the caller's struct through runResponseCall and returns a
		// non-null reply.
		return runResponseCall(Command.readDefinicjeKodu, payment);		
	}
	
	@Override
	@SneakyThrows
	public Struct uploadFile(Struct payment){		
		// Logs at FINER, sends sendFormula with the caller's struct, and returns the raw result,
		// which may be null.
		if (this.logger!=null) this.logger.log(Level.FINER,"[dbxSendFormula]");
		if (this.channel!=null && this.isConnected()){									
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.sendFormula, payment);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) return oTask.result;
			throw oTask.error;
		} 
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}

	@Override
	@SneakyThrows
	public Cursor2 getVersion(){
		// Requests readVatRates with null arguments and returns the cursor.
		if (this.channel!=null && this.isConnected()){
			final StructFetchTask oTask=new StructFetchTask(this.channel, this.logger, Command.readVatRates, null);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				Cursor2 oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}
	
	@Override
	@SneakyThrows
	public Struct wrapEnvelope(Struct oCard){
		// Sends initDbRegula with oCard. A null reply falls through to the not-connected
		// exception.
		if (this.logger!=null) this.logger.log(Level.INFO,"[initDbRegula]");
		if (this.channel!=null && this.isConnected()){												
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.initDbRegula, oCard);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult = oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}
	
	@Override
	@SneakyThrows
	public Struct getItemAt(int iNo){
		// Sends iNo as melviLixId to readDataForMelviLix through ConditionalFetchTask and returns
		// a non-null reply struct.
		if (this.channel!=null && this.isConnected()){			
			final MapStruct oArgs=new MapStruct();
			oArgs.putInteger("melviLixId", iNo);
			final ConditionalFetchTask oTask=new ConditionalFetchTask(this.channel, this.logger, Command.readDataForMelviLix, oArgs);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				Struct oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE, this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}
	
	@Override
	@SneakyThrows
	public void notifyListeners(Struct oParams) {
		// Sends localParamWrite with oParams and returns nothing. Only a task error or a missing
		// connection is raised.
		if (this.logger!=null) this.logger.log(Level.INFO,"[localParamWrite]");		
		if (this.channel!=null && this.isConnected()){
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.localParamWrite, oParams);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null) return;
			else throw oTask.error;
		} 
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);		
	}
	
	/* (non-Javadoc)
	 * @see app.session.ServerSession#zipArchive(app.db.result.Struct)
	 */
	@Override
	@SneakyThrows
	public Struct zipArchive(Struct oCard) {
		// Sends initDbCurrency with oCard. Only a non-null reply struct is returned.
		if (this.logger!=null) this.logger.log(Level.INFO,"[initDbCurrency]");
		if (this.channel!=null && this.isConnected()){												
			final SimpleFetchTask oTask=new SimpleFetchTask(this.channel, this.logger, Command.initDbCurrency, oCard);
			oTask.callback=null;
			oTask.run();
			if (oTask.error==null){
				final Struct oResult=oTask.result;
				if (oResult!=null) return oResult;
			}
			else throw oTask.error;
		}
		if (this.logger!=null) this.logger.log(Level.SEVERE,this.notConnectedMessage);
		throw new ServerException(this.notConnectedMessage);						
	}
	
}
