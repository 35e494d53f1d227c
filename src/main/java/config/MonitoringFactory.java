package config;

import app.db.PosDatabase;
import app.db.result.Identifier;
import datetime.CalendarDate;
import io.printer.connection.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;

import monitoring.EventLogger;
import monitoring.ItemCountChangeTypeProvider;
import monitoring.OperationTypeProvider;
import monitoring.ReceiptItemTypeProvider;

/**
 * Fabryka Monitoringu.
 * - tworzy obiekty definiujące środowisko uruchomieniowe (aplikację, moduły, operacje, tabele),
 * - tworzy konteksty opisujące zmiany zarejestrowane dla operacji,
 * - tworzy model Monitoringu dla aplikacji.
 */
public class MonitoringFactory
{
  /**
   * These are shared static state. createModel replaces ustawienia through initSettings before it
   * builds the manager.
   */
  public static MonitoringModel  model = new NullEventSink();
  public static Registry         ustawienia = new EmptyRegistry();



	/**
	 * Tworzy obiekt definiujący aplikację
	 * @param code            kod aplikacji
	 * @param name            nazwa aplikacji
	 * @param description     wersja aplikacji
	 * @return obiekt aplikacji
	 */
	public static MonitoringItem createApplication(
		int code,
    String name,
    String description)
	{
		return new ApplicationInfo (code, name, description);


	}//static public MonitoringItem createApplication


  /**
   * Tworzy obiekt definiujący moduł monitorujący; opis jest skracany do 3 znaków
   */
  public static MonitoringItem createModule(int code, String description, String title, String table)
  {
    String desc = description;
    // The result is always exactly 3 characters. A null or too-short text gives "---", and
    // "Sprzedaz" gives "Spr".
    if (desc == null || desc.length() < 3) desc ="---"; // gdy brak co najmniej 3 znaków
      else
        if (desc.length() > 3) desc=desc.substring(0,3); // pobieramy pierwsze 3 znaki ciagu
    return new ModuleEntry(code,desc, title, table);

  } //static public MonitoringItem createModule


  /**
	 * Tworzy obiekt operacji monitorującej powiązany z obiektem modułu
	 * @param code   kod operacji
	 * @param owner   obiekt modułu
	 * @return obiekt operacji
	 */
	public static MonitoringItem createExtendedTable(
		int code,
    String text,
    String payload,
    String name,
    String description,
    MonitoringItem owner)
	{
    return new OperationEntry (code, text, payload, name, description, owner);

	} //static public MonitoringItem createExtendedTable


  /**
   * Tworzy obiekt tabeli na podstawie definicji w postaci par klucz=wartość rozdzielonych średnikami
   * (klucze: Table, ExtTable, ColId, ExtId, ExtIdVal; listy wartości rozdzielane przecinkami)
   */
  public static MonitoringItem parseTable(int code, String definicja)
  {
    // Entries have the form key=value, e.g. "Table=A;ColId=x,y". Unknown keys are skipped, and a
    // later duplicate key overwrites an earlier one. An entry without '=' throws
    // ArrayIndexOutOfBoundsException only if its key matches one of the known names. A null
    // definicja throws NullPointerException.
    String tab[] = definicja.split(";");
    String temp[] = null;
    String tName = "";
    String etName = "";
    // Missing key lists default to empty arrays, never null.
    temp = new String[0];
    String primKey[] = temp;
    String idKey[] = temp;
    String valueKey[] = temp;
    String[] tmp;

    for (int i=0; i<tab.length; i++)
    {
      tmp = tab[i].split("=");
      if (tmp[0].equals("Table")) tName = tmp[1];
      else if (tmp[0].equals("ExtTable")) etName = tmp[1];
           else  if (tmp[0].equals("ColId")) primKey = tmp[1].split(",");
                 else  if (tmp[0].equals("ExtId")) idKey = tmp[1].split(",");
                       else  if (tmp[0].equals("ExtIdVal")) valueKey = tmp[1].split(",");
    }

    return createTable(code, tName, etName, primKey, idKey, valueKey);

  }

