/*
 * Contract for monitoring components, each exposing its kind, a numeric id, a label and a Struct
 * of properties.
 */
package config;

import app.db.result.Struct;

/**
 * @brief Interfejs opisujący składniki Monitoringu
 *
 */

public interface MonitoringItem
{
  /**
   * Each kind carries a fixed code, 1 through 5.
   */
  public enum ObjectType   { ApplType(1), ModuleType(2), OperationType(3), TableName(4), ValChangeType(5);

    private int code;
    ObjectType(int x)
    {
      code = x;
    }

    public int getCode()
    {
      return code;
    }
  }

  public ObjectType getKind();


  public Struct    getProperties();


  public int       getId();


  public String    getLabel();

}  //class MonitoringItem
