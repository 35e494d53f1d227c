/*
 * Implements MonitoringModel with no effect: each getter returns null, and each setter and
 * addEntry ignores its arguments. Callers can therefore hold a MonitoringModel that records
 * nothing without checking for null.
 */
package config;

import app.db.result.Identifier;

class NullEventSink implements MonitoringModel {

    @Override
    public Identifier getTree() {
	return null;
    }

    @Override
    public MonitoringItem getApplication() {
	return null;
    }

    @Override
    public void setTree(Identifier primaryMessage) {
	// NOP
    }

    @Override
    public Identifier getSelection() {
	return null;
    }

    @Override
    public void setContext(MonitoringContext eventInfo) {
	// NOP
    }

    @Override
    public void setSelection(Identifier currentMessage) {
	// NOP
    }

    @Override
    public void addEntry(MonitoringItem tableInfo, MonitoringItem operationType, String info) {
	// NOP
    }
}
