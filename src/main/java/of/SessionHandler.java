/*
 * Declares what a session engine reads from and writes to the application: get and set calls for
 * app.frame records, frames, packets and dispatchers, read-only app.settings telegrams and
 * configs, a date, fiscal4 records, report requests, and reset, clear, commit and close calls.
 * ConnectionWrapper passes the handler it receives to whichever engine it builds, serial-port or
 * FTP, so one handler contract serves both transports. Many calls declare the checked
 * FiscalException, and which side of a get and set pair declares it varies from type to type, so
 * callers check each signature rather than assume the two sides match.
 */
package of;

import java.util.Date;

import app.frame.ShortStatusFrame;
import app.frame.HeaderFrame;
import app.frame.NamedValueFrame;
import app.frame.CompactFrame;
import app.frame.ExtendedStatusPacket;
import app.frame.DetailPacket;
import app.frame.ValuePacket;
import app.frame.StatePacket;
import app.frame.MeterPacket;
import app.frame.FixedRecord84;
import app.frame.FixedRecord15;
import app.frame.FixedRecord140;
import app.frame.BitRecord153;
import app.frame.ExtendedStationRecord;
import app.frame.ShortCodeRecord;
import app.frame.RouteRecord;
import app.frame.CountRecord;
import app.frame.AddressRecord;
import app.frame.MeasurementRecord;
import app.frame.TextRecord;
import app.frame.DeviceRecord;
import app.frame.CallRecord;
import app.frame.CommentRecord;
import app.frame.IdRecord;
import app.frame.ChannelListRecord;
import app.frame.DigitRecord;
import app.frame.ModeRecord;
import app.frame.PortChannelRecord;
import app.frame.PortCodeRecord;
import app.frame.PortDetailRecord;
import app.frame.PortLimitRecord;
import app.frame.PortZoneRecord;
import app.frame.PortFlagPairRecord;
import app.frame.PortAmountRecord;
import app.frame.ParamMessage;
import app.frame.BitSetMessage;
import app.frame.ChannelPacket;
import app.frame.NameMessage;
import app.frame.ExtendedStatusFrame;
import app.frame.ExtendedRecord;
import app.frame.HexCodeRecord;
import app.frame.FixedRecord142;
import app.frame.IntBlockMessage;
import app.frame.ListRecord;
import app.frame.ExtendedFrameDispatcher;
import app.frame.SensorRecord;
import app.frame.BlockPacket;
import app.frame.DoubleBlockMessage;
import app.frame.StationNameRecord;
import app.frame.LabelRecord;
import app.frame.FrameDispatcher;
import app.frame.TextRecord2;
import app.frame.PortFlagRecord;
import app.frame.ShortIdRecord;
import app.frame.AddressPacket;

import app.settings.ExtendedTelegram;
import app.settings.EmptyTelegramF;
import app.settings.EmptyTelegramG;
import app.settings.EmptyTelegramK;
import app.settings.WrappedTelegram;
import app.settings.PlaceholderConfigA;
import app.settings.MultiFormPortConfigB;
import app.settings.FlaggedPortConfigC;
import app.settings.MultiFormPortConfigC;
import app.settings.TripleFormPortConfigB;
import app.settings.PlaceholderConfigC;
import app.settings.PortRecord;
import app.settings.PlaceholderConfigJ;
import app.settings.Tlv;
import app.settings.ItemEditDialog;
import app.settings.PlaceholderConfigK;
import app.settings.LongTelegram;
import app.settings.IdentTelegram;
import app.settings.PlaceholderConfigF;
import app.settings.PlaceholderConfigB;
import app.settings.CodeTelegram;
import app.settings.EmptyTelegramI;
import app.settings.MessageTelegram;
import app.settings.SwitchingTelegram;
import app.settings.UnitTelegram;
import app.settings.TripleFormPortConfigA;
import app.settings.EmptyTelegramE;
import app.settings.FlaggedPortConfigB;
import app.settings.EmptyTelegramC;
import app.settings.CountryDictionary;
import app.settings.PlaceholderConfigH;
import app.settings.FlaggedPortConfigA;
import app.settings.EmptyTelegramA;
import app.settings.PlaceholderConfigE;
import app.settings.PlaceholderConfigI;
import app.settings.EmptyTelegramH;
import app.settings.EmptyTelegramJ;
import app.settings.EmptyTelegramB;
import app.settings.PlaceholderConfigG;
import app.settings.MultiFormPortConfigD;
import app.settings.PlaceholderConfigD;
import app.settings.MultiFormPortConfigA;

