/*
 * Turns packets arriving over a serial link into changes to a shared EngineState and into reads
 * and writes on a SessionHandler, replying through the SerialPortEngine. handlePacket sends
 * control packets to onEnq, onAck, onNak and onEot, which move the connection state and decide
 * whether to resend, reset or continue. It sends start, reset and electronic-copy packets to
 * handlers that each start a HandleTask on its own thread. That task copies the request header
 * into the state, then either answers with records built by resolveResponse or stores incoming
 * data packets through dispatchPacket. The control handlers and the task coordinate only through
 * state fields such as closing, pending and connectionState, and through the task's pending-packet
 * slot.
 */
package serial.protocol;

import java.util.logging.Level;

import app.frame.BitRecord153;
import app.frame.BitSetMessage;
import app.frame.BlockPacket;
import app.frame.CallRecord;
import app.frame.ChannelListRecord;
import app.frame.ChannelPacket;
import app.frame.CommentRecord;
import app.frame.CompactFrame;
import app.frame.CountRecord;
import app.frame.DetailPacket;
import app.frame.DeviceRecord;
import app.frame.DigitRecord;
import app.frame.DoubleBlockMessage;
import app.frame.ExtendedFrameDispatcher;
import app.frame.ExtendedRecord;
import app.frame.ExtendedStationRecord;
import app.frame.ExtendedStatusFrame;
import app.frame.ExtendedStatusPacket;
import app.frame.FixedRecord140;
import app.frame.FixedRecord142;
import app.frame.FixedRecord15;
import app.frame.FixedRecord84;
import app.frame.FrameDispatcher;
import app.frame.HeaderFrame;
import app.frame.HexCodeRecord;
import app.frame.IdRecord;
import app.frame.IntBlockMessage;
import app.frame.LabelRecord;
import app.frame.ListRecord;
import app.frame.MeasurementRecord;
import app.frame.MeterPacket;
import app.frame.ModeRecord;
import app.frame.NameMessage;
import app.frame.NamedValueFrame;
import app.frame.ParamMessage;
import app.frame.PortAmountRecord;
import app.frame.PortChannelRecord;
import app.frame.PortCodeRecord;
import app.frame.PortDetailRecord;
import app.frame.PortFlagPairRecord;
import app.frame.PortFlagRecord;
import app.frame.PortLimitRecord;
import app.frame.PortZoneRecord;
import app.frame.RouteRecord;
import app.frame.SensorRecord;
import app.frame.ShortCodeRecord;
import app.frame.ShortIdRecord;
import app.frame.ShortStatusFrame;
import app.frame.StatePacket;
import app.frame.StationNameRecord;
import app.frame.TextRecord;
import app.frame.TextRecord2;
import app.frame.ValuePacket;
import app.frame.AddressPacket;
import app.frame.AddressRecord;
import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.EcrPacket.PacketType;
import ecr.protocol.EcrPacket.SubCommand;
import ecr.protocol.FiscalException;
import ecr.protocol.PrinterException;
import fiscal4.FiscalRecord;
import fiscal4.ItemRecord;
import fiscal4.PayloadRecord;
import fiscal4.SaleRecord;
import fiscal4.SummaryRecord;
import of.SessionHandler;
import serial.protocol.EngineState.OperatingMode;
import serial.protocol.EngineState.ProtocolState;

public class TangoSerialPortProtocol {
	
	/**
	 * Background worker for one request. Only the record field set by the chosen constructor is
	 * non-null, and run tests them in the order data, reset, electronic copy. The data and copy
	 * paths loop until cancel clears running, while the reset path ends after a single reply.
	 */
	class HandleTask implements Runnable
	{
		/**
		 * Volatile so that a cancel call made from close on another thread is seen by the loops in
		 * run.
		 */
		volatile boolean running = true;
		PacketType type = null;
		SaleRecord dataRecord = null;
		SummaryRecord resetRecord = null;
		/**
		 * Handoff slot between handleChunk on the caller thread and the TRANSIMSION_SET branch of
		 * run. It is volatile so the worker sees a newly stored packet, and run sets it back to
		 * null once the packet is stored.
		 */
		volatile EcrPacket pendingPacket = null;
		PayloadRecord ecopyRecord = null;
		
		HandleTask(SaleRecord record)
		{
			this.dataRecord = record;
		}
		
		HandleTask(SummaryRecord record)
		{
			this.resetRecord = record;
		}
		
		HandleTask(PayloadRecord record)
		{
			this.ecopyRecord = record;
		}
		
		public void setPendingPacket(EcrPacket pack)
		{
			this.pendingPacket = pack;
		}
		
		/**
		 * Only stops the loops at their next check; a session or listener call already in progress
		 * still completes.
		 */
		public void cancel()
		{
			this.running = false;
		}
		