  /**
   * Tworzy obiekt definiujący tabelę monitorującą
   * @param code            kod tabeli
   * @param text            nazwa tabeli
   * @param name            nazwa rozszerzonej tabeli
   */
  public static MonitoringItem createTable(int code, String text, String name, String[] pKey, String[] kKey, String[] vKey)
  {
    // pKey must be non-null. kKey and vKey may be null and then give empty lists. All three are
    // copied into new lists.
    ArrayList<String> pK = new ArrayList<String>(Arrays.asList(pKey));
    ArrayList<String> iK = new ArrayList<String>();
    ArrayList<String> vK = new ArrayList<String>();
    if(kKey!= null) iK = new ArrayList<String>(Arrays.asList(kKey));
    if(vKey!= null) vK = new ArrayList<String>(Arrays.asList(vKey));
    return new TableEntry(code, text, name, pK, iK, vK);
  }

	/**
	 * Tworzy obiekt definiujący zmianę wartości
	 * @return
	 */
  public static MonitoringItem createValueNode(
    int code,
    String text,
    String name)
  {
    return new ValueChangeEntry(code, text, name);
  }



  /**
   *
   * Metoda fabryczna obiektu MonitoringContext
   *
   * @throws MonitoringException gdy operationType nie jest obiektem rodzaju operacji
   */
  public static MonitoringContext createContext(
    Identifier tableNode,
    Identifier rootNode,
    MonitoringItem application,
    MonitoringItem module,
    Identifier valueNode,
    MonitoringItem tableInfo,
    MonitoringItem operationType,
    String name,
    ChangeList changeList,
    CalendarDate options)
  throws MonitoringException
  {
    // Only items of kind OperationType are accepted. A null operationType throws
    // NullPointerException.
    if (operationType.getKind() != MonitoringItem.ObjectType.OperationType)
      throw new MonitoringException(Messages.getInstance().getString("TFactoryMonitoring.Przekazany_obiekt_rodzaju_operacji_jest_niewlasciwego_typu") + operationType.getKind().toString()); //$NON-NLS-1$
    return new EventRecord(tableNode,
      rootNode,
      application,
      module,
      operationType,
      options,
      name,
      changeList, valueNode, tableInfo);
  } //createContext


  /**
	 * Tworzy model Monitoringu dla aplikacji
	 *
	 * @throws MonitoringException gdy application nie jest obiektem definiującym aplikację
	 */
  public static MonitoringModel createModel(
    TableValidator currentValidator,
    MonitoringItem application,
    Modules.ModuleLister moduleEnumerator,
    Modules.ModuleRegistrar moduleConfig,
    MonitoringItem monitoredTab[],
    Modules.ModuleSource moduleLoader,
    Modules.ModuleSupplier moduleProvider,
    AppLogger Logger)
    throws MonitoringException
  {
    // The kind check makes the cast to ApplicationInfo safe for standard items. Another ApplType
    // implementation would still fail the cast.
    if (application.getKind() != MonitoringItem.ObjectType.ApplType)
      throw new MonitoringException(Messages.getInstance().getString("TFactoryMonitoring.Argument_appType_nie_jest_obiektem_definiujacym_typ_aplikacji") + application.getKind().toString()); //$NON-NLS-1$

   // Settings must be installed before the manager is created, because ustawienia is global.
   initSettings(moduleConfig, moduleLoader, moduleProvider);
    return  new ConfigManager(currentValidator, (ApplicationInfo)application, moduleEnumerator, moduleConfig,
      monitoredTab, moduleLoader, moduleProvider, Logger).createManager();
  } //createModel


  public static void initSettings(Modules.ModuleRegistrar moduleConfig, Modules.ModuleSource moduleLoader, Modules.ModuleSupplier moduleProvider)
  {
    ustawienia = new ItemRegistry(moduleConfig, moduleLoader, moduleProvider);
  }

  /**
   * The audit log the start installs for this program (mPOS): the operation, module, table and
   * value-change types are written to LogTypeDef, and each event of a registered operation
   * (program start, receipt line change, whatever the modules register) goes to LogOperation and
   * LogValChangeNum/Txt through monitoring.EventLogger.
   */
  public static MonitoringModel start(PosDatabase database, AppLogger logger) throws MonitoringException
  {
    OperationTypeProvider operations = OperationTypeProvider.getInstance();
    operations.registerOperations(new Modules.EventRegistry().getModules());
    model = createModel(new EventLogger(database), Modules.DeviceTypes.MPOS, new ReceiptItemTypeProvider(),
      operations, operations.getModules(), new Modules.ModuleCatalog(), new ItemCountChangeTypeProvider(), logger);
    return model;
  }

} //class MonitoringFactory