import fiscal4.FiscalRecord;
import fiscal4.PayloadRecord;
import fiscal4.SummaryRecord;
import fiscal4.SaleRecord;

import ecr.protocol.FiscalException;

public interface SessionHandler {
    /**
     * Of the three fiscal4 record types passed in here, only PayloadRecord also has a getter;
     * SummaryRecord and SaleRecord can only be written through this interface.
     */
    void setPayloadRecord(PayloadRecord payloadRecord);

    /**
     * Like every app.settings type in this interface, ExtendedTelegram has a getter but no setter,
     * so an engine can only read it; this getter can also fail with FiscalException.
     */
    ExtendedTelegram getExtendedTelegram() throws FiscalException;

    MultiFormPortConfigC getMultiFormPortConfigC() throws FiscalException;

    void setPortZoneRecord(PortZoneRecord portZoneRecord);

    StatePacket getStatePacket();

    /**
     * Storing and reading a CompactFrame can each fail with FiscalException, as with DetailPacket,
     * ValuePacket, ChannelPacket, ShortStatusFrame and BitSetMessage, so both sides of these pairs
     * need handling.
     */
    void setCompactFrame(CompactFrame compactFrame) throws FiscalException;

    void setCountRecord(CountRecord countRecord);

    /**
     * The ten EmptyTelegram getters and the eleven PlaceholderConfig getters all declare no
     * exception, so they can be called without a try block.
     */
    EmptyTelegramG getEmptyTelegramG();

    void setDetailPacket(DetailPacket detailPacket) throws FiscalException;

    ExtendedStationRecord getExtendedStationRecord();

    PlaceholderConfigC getPlaceholderConfigC();

    EmptyTelegramF getEmptyTelegramF();

    void setChannelListRecord(ChannelListRecord channelListRecord);

    PlaceholderConfigK getPlaceholderConfigK();

    /**
     * Takes a java.util.Date rather than a protocol type and pairs with getDate; neither call
     * declares FiscalException.
     */
    void setDate(Date date);

    WrappedTelegram getWrappedTelegram() throws FiscalException;

    ChannelPacket getChannelPacket() throws FiscalException;

    void setHeaderFrame(HeaderFrame headerFrame);

    void setNameMessage(NameMessage nameMessage);

    TripleFormPortConfigB getTripleFormPortConfigB() throws FiscalException;

    LongTelegram getLongTelegram() throws FiscalException;

    void setExtendedStatusFrame(ExtendedStatusFrame extendedStatusFrame);

    void setCommentRecord(CommentRecord commentRecord);

    PortZoneRecord getPortZoneRecord();

    /**
     * Only the read side declares FiscalException here; the same holds for CommentRecord,
     * ChannelListRecord, DeviceRecord, ParamMessage, ExtendedRecord and ShortIdRecord, so a value
     * stored without error can still fail to read back.
     */
    CallRecord getCallRecord() throws FiscalException;

    ExtendedRecord getExtendedRecord() throws FiscalException;

    void setHexCodeRecord(HexCodeRecord hexCodeRecord);

    /**
     * Declared to return an ItemEditDialog; its siblings getIndexedPortConfigB and
     * getIndexedPortConfig return a Tlv and a CountryDictionary, so the three share no common
     * result type and each caller handles its own.
     */
    ItemEditDialog getIndexedPortConfigC() throws FiscalException;

    Tlv getIndexedPortConfigB() throws FiscalException;

    IdentTelegram getIdentTelegram() throws FiscalException;

    PlaceholderConfigF getPlaceholderConfigF();

    /**
     * Storing can fail with FiscalException while getFixedRecord142 declares none; the same split
     * holds for FixedRecord84, FixedRecord140 and ExtendedStationRecord, but not FixedRecord15,
     * whose calls declare nothing.
     */
    void setFixedRecord142(FixedRecord142 fixedRecord142) throws FiscalException;

