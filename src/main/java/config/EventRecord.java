/*
 * Carries one monitoring event as a MonitoringContext. The seven-argument constructor makes a
 * Comment record with an empty change list and no value node or operation type. The ten-argument
 * constructor makes a ChangeValue record that also holds a copy of a change list, a value
 * identifier and an operation item. Getters return the fields as stored, except getName and
 * getValueNode, which turn missing values into a fixed result.
 */
package config;

import app.db.result.Identifier;
import datetime.CalendarDate;

class EventRecord implements MonitoringContext {

    private final ChangeType type;
    
    private Identifier primaryMessage = null;   // Komunikat ogólny
    
    private Identifier secondaryMessage = null;  // Komunikat szczegółowy

    private Identifier alternateMessage = null;  // Wartości przekazane w zdarzeniu

    /**
     * Starts as an empty ChangeList, so a Comment record's getChangeList is never null. The
     * ChangeValue constructor replaces it and throws NullPointerException on a null changeList.
     */
    private ChangeList snapshot = new ChangeList();
    
    /**
     * Stays null for Comment records; getOperationType returns it.
     */
    private MonitoringItem nextDevice;

    private final CalendarDate context;
    
    /**
     * Returned by getApplication. EventDispatcher.addEntry passes its operationType into this
     * slot.
     */
    private final MonitoringItem source;
    
    private final MonitoringItem device;
 
    private final String text;
	
	private final MonitoringItem module;
	
	EventRecord(Identifier primaryMessage, Identifier secondaryMessage, MonitoringItem module, MonitoringItem device,
			MonitoringItem source, CalendarDate context, String text) {
	    super();
	    type = ChangeType.Comment;
		this.context = context;
		this.source = source;
		this.text = text;
		this.module = module;
		this.primaryMessage = primaryMessage;
		this.secondaryMessage = secondaryMessage;
		this.device = device;
	}

	EventRecord(Identifier primaryMessage, Identifier secondaryMessage, MonitoringItem module, MonitoringItem device, 
	        MonitoringItem source, CalendarDate context, String text, ChangeList changeList, 
	        Identifier alternateMessage, MonitoringItem nextDevice) {
		super();
		type = ChangeType.ChangeValue;
		this.context = context;
		this.source = source;
		this.text = text;
		this.module = module;
		this.primaryMessage = primaryMessage;
		this.secondaryMessage = secondaryMessage;
		this.snapshot = changeList.copy();
		this.alternateMessage = alternateMessage;
		this.nextDevice = nextDevice;
		this.device = device;
	}

	@Override
	public Identifier getTableNode() {
		return secondaryMessage;
	}

	@Override
	public String getName() {
		// A null text comes back as an empty string, so callers always get a non-null name.
		return text != null ? text : "";
	}

	@Override
	public ChangeList getChangeList() {
		return snapshot;
	}

	@Override
	public Identifier getRootNode() {
		return primaryMessage;
	}

	@Override
	public MonitoringItem getApplication() {
		return source;
	}

	@Override
	public MonitoringItem getModule() {
		return device;
	}

	@Override
	public CalendarDate getOptions() {
		return context;
	}

	@Override
	public Identifier getValueNode() {
		// Both a null field and an identifier whose isNull() is true yield null, so callers need
		// to test only for null.
		return alternateMessage != null && !alternateMessage.isNull() ? alternateMessage : null;
	}
	
	@Override
	public MonitoringItem getOperationType() {
		return nextDevice;
	}

    @Override
    public ChangeType getChangeType() {
        return type;
    }

    @Override
    public MonitoringItem getTableInfo() {
        return module;
    }
}