		@Override
		public void run()
		{
			try
			{
				// Data path: the request header is copied into the shared state first, so that
				// onAck, onNak and dispatchPacket, which read state.source and state.channel, act
				// on this request.
				if(dataRecord != null)
				{
					// Akcja danych
					applyRequestInfo(dataRecord);
					// Timeouts are suspended around every session-handler call in this class and
					// resumed right after. The catch blocks resume them too, so an exception
					// thrown between the two calls does not leave them suspended.
					listener.suspendTimeouts();
					dataHandler.setSaleRecord(dataRecord);
					listener.resumeTimeouts();
					// The positive reply goes out only after the session accepted the sale record;
					// if setSaleRecord throws, a catch block replies instead.
					listener.sendAckOrNak(true);
				
					// Przetwarzaj segmenty danych
					while(running)
					{
						// The operation from the start packet decides the direction. The two GET
						// operations send records to the other side, and TRANSIMSION_SET receives
						// data packets. Any other operation just repeats the loop until cancel is
						// called.
						switch(dataRecord.getOperation())
						{
							case TRANSIMSION_GET:
							case TRANSIMSION_GET_AND_RESET:
								// closing is set by onAck. Trace: handleStart cleared pending, so
								// the other side's ACK after this task's reply commits, finds
								// pending false and sets closing. This branch then builds the
								// first response, and each later ACK with pending still false
								// triggers the next one. Passes with closing false do nothing.
								if(state.closing)
								{
									listener.suspendTimeouts();
									EcrPacket pack = resolveResponse(dataRecord);
									listener.resumeTimeouts();
									// An empty result ends the transfer: the engine is reset and
									// no packet is sent.
									if(pack.getType() == EcrPacket.PacketType.EMPTY)
									{
										listener.logger.log(Level.INFO, "Brak danych, koniec przetwarzania");
										listener.reset();
										state.closing = false;
									}
									else
									{
										// PACKET_SENT lets onEot end the transfer if the other
										// side stops after this packet. closing is cleared before
										// sending so that the next record waits for the next ACK.
										state.connectionState = ProtocolState.STATE_PACKET_SENT;
										state.closing = false;
										listener.sendPacket(pack);
									}
								}
								break;
								
							case TRANSIMSION_SET:
								// Runs once for each data packet parked by handleChunk.
								// dispatchPacket throws on a command other than state.channel or
								// on an unknown subcommand, and the FiscalException catch turns
								// that into a failure reply.
								if(pendingPacket != null)
								{
									listener.suspendTimeouts();
									dispatchPacket(pendingPacket);
									listener.resumeTimeouts();
									// Cleared so that the same packet is not dispatched again on
									// the next pass.
									pendingPacket = null;
									listener.sendAckOrNak(true);
									
									// Records when the last data packet was accepted, together
									// with the accepted state.
									state.lastReadTime = System.currentTimeMillis();
									state.connectionState = ProtocolState.STATE_PACKET_ACCEPTED;
								}
								break;
								
							default:
								break;
						}
					}
				}
				else if(resetRecord != null)
				{
					// Akcja resetu
					applyReplyInfo(resetRecord);
					// Reset path: applyReplyInfo fills the same state fields as the data path.
					// After the positive reply, onAck sees STATE_RESETTING and resets the engine.
					listener.suspendTimeouts();
					dataHandler.setSummaryRecord(resetRecord);
					listener.resumeTimeouts();
					listener.sendAckOrNak(true);
				}
				else if(ecopyRecord != null)
				{
					// Akcja kopii elektronicznej
					listener.suspendTimeouts();
					// Electronic-copy path: the session receives the request record, and then each
					// pass pulls the next payload record from it.
					dataHandler.setPayloadRecord(ecopyRecord);
					listener.resumeTimeouts();
					while(running)
					{
						listener.suspendTimeouts();
						PayloadRecord rec = dataHandler.getPayloadRecord();
						listener.resumeTimeouts();
						// No record means nothing more to send, so the engine is reset; the loop
						// itself keeps running until cancelled.
						if(rec == null)
						{
							listener.reset();
						}
						else
						{
							listener.sendPacket(rec.toMessage(ChannelType.SERIAL_PORT));
							// The record is sent first, and the engine is reset afterwards when
							// isReady reports the record complete.
							if(rec.isReady())
							{
								listener.reset();
							}
						}
					}
				}				
			}
			catch(FiscalException fiscalEx)
			{
				// Resumed first because the failure may have come from inside a suspended section.
				// The error description and detail are logged before the failure reply.
				listener.resumeTimeouts();
				listener.logger.log(Level.SEVERE, "Błąd przetwarzania danych (" + fiscalEx.describeError() + "): " + fiscalEx.getDetail());
				listener.sendFailure(fiscalEx);
			}
			catch(PrinterException ptrEx)
			{
				// Printer errors reset the engine without sending a failure reply.
				listener.resumeTimeouts();
				listener.reset();
			} 
			catch (Exception e)
			{
				// Any other exception, and any Error in the next block, is reported with the
				// generic EXCEPTION_0E code.
				listener.resumeTimeouts();
				listener.sendFailure(new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E));
			}
			catch (Throwable t)
			{
				listener.resumeTimeouts();
				listener.sendFailure(new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E));
			}
		}
	}
	
	/**
	 * The engine, session handler and state are shared with the caller; this class keeps no copy
	 * of the connection status of its own.
	 */
	TangoSerialPortProtocol(SerialPortEngine listener, SessionHandler handler, EngineState state)
	{
		this.listener = listener;
		this.dataHandler = handler;
		this.state = state;
	}
	
	/**
	 * Stops the current task's loop and drops the references without waiting for the thread to
	 * end. The session is closed unless the state is exactly STATE_CONNECTED; in IDLE or any
	 * transfer state it is closed.
	 */
	public void close()
	{
		if(task != null) { task.cancel(); task = null; }
		if(worker != null) worker = null;
				
		if(state.connectionState != ProtocolState.STATE_CONNECTED)
			dataHandler.closeSession();
	}
	
	/**
	 * Routes each packet by its type. EMPTY packets are ignored, and any type without a case is
	 * answered with sendAckOrNak(false).
	 */
	public void handlePacket(EcrPacket packet) throws FiscalException, PrinterException
	{
		switch(packet.getType())
		{
			case SEQ_ENQ : onEnq(); break;
			case SEQ_ACK : onAck(); break;
			case SEQ_NAK : onNak(); break;
			case SEQ_EOT : onEot(); break;
			case START_PACKET : handleStart(packet); break;
			case DATA_PACKET : handleChunk(packet); break;
			case CLEAR_PACKET : handleReset(packet); break;
			case ECOPY_PACKET : handleEcopy(packet); break;
			case EMPTY : break;
			default: listener.sendAckOrNak(false); break;
		}
	}
	
	/**
	 * A reset request is accepted only from STATE_CONNECTED. It replaces the task reference with a
	 * new reset task on its own thread, and that thread sends the reply.
	 */
	public void handleReset(EcrPacket pack) throws FiscalException, PrinterException
	{
		if(state.connectionState == ProtocolState.STATE_CONNECTED)
		{
			state.connectionState = ProtocolState.STATE_RESETTING;
			task = new HandleTask(new SummaryRecord(pack));
			worker = new Thread(task, "TTangoSerialPortProtocol - HandleResetTask");
			worker.start();
		}
		else listener.sendAckOrNak(false);		
	}
	
	/**
	 * Data packets are taken only while a task exists. The packet is parked in the task, and the
	 * reply comes from the task's TRANSIMSION_SET branch rather than from this method.
	 */
	public void handleChunk(EcrPacket pack) throws PrinterException
	{
		if(task != null)
		{
			state.connectionState = ProtocolState.STATE_PACKET_RECEIVED;
			task.setPendingPacket(pack);
		}
		else listener.sendAckOrNak(false);
	}
	
	/**
	 * Electronic-copy requests are accepted only from STATE_IDLE, whereas start packets also allow
	 * STATE_CONNECTED and reset packets require it.
	 */
	public void handleEcopy(EcrPacket packet) throws PrinterException
	{
		if(state.connectionState == ProtocolState.STATE_IDLE)
		{
			state.connectionState = ProtocolState.STATE_ECOPY;
			task = new HandleTask(new PayloadRecord(packet));
			worker = new Thread(task, "TTangoSerialPortProtocol - HandleECopyTask");
			worker.start();
		}
		else listener.sendAckOrNak(false);
	}
	
	/**
	 * Start packets are accepted from STATE_CONNECTED or STATE_IDLE. pending is cleared so that
	 * the first ACK of a GET transfer sets closing and lets the task build its first response.
	 */
	public void handleStart(EcrPacket pack) throws FiscalException, PrinterException
	{		
		if(state.connectionState == ProtocolState.STATE_CONNECTED || state.connectionState == ProtocolState.STATE_IDLE)
		{
			state.connectionState = ProtocolState.STATE_DATA_HANDLE;
			state.pending = false;
			task = new HandleTask(new SaleRecord(pack));
			worker = new Thread(task, "TTangoSerialPortProtocol - HandleDataTask");
			worker.start();
		}
		else listener.sendAckOrNak(false);
	}
	
	/**
	 * The engine used for replies, raw bytes, resets, timeout control and logging.
	 */
	private SerialPortEngine listener;
	
	/**
	 * Set together with task by the three handle methods and cleared with it by close. handleChunk
	 * treats a non-null task as its test for an active transfer.
	 */
	private Thread worker = null;
	private HandleTask task = null;
	
	private SessionHandler dataHandler = null;
	/**
	 * Shared with the engine. The control handlers write it on the caller thread, and HandleTask
	 * reads and writes it on the worker thread.
	 */
	private volatile EngineState state = null;
	
	/**
	 * Copies the operation, mode, variant and the two data fields into the state. The mode becomes
	 * state.channel, which dispatchPacket checks each data packet against and sendErrorPacket puts
	 * into the error record.
	 */
	private void applyRequestInfo(SaleRecord data)
	{
		state.source = data.getOperation();
		state.channel = data.getMode();
		state.encoding = data.getVariant();
		state.label = data.getData1();
		state.statusText = data.getData2();
	}
	
	/**
	 * Copies the same five fields as applyRequestInfo, taken from a reset record.
	 */
	private void applyReplyInfo(SummaryRecord data)
	{
		state.source = data.getOperation();
		state.channel = data.getMode();
		state.encoding = data.getVariant();
		state.label = data.getData1();
		state.statusText = data.getData2();
	}
    
    /**
     * Chooses the session record that answers the request, by mode first and then by variant. Some
     * branches only ask the session to print and leave record null.
     */
    private EcrPacket resolveResponse(SaleRecord data) throws FiscalException
    {
        FiscalRecord record = null;

        switch(data.getMode())
        {
        case SELLER:
            record = this.dataHandler.getModeRecord();
            break;
        case ORDER:	
			// Variants other than the two ORDER ones leave record null, which leads to the
			// empty-result path below.
			if(data.getVariant() == EcrPacket.SubCommand.ORDER_EX00) record = this.dataHandler.getFrameDispatcher();
			else if(data.getVariant() == EcrPacket.SubCommand.ORDER_EX01) record = this.dataHandler.getExtendedFrameDispatcher();		
            break;
        case TAX_RATES7:
            record = this.dataHandler.getChannelPacket();
            break;
        case EUR_RATE:
            record = this.dataHandler.getValuePacket();
            break;
        case OPTIONS:
			// Any variant not listed falls back to getTextRecord2.
			if(data.getVariant() == EcrPacket.SubCommand.BASIC) record = this.dataHandler.getOptions();
			else if(data.getVariant() == EcrPacket.SubCommand.OPTIONS_EX) record = this.dataHandler.getDeviceRecord();
			else if(data.getVariant() == EcrPacket.SubCommand.ALERT) record = this.dataHandler.getExtendedStatusFrame();
			else if(data.getVariant() == EcrPacket.SubCommand.CUSTOM_MENU_ITEMS) record = this.dataHandler.getListRecord();
			else if(data.getVariant() == EcrPacket.SubCommand.NETWORK_SETTINGS) record = this.dataHandler.getAddressRecord();
			else if(data.getVariant() == EcrPacket.SubCommand.NETWORK_SERVICES) record = this.dataHandler.getSensorRecord();
			else if(data.getVariant() == EcrPacket.SubCommand.FTP_MANAGER_SETTINGS) record = this.dataHandler.getStationNameRecord();
			else if(data.getVariant() == EcrPacket.SubCommand.FTP_MANAGER_SCHEDULE_SETTINGS) record = this.dataHandler.getBitRecord153();
			else if(data.getVariant() == EcrPacket.SubCommand.FTP_MESSAGE) record = this.dataHandler.getRouteRecord();
			else if(data.getVariant() == EcrPacket.SubCommand.OPTIONS_EX2) record = this.dataHandler.getExtendedRecord();
			else if(data.getVariant() == EcrPacket.SubCommand.CURRENCY_CHANGE) record = this.dataHandler.getMeterPacket();
			else if(data.getVariant() == EcrPacket.SubCommand.CURRENCY_INFO_PRINT_MODE) record = this.dataHandler.getFixedRecord15();
			else if(data.getVariant() == EcrPacket.SubCommand.HEADER_EX) record = this.dataHandler.getChannelListRecord();
			else record = this.dataHandler.getTextRecord2();
            break;
        case HEADER:
			if(data.getVariant() == EcrPacket.SubCommand.BASIC) record = this.dataHandler.getCommentRecord();
			else if(data.getVariant() == EcrPacket.SubCommand.HEADER_EX) record = this.dataHandler.getChannelListRecord();
			else record = this.dataHandler.getTextRecord2();
            break;
        case ADVERTISEMENT_TEXT:
            record = this.dataHandler.getTextRecord2();
            break;
        case CASHIER:			
			// Unlisted variants fall back to getDoubleBlockMessage, the same record that
			// HALO_TABLE returns.
			if(data.getVariant() == EcrPacket.SubCommand.BASIC) record = this.dataHandler.getPortChannelRecord();
			else if(data.getVariant() == EcrPacket.SubCommand.CASHIER_EX) record = this.dataHandler.getPortDetailRecord();
			else if(data.getVariant() == EcrPacket.SubCommand.ROLE) record = this.dataHandler.getPortFlagRecord();
			else if(data.getVariant() == EcrPacket.SubCommand.ROLE_EX) record = this.dataHandler.getPortFlagPairRecord();
			else record = this.dataHandler.getDoubleBlockMessage();
            break;
        case HALO_TABLE:
            record = this.dataHandler.getDoubleBlockMessage();
            break;
        // Nieobsłużony wariant przechodzi do kolejnych sekcji, aż do DISCOUNT_CARD_DEF
        case DISCOUNTS:
        	// Each section tests BASIC first, so a BASIC variant always stops in the section it
        	// entered. Trace: DISCOUNTS with PLU_EX matches nothing in DISCOUNTS, LINKED_PLU_CODE
        	// or PLU_GROUP, and then picks getExtendedStationRecord in PLU. A variant matched
        	// nowhere ends at getPortZoneRecord.
        	if(data.getVariant() == EcrPacket.SubCommand.BASIC) { record = this.dataHandler.getIntBlockMessage(); break; }
        	if(data.getVariant() == EcrPacket.SubCommand.REBATE) { record = this.dataHandler.getNameMessage(); break; }
        	if(data.getVariant() == EcrPacket.SubCommand.REBATE_EX) { record = this.dataHandler.getAddressPacket(); break; }
        case LINKED_PLU_CODE:
        	if(data.getVariant() == EcrPacket.SubCommand.BASIC) { record = this.dataHandler.getPortCodeRecord(); break; }
        	if(data.getVariant() == EcrPacket.SubCommand.LINKED_PLU_CODE_EX00) { record = this.dataHandler.getPortLimitRecord(); break; }
        case PLU_GROUP:
        	if(data.getVariant() == EcrPacket.SubCommand.BASIC) { record = this.dataHandler.getCompactFrame(); break; }
        	if(data.getVariant() == EcrPacket.SubCommand.PLU_LISTS) { record = this.dataHandler.getStatePacket(); break; }
        	if(data.getVariant() == EcrPacket.SubCommand.PLU_NOTES) { record = this.dataHandler.getBlockPacket(); break; }
        	if(data.getVariant() == EcrPacket.SubCommand.CASHPAY_NOTES) { record = this.dataHandler.getHeaderFrame(); break; }
        	if(data.getVariant() == EcrPacket.SubCommand.PLU_GROUP_EX) { record = this.dataHandler.getDetailPacket(); break; }
        case PLU:
        	if(data.getVariant() == EcrPacket.SubCommand.BASIC) { record = this.dataHandler.getFixedRecord84(); break; }
        	if(data.getVariant() == EcrPacket.SubCommand.PLU_EX) { record = this.dataHandler.getExtendedStationRecord(); break; }
        	if(data.getVariant() == EcrPacket.SubCommand.QUANTITY_UNITS) { record = this.dataHandler.getShortIdRecord(); break; }
        	if(data.getVariant() == EcrPacket.SubCommand.PLU_LIST_ITEMS) { record = this.dataHandler.getShortCodeRecord(); break; }
        	if(data.getVariant() == EcrPacket.SubCommand.PLU_EX03) { record = this.dataHandler.getFixedRecord140(); break; }
        	if(data.getVariant() == EcrPacket.SubCommand.PLU_EX04) { record = this.dataHandler.getFixedRecord142(); break; }
        case DISCOUNT_CARD_DEF:
            record = this.dataHandler.getPortZoneRecord();
            break;
        case KEYS_CODE:
        	if(data.getVariant() == EcrPacket.SubCommand.BASIC) record = this.dataHandler.getCountRecord();
        	else if(data.getVariant() == EcrPacket.SubCommand.KEYS_CODE_EX00) record = this.dataHandler.getLabelRecord();
        	else if(data.getVariant() == EcrPacket.SubCommand.KEYS_CODE_EX01) record = this.dataHandler.getMeasurementRecord();
        	else record = this.dataHandler.getTextRecord();
            break;
        case RECEIPT:
        	// An unlisted variant prints the default receipt and leaves record null.
        	if(data.getVariant() == EcrPacket.SubCommand.BASIC) record = this.dataHandler.getReceipt();
        	else if(data.getVariant() == EcrPacket.SubCommand.RECEIPT_EX00) record = this.dataHandler.getReceiptEx00();
        	else if(data.getVariant() == EcrPacket.SubCommand.RECEIPT_EX01) record = this.dataHandler.getReceiptEx01();
        	else this.dataHandler.printDefaultReceipt();
            break;
        case TAX_RATES6:
            record = this.dataHandler.getTextRecord();
            break;
        case CLOCK:
            record = this.dataHandler.getCallRecord();
            break;
        case TAX_ID__FISCAL_INFO_REPORT:
        	// Some variants only print and leave record null; an unlisted variant returns the tax
        	// id report.
        	if(data.getVariant() == EcrPacket.SubCommand.FISCAL_INFO_REPORT_EX00) this.dataHandler.printFiscalInfoReportEx00();
        	else if(data.getVariant() == EcrPacket.SubCommand.BASIC) this.dataHandler.printFiscalInfoReport();
        	else if(data.getVariant() == EcrPacket.SubCommand.CASH_REPORT_EX00) record = this.dataHandler.getNormeTorEx00();
        	else if(data.getVariant() == EcrPacket.SubCommand.CASH_REPORT_EX01) this.dataHandler.printNormeTorEx01();
        	else record = this.dataHandler.getTaxIdReport();
        	break;
        case ECR_NO:
            record = this.dataHandler.getDigitRecord();
            break;
        case ECR_STATUS_REPORT:
            record = this.dataHandler.getParamMessage();
            break;
        case PAYMENT:
        	if(data.getVariant() == EcrPacket.SubCommand.PAYMENT_EX00) record = this.dataHandler.getBitSetMessage();
        	else if(data.getVariant() == EcrPacket.SubCommand.PAYMENT_EX01) record = this.dataHandler.getShortStatusFrame();
        	else record = this.dataHandler.getExtendedStatusPacket();
            break;
        case FLAGS_EX:
            record = this.dataHandler.getExtendedStatusPacket();
            break;
        case ECOPY_DATA:
            this.dataHandler.printEcopyData();
            break;
        case SELLER_REP:
        	// SELLER_REP_EX00 prints. BASIC and UNIQUE_ID_REPORT_EX00 return the same records as
        	// in UNIQUE_ID_REPORT_EX, and anything else prints the summary by date.
        	if(data.getVariant() == EcrPacket.SubCommand.SELLER_REP_EX00) this.dataHandler.printSellerRep();
        	else if(data.getVariant() == EcrPacket.SubCommand.BASIC) record = this.dataHandler.getUniqueIdReportEx();
        	else if(data.getVariant() == EcrPacket.SubCommand.UNIQUE_ID_REPORT_EX00) record = this.dataHandler.getUniqueIdReportEx00();
        	else this.dataHandler.printSummaryByDate();
        	break;
        case UNIQUE_ID_REPORT_EX:
        	if(data.getVariant() == EcrPacket.SubCommand.BASIC) record = this.dataHandler.getUniqueIdReportEx();
        	else if(data.getVariant() == EcrPacket.SubCommand.UNIQUE_ID_REPORT_EX00) record = this.dataHandler.getUniqueIdReportEx00();
        	else this.dataHandler.printSummaryByDate();
        	break;
        case SUMMARY_BY_DATE_REPORT:
            this.dataHandler.printSummaryByDate();
            break;
        case SUMMARY_BY_NO_REPORT:
            this.dataHandler.printSummaryByNo();
            break;
        case DEPOSIT_REPORT:
            record = this.dataHandler.getDeposit();
            break;
        case VERSION_REPORT:
            this.dataHandler.printVersion();
            break;
        case CASH_REPORT_EX2:
            this.dataHandler.printNormeTorEx2();
            break;
        case CASHIER_REPORT_EX2:
            this.dataHandler.printCashierReportEx2();
            break;
        case HOURLY_REPORT:
            this.dataHandler.printDefaultReceipt();
            break;
        case UNIQUE_ID_REPORT:
            record = this.dataHandler.getUniqueIdReport();
            break;
        case CASHIER_REPORT_EX:
        	// The last three branches (CASH_REPORT_EX00, CASH_REPORT_EX01 and the tax id fallback)
        	// match those of TAX_ID__FISCAL_INFO_REPORT and CASH_REPORT_EX.
        	if(data.getVariant() == EcrPacket.SubCommand.BASIC) this.dataHandler.printCashierReportEx();
        	else if(data.getVariant() == EcrPacket.SubCommand.CASHIER_REPORT_EX00) record = this.dataHandler.getCashierReportEx00();
        	else if(data.getVariant() == EcrPacket.SubCommand.CASHIER_REPORT_EX01) this.dataHandler.printCashierReportEx01();
        	else if(data.getVariant() == EcrPacket.SubCommand.FISCAL_INFO_REPORT_EX00) this.dataHandler.printFiscalInfoReportEx00();
        	else if(data.getVariant() == EcrPacket.SubCommand.CASH_REPORT_EX00) record = this.dataHandler.getNormeTorEx00();
        	else if(data.getVariant() == EcrPacket.SubCommand.CASH_REPORT_EX01) this.dataHandler.printNormeTorEx01();
        	else record = this.dataHandler.getTaxIdReport();
            break;
        case CASH_REPORT_EX:
        	if(data.getVariant() == EcrPacket.SubCommand.BASIC) this.dataHandler.printFiscalInfoReport();
        	else if(data.getVariant() == EcrPacket.SubCommand.CASH_REPORT_EX00) record = this.dataHandler.getNormeTorEx00();
        	else if(data.getVariant() == EcrPacket.SubCommand.CASH_REPORT_EX01) this.dataHandler.printNormeTorEx01();
        	else record = this.dataHandler.getTaxIdReport();
        	break;
        case RECEIPT_OLD:
        	record = this.dataHandler.getTaxIdReport();
        	break;
        case CASH_REPORT:
            this.dataHandler.printNormeTor();
            break;
        case CASHIER_REPORT:
            this.dataHandler.printCashierReport();
            break;
        case PLU_GROUP_REPORT:
            this.dataHandler.printPluGroupReport();
            break;
        case SUMMARY_BY_DATE_REPORT_V2:
            this.dataHandler.printSummaryByDateV2();
            break;
        case SUMMARY_BY_NO_REPORT_V2:
            this.dataHandler.printSummaryByNoV2();
            break;
        case PLU_REPORT:
            record = this.dataHandler.getPluReport();
            break;
        case DEAD_PLU_REPORT:
            this.dataHandler.printDeadPluReport();
            break;
        case DAILY_REPORT:
            record = this.dataHandler.getDailyReport();
            break;
        case LAST_DAILY_REPORT:
            record = this.dataHandler.getLastDailyReport();
            break;
        case DAILY_REPORTV2:
            record = this.dataHandler.getDailyReportV2();
            break;
        case LAST_DAILY_REPORTV2:
            record = this.dataHandler.getLastDailyReportV2();
            break;
        case PERIOD_BY_DATE_REPORT:
            record = this.dataHandler.getPeriodByDate();
            break;
        case PERIOD_BY_NO_REPORT:
            record = this.dataHandler.getPeriodByNo();
            break;
        case PERIOD_BY_DATE_REPORT_V2:
            // Unlike most sections, an unlisted variant here throws EXCEPTION_13 instead of
            // falling back to a default record.
            if(data.getVariant() == EcrPacket.SubCommand.BASIC) record = this.dataHandler.getPeriodByDateV2();
            else if(data.getVariant() == EcrPacket.SubCommand.PERIOD_BY_DATE_REPORT_V2_EX00) record = this.dataHandler.getPeriodByDateV2Ex00();
            else if(data.getVariant() == EcrPacket.SubCommand.PERIOD_BY_DATE_REPORT_V2_EX01) this.dataHandler.printPeriodByDateV2Ex01();
            else if(data.getVariant() == EcrPacket.SubCommand.PERIOD_BY_NO_REPORT_V2_EX00) record = this.dataHandler.getPeriodByNoV2Ex00();
            else if(data.getVariant() == EcrPacket.SubCommand.PERIOD_BY_NO_REPORT_V2_EX01) this.dataHandler.printPeriodByNoV2Ex01();
            else throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
            break;
        case PERIOD_BY_NO_REPORT_V2:
			if(data.getVariant() == EcrPacket.SubCommand.BASIC) record = this.dataHandler.getPeriodByNoV2();
			else if(data.getVariant() == EcrPacket.SubCommand.PERIOD_BY_NO_REPORT_V2_EX00) record = this.dataHandler.getPeriodByNoV2Ex00();
			else if(data.getVariant() == EcrPacket.SubCommand.PERIOD_BY_NO_REPORT_V2_EX01) this.dataHandler.printPeriodByNoV2Ex01();
			else throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
            break;
        // Modes without a case throw EXCEPTION_13, which run reports as a failure.
        default:
        	throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
        }

        // pending records whether the record reports itself complete. onAck then resets the engine
        // when pending is true, or sets closing to ask for another record when it is false.
        // Example: records returning isReady false, false, true make two ACKs set closing, and the
        // third ACK resets.
        if(record != null)
        {
        	state.pending = record.isReady();
        	return record.toMessage(ChannelType.SERIAL_PORT);
        }
        
        // Print-only branches and unmatched variants end here. Setting pending to true makes the
        // next ACK reset the engine, and the packet returned is a freshly constructed EcrPacket.
        state.pending = true;
        return new EcrPacket();
    }
	
	/**
	 * ENQ is accepted only from IDLE or CONNECTED. The positive reply goes out before the state is
	 * changed, and the per-transfer flags, the retry count and the last packet are all cleared so
	 * that a new transfer starts from scratch.
	 */
	private void onEnq() throws PrinterException
	{
		if(state.connectionState == ProtocolState.STATE_IDLE ||
				state.connectionState == ProtocolState.STATE_CONNECTED)
		{
			listener.sendAckOrNak(true);
			state.connectionState = ProtocolState.STATE_CONNECTED;
			state.mode = OperatingMode.MODE_CONNECTING;
			state.timeoutsHeld = false;
			state.pending = false;
			state.closing = false;
			state.retryCount = 0;
			state.lastPacket = null;
		}
		else listener.sendAckOrNak(false);
	}
	
	private void onAck() throws PrinterException
	{
		// Every ACK clears the retry count that onNak uses.
		state.retryCount = 0;
		
		switch(state.connectionState)
		{
			// In the error state, the first ACK triggers sendErrorPacket, which sets pending, so
			// the following ACK resets the engine.
			case STATE_ERROR:
				if(state.pending) { listener.reset(); return; }
				sendErrorPacket();
				return;
				
			case STATE_RESETTING:
				listener.reset();
				return;
				
			default: break;
		}
		
		// Outside the error and reset states, the reaction depends on the operation of the current
		// request.
		switch(state.source)
		{
			case TRANSIMSION_GET:
			case TRANSIMSION_GET_AND_RESET:
				// The accepted record is committed in the session before deciding whether to
				// continue.
				state.connectionState = ProtocolState.STATE_PACKET_ACCEPTED;
				listener.suspendTimeouts();
				dataHandler.commitPending();
				listener.resumeTimeouts();
				if(state.pending) listener.reset();
				else state.closing = true;
				break;
				
			case TRANSIMSION_SET:
				// In a SET transfer an ACK is answered with a single control byte.
				listener.sendByte((byte) 0x04);
				break;
				
			default:
				break;
		}
	}
	
	private void onNak() throws PrinterException
	{
		// A NAK while idle only clears the active flag; in other states only GET transfers retry.
		switch(state.connectionState)
		{
			case STATE_IDLE:
				state.active = false;
				return;
			default: break;
		}
		
		switch(state.source)
		{
			case TRANSIMSION_GET:
			case TRANSIMSION_GET_AND_RESET:
				state.connectionState = ProtocolState.STATE_PACKET_REJECTED;
				// Incremented before the check, so with retryCount starting at 0 the first three
				// NAKs resend state.lastPacket and the fourth resets the engine. An ACK in between
				// restarts the count at 0.
				state.retryCount++;
				if(state.retryCount <= 3)
					listener.sendPacket(state.lastPacket);	
				else
					listener.reset();
				break;
				
			default:
				// SET and any other operation reset at once on a NAK.
				listener.reset();
				break;
		}
	}
	
	/**
	 * Clears the retry count, then reacts by state: the error and reset states answer with a
	 * control byte, IDLE clears the active flag and CONNECTED resets.
	 */
	private void onEot() throws PrinterException
	{
		state.retryCount = 0;
		switch(state.connectionState)
		{
			case STATE_ERROR:
			case STATE_RESETTING:
				listener.sendByte((byte) 0x05);
				return;
				
			case STATE_IDLE:
				state.active = false;
				return;
				
			case STATE_CONNECTED:
				listener.reset();
				return;
				
			default: break;
		}
				
		switch(state.source)
		{
			case TRANSIMSION_GET:
			case TRANSIMSION_GET_AND_RESET:
				// After the task's last send (PACKET_SENT) an EOT ends the transfer; in any other
				// GET state a control byte is sent instead.
				if(state.connectionState == ProtocolState.STATE_PACKET_SENT) listener.reset();
				else listener.sendByte((byte) 0x05);
				break;
				
			case TRANSIMSION_SET:
				listener.reset();
				break;
				
			default: break;
		}
	}
	
	/**
	 * Builds the error record from the request fields saved in the state plus state.errorText.
	 * Setting pending makes the next ACK in STATE_ERROR reset the engine.
	 */
	private void sendErrorPacket() throws PrinterException
	{
		ItemRecord rec = new ItemRecord(state.channel, state.source, state.errorText, state.label, state.statusText);
		listener.sendPacket(rec.toMessage(ChannelType.SERIAL_PORT));
		state.pending = true;
	}
	
	/**
	 * Stores one incoming data packet in the session, choosing the record type by command and then
	 * by subcommand.
	 */
	private void dispatchPacket(EcrPacket pack) throws FiscalException
	{
		// Every data packet must carry the same command as the mode saved from the start packet in
		// state.channel; otherwise EXCEPTION_01 is thrown.
		if(state.channel != pack.getCommand())
			throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_01);
		
		// Commands with a single record type ignore the subcommand. For the others, an unlisted
		// subcommand throws EXCEPTION_13, as does any command without a case.
		switch(pack.getCommand())
		{
			case SELLER:
				if(pack.getSubCommand() == SubCommand.SELLER_EX00) dataHandler.setModeRecord(new ModeRecord(pack));
				else throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
				break;
			case ORDER: 
				if(pack.getSubCommand() == SubCommand.ORDER_EX00) this.dataHandler.setFrameDispatcher(new FrameDispatcher(pack));
				else if(pack.getSubCommand() == SubCommand.ORDER_EX01) this.dataHandler.setExtendedFrameDispatcher(new ExtendedFrameDispatcher(pack));
				else throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
				break;
			case TAX_RATES7:				
				dataHandler.setChannelPacket(new ChannelPacket(pack));
				break;
			case EUR_RATE:
				dataHandler.setValuePacket(new ValuePacket(pack));
				break;
			case OPTIONS:
				if(pack.getSubCommand() == SubCommand.BASIC) dataHandler.setHexCodeRecord(new HexCodeRecord(pack));
				else if(pack.getSubCommand() == SubCommand.OPTIONS_EX) dataHandler.setDeviceRecord(new DeviceRecord(pack));
				else if(pack.getSubCommand() == SubCommand.ALERT) dataHandler.setExtendedStatusFrame(new ExtendedStatusFrame(pack));
				else if(pack.getSubCommand() == SubCommand.CUSTOM_MENU_ITEMS) dataHandler.setListRecord(new ListRecord(pack));
				else if(pack.getSubCommand() == SubCommand.NETWORK_SETTINGS) dataHandler.setAddressRecord(new AddressRecord(pack));
				else if(pack.getSubCommand() == SubCommand.NETWORK_SERVICES) dataHandler.setSensorRecord(new SensorRecord(pack));
				else if(pack.getSubCommand() == SubCommand.FTP_MANAGER_SETTINGS) dataHandler.setStationNameRecord(new StationNameRecord(pack));
				else if(pack.getSubCommand() == SubCommand.FTP_MANAGER_SCHEDULE_SETTINGS) dataHandler.setBitRecord153(new BitRecord153(pack));
				else if(pack.getSubCommand() == SubCommand.FTP_MESSAGE) dataHandler.setRouteRecord(new RouteRecord(pack));
				else if(pack.getSubCommand() == SubCommand.OPTIONS_EX2) dataHandler.setExtendedRecord(new ExtendedRecord(pack));
				else if(pack.getSubCommand() == SubCommand.CURRENCY_CHANGE) dataHandler.setMeterPacket(new MeterPacket(pack));
				else if(pack.getSubCommand() == SubCommand.CURRENCY_INFO_PRINT_MODE) dataHandler.setFixedRecord15(new FixedRecord15(pack));
				else throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
				break;
			case HEADER:
				if(pack.getSubCommand() == SubCommand.BASIC) dataHandler.setCommentRecord(new CommentRecord(pack));
				else if(pack.getSubCommand() == SubCommand.HEADER_EX) dataHandler.setChannelListRecord(new ChannelListRecord(pack));
				else throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
				break;
			case ADVERTISEMENT_TEXT:
				dataHandler.setTextRecord2(new TextRecord2(pack));
				break;
			case CASHIER: 
				if(pack.getSubCommand() == SubCommand.BASIC) dataHandler.setPortChannelRecord(new PortChannelRecord(pack));
				else if(pack.getSubCommand() == SubCommand.CASHIER_EX) dataHandler.setPortDetailRecord(new PortDetailRecord(pack));
				else if(pack.getSubCommand() == SubCommand.ROLE) dataHandler.setPortFlagRecord(new PortFlagRecord(pack));
				else if(pack.getSubCommand() == SubCommand.ROLE_EX) dataHandler.setPortFlagPairRecord(new PortFlagPairRecord(pack));			
				else throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
				break;
			case HALO_TABLE:
				dataHandler.setDoubleBlockMessage(new DoubleBlockMessage(pack));
				break;
			case DISCOUNTS: 
				if(pack.getSubCommand() == SubCommand.BASIC) dataHandler.setIntBlockMessage(new IntBlockMessage(pack));
				else if(pack.getSubCommand() == SubCommand.REBATE) dataHandler.setNameMessage(new NameMessage(pack));
				else if(pack.getSubCommand() == SubCommand.REBATE_EX) dataHandler.setAddressPacket(new AddressPacket(pack));
				else throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
				break;
			case LINKED_PLU_CODE: 
				if(pack.getSubCommand() == SubCommand.BASIC) dataHandler.setPortCodeRecord(new PortCodeRecord(pack));
				else if(pack.getSubCommand() == SubCommand.LINKED_PLU_CODE_EX00) dataHandler.setPortLimitRecord(new PortLimitRecord(pack));
				else throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
				break;
			case PLU_GROUP: 
				if(pack.getSubCommand() == SubCommand.BASIC) dataHandler.setCompactFrame(new CompactFrame(pack));
				else if(pack.getSubCommand() == SubCommand.PLU_LISTS) dataHandler.setStatePacket(new StatePacket(pack));
				else if(pack.getSubCommand() == SubCommand.PLU_NOTES) dataHandler.setBlockPacket(new BlockPacket(pack));
				else if(pack.getSubCommand() == SubCommand.CASHPAY_NOTES) dataHandler.setHeaderFrame(new HeaderFrame(pack));
				else if(pack.getSubCommand() == SubCommand.PLU_GROUP_EX) dataHandler.setDetailPacket(new DetailPacket(pack));
				else throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
				break;
			case PLU: 
				if(pack.getSubCommand() == SubCommand.BASIC) dataHandler.setFixedRecord84(new FixedRecord84(pack));
				else if(pack.getSubCommand() == SubCommand.PLU_EX) dataHandler.setExtendedStationRecord(new ExtendedStationRecord(pack));
				else if(pack.getSubCommand() == SubCommand.QUANTITY_UNITS) dataHandler.setShortIdRecord(new ShortIdRecord(pack));
				else if(pack.getSubCommand() == SubCommand.PLU_LIST_ITEMS) dataHandler.setShortCodeRecord(new ShortCodeRecord(pack));
				else if(pack.getSubCommand() == SubCommand.PLU_EX03) dataHandler.setFixedRecord140(new FixedRecord140(pack));
				else if(pack.getSubCommand() == SubCommand.PLU_EX04) dataHandler.setFixedRecord142(new FixedRecord142(pack));
				else throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
				break;
			case DISCOUNT_CARD_DEF: 
				dataHandler.setPortZoneRecord(new PortZoneRecord(pack));
				break;
			case KEYS_CODE: 
				if(pack.getSubCommand() == SubCommand.BASIC) dataHandler.setCountRecord(new CountRecord(pack));
				else if(pack.getSubCommand() == SubCommand.KEYS_CODE_EX00) dataHandler.setLabelRecord(new LabelRecord(pack));
				else if(pack.getSubCommand() == SubCommand.KEYS_CODE_EX01) dataHandler.setMeasurementRecord(new MeasurementRecord(pack));
				else throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
				break;
			case RECEIPT: dataHandler.setPortAmountRecord(new PortAmountRecord(pack)); break;
			case TAX_RATES6: dataHandler.setTextRecord(new TextRecord(pack)); break;
			case CLOCK: dataHandler.setCallRecord(new CallRecord(pack)); break;
			case TAX_ID__FISCAL_INFO_REPORT: dataHandler.setIdRecord(new IdRecord(pack)); break;
			case ECR_NO: dataHandler.setDigitRecord(new DigitRecord(pack)); break;
			case ECR_STATUS_REPORT: dataHandler.setParamMessage(new ParamMessage(pack)); break;
			case PAYMENT: 
				if(pack.getSubCommand() == SubCommand.PAYMENT_EX00) dataHandler.setBitSetMessage(new BitSetMessage(pack));
				else if(pack.getSubCommand() == SubCommand.PAYMENT_EX01) dataHandler.setShortStatusFrame(new ShortStatusFrame(pack));
				else throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
				break;
			case PLU_CHANGE: dataHandler.setNamedValueFrame(new NamedValueFrame(pack)); break;
			case FLAGS_EX: dataHandler.setExtendedStatusPacket(new ExtendedStatusPacket(pack));
				break;
			default: throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
		}
	}

}