    EmptyTelegramK getEmptyTelegramK();

    void setBitRecord153(BitRecord153 bitRecord153);

    void setModeRecord(ModeRecord modeRecord);

    ChannelListRecord getChannelListRecord() throws FiscalException;

    FixedRecord142 getFixedRecord142();

    void setFixedRecord84(FixedRecord84 fixedRecord84) throws FiscalException;

    PayloadRecord getPayloadRecord();

    IntBlockMessage getIntBlockMessage();

    PlaceholderConfigB getPlaceholderConfigB();

    void setListRecord(ListRecord listRecord);

    ModeRecord getModeRecord();

    BitSetMessage getBitSetMessage() throws FiscalException;

    PortCodeRecord getPortCodeRecord() throws FiscalException;

    FlaggedPortConfigC getFlaggedPortConfigC() throws FiscalException;

    void setMeterPacket(MeterPacket meterPacket);

    /**
     * Of the Port record types, PortLimitRecord, PortCodeRecord, PortChannelRecord and
     * PortDetailRecord declare FiscalException on both get and set, PortZoneRecord and
     * PortFlagRecord on neither, and PortFlagPairRecord only on get.
     */
    void setPortLimitRecord(PortLimitRecord portLimitRecord) throws FiscalException;

    void setPortFlagPairRecord(PortFlagPairRecord portFlagPairRecord);

    /**
     * PortAmountRecord can only be written through this interface, as can IdRecord; no getter for
     * either is declared here.
     */
    void setPortAmountRecord(PortAmountRecord portAmountRecord);

    CountRecord getCountRecord();

    void setShortCodeRecord(ShortCodeRecord shortCodeRecord);

    ExtendedFrameDispatcher getExtendedFrameDispatcher() throws FiscalException;

    CodeTelegram getCodeTelegram() throws FiscalException;

    HeaderFrame getHeaderFrame();

    ParamMessage getParamMessage() throws FiscalException;

    void setDeviceRecord(DeviceRecord deviceRecord);

    /**
     * Takes no argument and declares no exception, as does clear, so either can run on a cleanup
     * path without a try block.
     */
    void resetState();

    MeasurementRecord getMeasurementRecord();

    void setFixedRecord15(FixedRecord15 fixedRecord15);

    SensorRecord getSensorRecord();

    RouteRecord getRouteRecord();

    void setValuePacket(ValuePacket valuePacket) throws FiscalException;

    void setBlockPacket(BlockPacket blockPacket);

    PlaceholderConfigA getPlaceholderConfigA();

    EmptyTelegramI getEmptyTelegramI();

    FixedRecord15 getFixedRecord15();

    MessageTelegram getMessageTelegram();

    void setParamMessage(ParamMessage paramMessage);

    DeviceRecord getDeviceRecord() throws FiscalException;

    void setPortChannelRecord(PortChannelRecord portChannelRecord) throws FiscalException;

    PortLimitRecord getPortLimitRecord() throws FiscalException;

    PortChannelRecord getPortChannelRecord() throws FiscalException;

    ExtendedStatusPacket getExtendedStatusPacket();

    PortFlagPairRecord getPortFlagPairRecord() throws FiscalException;

    void setBitSetMessage(BitSetMessage bitSetMessage) throws FiscalException;

    AddressRecord getAddressRecord();

    SwitchingTelegram getSwitchingTelegram() throws FiscalException;

    void setAddressRecord(AddressRecord addressRecord);

    FixedRecord84 getFixedRecord84();

    /**
     * PortRecord, UnitTelegram and MessageTelegram are the only settings getters outside the
     * EmptyTelegram and PlaceholderConfig groups that declare no exception.
     */
    PortRecord getPortRecord();

    UnitTelegram getUnitTelegram();

    DetailPacket getDetailPacket() throws FiscalException;

    Date getDate();

    TripleFormPortConfigA getTripleFormPortConfigA() throws FiscalException;

    DoubleBlockMessage getDoubleBlockMessage();

    StationNameRecord getStationNameRecord();

    void setLabelRecord(LabelRecord labelRecord);

    FixedRecord140 getFixedRecord140();

