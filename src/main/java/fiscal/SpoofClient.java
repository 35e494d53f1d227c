/*
 * Printer client in SPOOF mode with no port or reader: it takes only a logger. Its overrides do
 * nothing, return empty record arrays, or, for getInfoFiscalMemory2, return null.
 */
package fiscal;

import io.printer.connection.AppLogger;

public class SpoofClient extends AbstractFiscalPrinter
{
  public SpoofClient(AppLogger logger)
  {
    super(logger);
  }

  @Override
  public FiscalPrinter.ConnectionMode getDriver() {
    return FiscalPrinter.ConnectionMode.SPOOF;
  }

  @Override
  public void commit()
  {
  }

  @Override
  public DeviceStatus getInfoFiscalMemory2()
  {
    // Returns null rather than a DeviceStatus, so a caller must check the result before using it.
    return null;
  }

  @Override
  public void closeConnection()
  {
  }

  @Override
  public FiscalRecordFactory.FiscalRecord[] getFiscalMemoryDataByType(FiscalRecordFactory.FiscalPeriod type)
  {
    return new FiscalRecordFactory.FiscalRecord[0];
  }

  @Override
  public void cancelOperation2()
  {
  }

  @Override
  public FiscalRecordFactory.FiscalRecord[] getFiscalMemoryDataByNumber(int userId, int number)
  {
    return new FiscalRecordFactory.FiscalRecord[0];
  }

  @Override
  public FiscalRecordFactory.FiscalRecord[] getFiscalMemoryDataByDate(String start, String end)
  {
    return new FiscalRecordFactory.FiscalRecord[0];
  }
}
