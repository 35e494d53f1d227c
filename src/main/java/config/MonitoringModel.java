/*
 * Monitoring model contract: exposes an Identifier tree with a selected node, the application item
 * and a context setter, and accepts new entries under a parent item.
 */
package config;

import app.db.result.Identifier;

/**
 * Model Monitoringu
 */
public interface MonitoringModel
{
  public void addEntry(MonitoringItem currentParent, MonitoringItem eventItem, String eventEntry);

  public Identifier getTree();

  public MonitoringItem getApplication();

  public Identifier    getSelection();

  public void setContext(MonitoringContext context);

  public void setSelection(Identifier node);

  public void setTree(Identifier tree);

} //interface MonitoringModel