    ShortCodeRecord getShortCodeRecord();

    EmptyTelegramE getEmptyTelegramE();

    CommentRecord getCommentRecord() throws FiscalException;

    void setSensorRecord(SensorRecord sensorRecord);

    FlaggedPortConfigB getFlaggedPortConfigB() throws FiscalException;

    void setExtendedFrameDispatcher(ExtendedFrameDispatcher extendedFrameDispatcher);

    PortDetailRecord getPortDetailRecord() throws FiscalException;

    void setDoubleBlockMessage(DoubleBlockMessage doubleBlockMessage);

    BitRecord153 getBitRecord153();

    /**
     * Returns the HexCodeRecord type that setHexCodeRecord stores, and only this read side
     * declares FiscalException.
     */
    HexCodeRecord getOptions() throws FiscalException;

    EmptyTelegramC getEmptyTelegramC();

    CountryDictionary getIndexedPortConfig() throws FiscalException;

    void setExtendedRecord(ExtendedRecord extendedRecord);

    PlaceholderConfigH getPlaceholderConfigH();

    FlaggedPortConfigA getFlaggedPortConfigA() throws FiscalException;

    EmptyTelegramA getEmptyTelegramA();

    MultiFormPortConfigB getMultiFormPortConfigB() throws FiscalException;

    NameMessage getNameMessage();

    void setStationNameRecord(StationNameRecord stationNameRecord);

    /**
     * Write-only, like setSaleRecord, and both can fail with FiscalException when the record is
     * handed over.
     */
    void setSummaryRecord(SummaryRecord summaryRecord) throws FiscalException;

    void setRouteRecord(RouteRecord routeRecord);

    void setExtendedStatusPacket(ExtendedStatusPacket extendedStatusPacket);

    void setIdRecord(IdRecord idRecord);

    /**
     * Dispatchers move through the same get and set pairs as the records; for both FrameDispatcher
     * and ExtendedFrameDispatcher only the getter declares FiscalException.
     */
    FrameDispatcher getFrameDispatcher() throws FiscalException;

    void setPortDetailRecord(PortDetailRecord portDetailRecord) throws FiscalException;

    ShortStatusFrame getShortStatusFrame() throws FiscalException;

    TextRecord2 getTextRecord2() throws FiscalException;

    BlockPacket getBlockPacket();

    void setIntBlockMessage(IntBlockMessage intBlockMessage);

    PlaceholderConfigE getPlaceholderConfigE();

    PlaceholderConfigJ getPlaceholderConfigJ();

    PlaceholderConfigI getPlaceholderConfigI();

    void setPortFlagRecord(PortFlagRecord portFlagRecord);

    EmptyTelegramH getEmptyTelegramH();

    /**
     * Write-only here, like setIdRecord and setPortAmountRecord, but unlike them it can fail with
     * FiscalException.
     */
    void setNamedValueFrame(NamedValueFrame namedValueFrame) throws FiscalException;

    EmptyTelegramJ getEmptyTelegramJ();

    TextRecord getTextRecord() throws FiscalException;

    PortFlagRecord getPortFlagRecord();

    EmptyTelegramB getEmptyTelegramB();

    void setStatePacket(StatePacket statePacket);

    void setMeasurementRecord(MeasurementRecord measurementRecord);

    void setTextRecord2(TextRecord2 textRecord2) throws FiscalException;

    void setExtendedStationRecord(ExtendedStationRecord extendedStationRecord) throws FiscalException;

    ValuePacket getValuePacket() throws FiscalException;

    ShortIdRecord getShortIdRecord() throws FiscalException;

    void setPortCodeRecord(PortCodeRecord portCodeRecord) throws FiscalException;

    void setFixedRecord140(FixedRecord140 fixedRecord140) throws FiscalException;

    PlaceholderConfigG getPlaceholderConfigG();

    CompactFrame getCompactFrame() throws FiscalException;

    MultiFormPortConfigD getMultiFormPortConfigD() throws FiscalException;

    ListRecord getListRecord();

    void setDigitRecord(DigitRecord digitRecord) throws FiscalException;

    MeterPacket getMeterPacket();

    void setTextRecord(TextRecord textRecord) throws FiscalException;

