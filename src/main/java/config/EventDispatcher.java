/*
 * Filters monitoring events against a list of allowed items and forwards the ones that pass to a
 * TableValidator. setTree and setSelection store two identifiers. addEntry stamps them, together
 * with the current time from DateUtils, into each new EventRecord, so they must be set before
 * addEntry if a record is to carry them. setContext forwards a ready context when its application
 * is in the list. Neither forwarding method lets an exception out: any Throwable is logged as a
 * warning, or dropped when no logger was given.
 */
package config;

import app.db.result.Identifier;
import datetime.CalendarDate;
import datetime.DateUtils;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.logging.Level;

class EventDispatcher implements MonitoringModel {

	private TableValidator listener;
	
	private Identifier primaryMessage;
	
	private Identifier secondaryMessage;
	
	private ArrayList<MonitoringItem> modules;
	
	private MonitoringItem module;
	
	private AppLogger errorLog;
	
	EventDispatcher(TableValidator listener, MonitoringItem module, ArrayList<MonitoringItem> modules, AppLogger errorLog) {
		this.listener = listener;
		this.module = module;
		this.modules = modules;
		this.errorLog = errorLog;
	}
	
	@Override
	public Identifier getTree() {
		return primaryMessage;
	}

	@Override
	public MonitoringItem getApplication() {
		return module;
	}

	@Override
	public void setTree(Identifier tree) {
		this.primaryMessage = tree;
	}

	@Override
	public Identifier getSelection() {
		return secondaryMessage;
	}

	@Override
	public void setContext(MonitoringContext eventInfo) {
		try {
			MonitoringItem src = eventInfo.getApplication();
			// An item not found in the list drops the event silently, with nothing logged.
			if (!modules.contains(src))
				return;
			listener.apply(eventInfo); 
		} catch (Throwable e) {
			if (errorLog != null)
				errorLog.logWithCause(Level.WARNING, Messages.getInstance().getString("TMonLogger.Niepowodzenie_podczas_rejestrowania_zdarzenia"), e);
		}
	}

	@Override
	public void setSelection(Identifier currentMessage) {
		this.secondaryMessage = currentMessage;
	}

	@Override
	public void addEntry(MonitoringItem tableInfo, MonitoringItem operationType, String info) {
		try {
			// A wrong kind throws MonitoringException, which the catch below logs, so callers
			// never see it. A null operationType ends up in that same catch.
			if (operationType.getKind() != MonitoringItem.ObjectType.OperationType)
				throw new MonitoringException(Messages.getInstance().getString("TMonLogger.Przekazany_obiekt_rodzaju_operacji_jest_niewlasciwego_typu")+operationType.getKind().toString());
			if (!modules.contains(operationType))
				return;
			CalendarDate now = DateUtils.now();
			// Argument order matters here: operationType becomes the record's getApplication
			// value, which is the same item the list check above tested. this.module becomes its
			// getTableInfo value.
			EventRecord record = new EventRecord(primaryMessage, secondaryMessage, this.module, tableInfo, operationType, now, info);
			listener.apply(record); 
		} catch (Throwable e) {
			if (errorLog != null) 
				errorLog.logWithCause(Level.WARNING, Messages.getInstance().getString("TMonLogger.Niepowodzenie_podczas_rejestrowania_zdarzenia"), e);
		}
	}
}