    PlaceholderConfigD getPlaceholderConfigD();

    /**
     * AddressPacket and AddressRecord both form plain pairs with no exception declared on either
     * side.
     */
    void setAddressPacket(AddressPacket addressPacket);

    MultiFormPortConfigA getMultiFormPortConfigA() throws FiscalException;

    /**
     * Both DigitRecord calls declare FiscalException, as do the get and set calls for TextRecord
     * and TextRecord2.
     */
    DigitRecord getDigitRecord() throws FiscalException;

    ExtendedStatusFrame getExtendedStatusFrame();

    void setShortStatusFrame(ShortStatusFrame shortStatusFrame) throws FiscalException;

    AddressPacket getAddressPacket();

    LabelRecord getLabelRecord();

    void setChannelPacket(ChannelPacket channelPacket) throws FiscalException;

    void clear();

    void setCallRecord(CallRecord callRecord);

    void setShortIdRecord(ShortIdRecord shortIdRecord);

    void setSaleRecord(SaleRecord saleRecord) throws FiscalException;

    void setFrameDispatcher(FrameDispatcher frameDispatcher);

    // Report requests of the serial protocol (TangoSerialPortProtocol), under its names: the get
    // forms return the report record to send, the print forms print the report on the device.
    FiscalRecord getCashierReportEx00() throws FiscalException;

    /**
     * Every get form returns the shared FiscalRecord type, so the result type does not tell
     * reports apart and the caller must track which method it called.
     */
    FiscalRecord getDailyReport() throws FiscalException;

    FiscalRecord getDailyReportV2() throws FiscalException;

    FiscalRecord getDeposit() throws FiscalException;

    FiscalRecord getLastDailyReport() throws FiscalException;

    FiscalRecord getLastDailyReportV2() throws FiscalException;

    FiscalRecord getNormeTorEx00() throws FiscalException;

    FiscalRecord getPeriodByDate() throws FiscalException;

    FiscalRecord getPeriodByDateV2() throws FiscalException;

    FiscalRecord getPeriodByDateV2Ex00() throws FiscalException;

    FiscalRecord getPeriodByNo() throws FiscalException;

    FiscalRecord getPeriodByNoV2() throws FiscalException;

    FiscalRecord getPeriodByNoV2Ex00() throws FiscalException;

    FiscalRecord getPluReport() throws FiscalException;

    FiscalRecord getReceipt() throws FiscalException;

    FiscalRecord getReceiptEx00() throws FiscalException;

    FiscalRecord getReceiptEx01() throws FiscalException;

    FiscalRecord getTaxIdReport() throws FiscalException;

    FiscalRecord getUniqueIdReport() throws FiscalException;

    FiscalRecord getUniqueIdReportEx() throws FiscalException;

    FiscalRecord getUniqueIdReportEx00() throws FiscalException;

    /**
     * Print forms return nothing, so a failed print reaches the caller only as FiscalException.
     */
    void printCashierReport() throws FiscalException;

    void printCashierReportEx() throws FiscalException;

    void printCashierReportEx01() throws FiscalException;

    void printCashierReportEx2() throws FiscalException;

    void printDeadPluReport() throws FiscalException;

    void printDefaultReceipt() throws FiscalException;

    void printEcopyData() throws FiscalException;

    void printFiscalInfoReport() throws FiscalException;

    void printFiscalInfoReportEx00() throws FiscalException;

    void printNormeTor() throws FiscalException;

    void printNormeTorEx01() throws FiscalException;

    void printNormeTorEx2() throws FiscalException;

    void printPeriodByDateV2Ex01() throws FiscalException;

    void printPeriodByNoV2Ex01() throws FiscalException;

    void printPluGroupReport() throws FiscalException;

    void printSellerRep() throws FiscalException;

    void printSummaryByDate() throws FiscalException;

    void printSummaryByDateV2() throws FiscalException;

    void printSummaryByNo() throws FiscalException;

    void printSummaryByNoV2() throws FiscalException;

    void printVersion() throws FiscalException;

    /** Ends the exchange (the link was reset or closed). */
    void closeSession();

    /** The controller accepted the packet just sent: the handler commits it before the next one. */
    void commitPending();
}
