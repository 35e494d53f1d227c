/*
 * Holds the fixed monitoring vocabulary in static fields and lists: a shared undefined item, a
 * registry of operations, a catalog of modules and a set of application types. EventRegistry and
 * ModuleCatalog build their items through MonitoringFactory when constructed and expose them by
 * copying a static list into an array, so every instance reads and rewrites the same state. Ids
 * are fixed numbers: 1000 for the undefined item, 2000 for the startup operation, 16001 upward in
 * creation order for modules, and 1 to 8 plus 10 for application types. Display texts are looked
 * up through Messages when each item is built.
 */
package config;

import java.util.ArrayList;

public class Modules { 
    
    // == Podstawowe pustsze obiekty:
    public static final MonitoringItem undefinedType = new ModuleEntry(1000, "---", "Moduł niezdefiniowany", Messages.getInstance().getString("TMonConstants.Modul_niezdefiniowany"));
    
    /**
     * ModuleSupplier, ModuleSource and ModuleLister each declare only getModules and are
     * interchangeable in shape; ModuleCatalog implements ModuleSource.
     */
    public static interface ModuleSupplier {
        public MonitoringItem[] getModules();
    }

    public static interface ModuleSource {
        public MonitoringItem[] getModules();
    }
    
    /**
     * Unlike the three single-method interfaces above, this one also accepts operations.
     * EventRegistry implements it by appending to its shared static list.
     */
    public static interface ModuleRegistrar {
        public MonitoringItem[] getModules();
        public void registerOperations(MonitoringItem[] operations);
    } 

    public static interface ModuleLister {
        public MonitoringItem[] getModules();
    }

    /**
     * Keeps its items in static fields, so all instances share one list, and each new instance
     * replaces the startup item for everyone.
     */
    public static class EventRegistry implements ModuleRegistrar {
        
        /**
         * Null until the first EventRegistry is built. createStartup compares against it to find
         * the slot to replace.
         */
        static public MonitoringItem startup;

        /**
         * Static and shared. It holds the startup item plus whatever registerOperations appended,
         * in insertion order, with no check for duplicates.
         */
        static ArrayList<MonitoringItem> operations = new ArrayList<MonitoringItem>();

        /**
         * Each call builds a new startup item and puts it in place of the previous one, or
         * appends it the first time, so the shared list holds one entry with id 2000.
         */
        static void createStartup() {
            // A new Labels per call, so the startup text reflects Messages at the moment of the
            // call.
            Labels labels = new Labels();
            // This must run before startup is reassigned. indexOf searches for the old object;
            // after reassignment it would search for the new one, find nothing and append a second
            // startup entry. With no previous item, the value is -1 and the new item is added.
            int index = startup == null ? -1 : operations.indexOf(startup);
            // Fixed id 2000, labelled with the program group text and open to DeviceTypes.ANY.
            // Reading ANY runs DeviceTypes' static setup if it has not run yet.
            startup = MonitoringFactory.createExtendedTable(2000, "Uruchomienie programu", "PROGRAM", Messages.getInstance().getString("TMonConstants.Uruchomienie_programu"), labels.program, DeviceTypes.ANY);
            // Replacing in place keeps the startup item at its old position among any registered
            // operations.
            if (index >= 0)
                operations.set(index, startup);
            else
                operations.add(startup);
        }
        
        public EventRegistry() {
            // Every construction, not just the first, makes a new startup object. Code that kept
            // EventRegistry.startup from before now holds a different instance from the one in the
            // list.
            createStartup();
        } 
        
        @Override
        public MonitoringItem[] getModules() {
            // Returns a new array, so later registrations or a rebuilt startup do not change an
            // array already handed out.
            return operations.toArray(new MonitoringItem[operations.size()]);
        }

        @Override
        public void registerOperations(MonitoringItem[] operations) {
            // The parameter hides the static list of the same name, so the append below must name
            // EventRegistry.operations; an array has no add method.
            for (MonitoringItem e: operations) {
                // Items of any other kind are skipped silently. A null element throws
                // NullPointerException on getKind, and elements before it stay added.
                if (e.getKind() == MonitoringItem.ObjectType.OperationType)
                    EventRegistry.operations.add(e);
            }
        }
    }

    /**
     * Each new Labels looks up all eight texts from Messages during construction. createStartup
     * makes one per call and uses only program.
     */
    public static class Labels {
        final public String goods = Messages.getInstance().getString("TMonConstants.Towar");
        final public String lists = Messages.getInstance().getString("TMonConstants.Wykazy");
        final public String gui = Messages.getInstance().getString("TMonConstants.GUI");
        final public String panels = Messages.getInstance().getString("TMonConstants.Panele");
        final public String dispensers = Messages.getInstance().getString("TMonConstants.Dystrybutory");
        final public String electronicScale = Messages.getInstance().getString("TMonConstants.Waga_elektroniczna");
        final public String paymentServices = Messages.getInstance().getString("TMonConstants.Serwisy_platnosci"); 
        final public String program = Messages.getInstance().getString("TMonConstants.Program"); 
    }
    
    /**
     * Like EventRegistry, it keeps everything in static fields. A constructor call or a direct
     * initModules call fills them; until then every field below is null and getModules returns an
     * empty array.
     */
    public static class ModuleCatalog implements ModuleSource {

        /**
         * Set to the shared Modules.undefinedType, so it has id 1000 and is the same object on
         * every rebuild, unlike the fields below.
         */
        static public MonitoringItem undefinedDevice;
        
        /**
         * Ids follow creation order in initModules: this field gets 16001 and fiscalParent gets
         * 16002.
         */
        static public MonitoringItem fiscalPrinterDriver;
        static public MonitoringItem fiscalParent;
        
        /**
         * The three fields here get 16003, 16004 and 16005.
         */
        static public MonitoringItem cashierEventsSerial;
        static public MonitoringItem cashierEventsTcp;
        static public MonitoringItem cashierEventsFile;
        
        static public MonitoringItem ibmSelfCheckout;
        
        // płatności
        static public MonitoringItem csTicketPayment;
        /**
         * The group from the field above through the three card-terminal fields is created in this
         * same order in initModules and takes 16007 to 16015.
         */
        static public MonitoringItem skiWinPayment;
        static public MonitoringItem mobilePayment;
        
        static public MonitoringItem fenterioPayment;

        static public MonitoringItem celtoS1Payment;
        static public MonitoringItem celtoI3070Payment; 
        
        static public MonitoringItem emvCardPayment;
        static public MonitoringItem cyveviaPayment;
        static public MonitoringItem eservicePayment;
        
        static public MonitoringItem magneticCardReader;
        static public MonitoringItem barcodeReader;

        /**
         * Gets 16018; customerDisplay, created next, gets 16019.
         */
        static public MonitoringItem cashDrawer;
 
        static public MonitoringItem customerDisplay;
        /**
         * The three fuel fields here get 16020, 16021 and 16022.
         */
        static public MonitoringItem fuelDispenser;
        static public MonitoringItem fuelTank;
        static public MonitoringItem fuelVisualization;
        
        static public MonitoringItem pcMarketClient;
        static public MonitoringItem petrolServerClient;
        
        static public MonitoringItem webModule;
        
        static public MonitoringItem globsoftLoyalty;
        
        static public MonitoringItem labelPrinter;
        
        static public MonitoringItem externalApp;
        
        static public MonitoringItem labelScale;
        static public MonitoringItem priceChecker;
        
        static public MonitoringItem fleetAppLevel;
        static public MonitoringItem fleetCommLevel;
        
        /**
         * Gets 16033.
         */
        static public MonitoringItem smartCard;
        
        static public MonitoringItem omniKeyPinpad;
        
        static public MonitoringItem remoteDbExchange;
        
        /**
         * The six fields here get 16036 to 16041.
         */
        static public MonitoringItem polishEpayLoyalty;
        static public MonitoringItem polishEpayLoyaltyComm;
        static public MonitoringItem polishEpayVoucher;
        static public MonitoringItem polishEpayVoucherComm;
        static public MonitoringItem polishEpayCoupon;
        static public MonitoringItem polishEpayCouponComm;
        
        static public MonitoringItem ilcCoupon;
        static public MonitoringItem ilcCouponComm;
        /**
         * Gets 16044, and userPanels gets 16045.
         */
        static public MonitoringItem lcdUserInterface; 
        static public MonitoringItem userPanels; 
        
        static public MonitoringItem kitchenServerComm;
        static public MonitoringItem kitchenClient;

        static public MonitoringItem androidApps;
        
        /**
         * Created last, with 16049. initModules makes 49 modules from the counter, so the catalog
         * holds 50 items once the undefined one is counted.
         */
        static public MonitoringItem freeBeeLoyalty;
        
        /**
         * Static and shared by all ModuleCatalog instances. It is cleared and refilled on each
         * initModules call, and getModules copies it out.
         */
        static ArrayList<MonitoringItem> catalog = new ArrayList<MonitoringItem>();

        /**
         * Each construction reruns initModules, which rebuilds the whole set and reassigns
         * every static field to new objects.
         */
        public ModuleCatalog() {
            initModules();
        }
        
        /**
         * Rebuilds everything in one pass: each module is created, assigned to its field and
         * appended, so list order and id order match. Ids depend only on position. A module
         * inserted in the middle shifts the id of every module after it, while one appended at the
         * end leaves existing ids unchanged. Code that kept an item from an earlier run holds a
         * different object from the one now in the field.
         */
        public static void initModules() {
            // Example: the first createModule call receives 16001 and leaves counter at 16002; the
            // 49th call receives 16049.
            int counter = 16001;
            // Without this, a second constructor call would append a second full set of modules
            // after the first.
            catalog.clear();
            // Takes no counter value, so the counted ids start with the next module.
            undefinedDevice = Modules.undefinedType;
            catalog.add(undefinedDevice);

            fiscalPrinterDriver = MonitoringFactory.createModule(counter++, "PRN", "Sterownik konkretnej drukarki fiskalnej", Messages.getInstance().getString("TMonConstants.Sterownik_konretnej_drukarki_fiskalnej"));
            catalog.add(fiscalPrinterDriver);
            
            fiscalParent = MonitoringFactory.createModule(counter++, "FEL", "Moduł nadrzędny nad sterownikami drukarek fiskalnych", Messages.getInstance().getString("TMonConstants.Modul_nadrzedny_nad)sterownikami_drukarek_fiskalnych")); 
            catalog.add(fiscalParent);
            
            cashierEventsSerial = MonitoringFactory.createModule(counter++, "CES", "Loguje zdarzenia kasjera na port RS-232 (kamery - monitoring)", Messages.getInstance().getString("TMonConstants.Loguje_zdarzenia_kasjera_na_port_RS232_kamery_monitoring"));
            catalog.add(cashierEventsSerial);
            
            cashierEventsTcp = MonitoringFactory.createModule(counter++, "CET", "Loguje zdarzenia kasjera na port TCP/IP (kamery - monitoring)", Messages.getInstance().getString("TMonConstants.Loguje_zdarzenia_kasjera_na_port_tcpip_kamery_monitoring"));
            catalog.add(cashierEventsTcp);
            
            cashierEventsFile = MonitoringFactory.createModule(counter++, "CEL", "Moduł logujący zdarzenia kasjera do pliku", Messages.getInstance().getString("TMonConstants.Modul_logujacy_zdarzenia_kasjera_do_pliku"));
            catalog.add(cashierEventsFile);
            
            ibmSelfCheckout = MonitoringFactory.createModule(counter++, "PBC", "Moduł komunikacyjny IBM Self Checkout", Messages.getInstance().getString("TMonConstants.Modul_komunikacyjny_IBM_Self_Checkout")); 
            catalog.add(ibmSelfCheckout);

            csTicketPayment = MonitoringFactory.createModule(counter++, "CST", "Moduł obsługi płatności CS Ticket", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_CS_Ticket"));
            catalog.add(csTicketPayment);
            
            skiWinPayment = MonitoringFactory.createModule(counter++, "SKI", "Moduł obsługi płatności SkiWin", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_SkiWin"));
            catalog.add(skiWinPayment);
            
            mobilePayment = MonitoringFactory.createModule(counter++, "MPY", "Moduł obsługi płatności telefonem komórkowym", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_telefonem_komorkowym"));
            catalog.add(mobilePayment);
            
            fenterioPayment = MonitoringFactory.createModule(counter++, "ELV", "Moduł obsługi płatności przez terminale Fenterio", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_przez_terminale_Fenterio"));
            catalog.add(fenterioPayment);
            
            celtoS1Payment = MonitoringFactory.createModule(counter++, "CLT", "Moduł obsługi płatności przez program Celto S1", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_przez_program_Celto_S1")); 
            catalog.add(celtoS1Payment);
            
            celtoI3070Payment = MonitoringFactory.createModule(counter++, "CL2", "Moduł obsługi płatności przez program Celto I3070 (terminal Ingenico I3070)", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_przez_program_Celto_I13070"));
            catalog.add(celtoI3070Payment);
            
            emvCardPayment = MonitoringFactory.createModule(counter++, "EMV", "Moduł obsługi płatności kartami płatniczymi (nowsza wersja z obsługa kart EMV)", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_kartami_platniczymi_nowsza_wersja_z_obsluga_kart_EMV"));
            catalog.add(emvCardPayment);
            
            cyveviaPayment = MonitoringFactory.createModule(counter++, "P26", "Moduł obsługi płatności kartami płatniczymi przez terminale Cyvevia VeriFone Vx510", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_kartami_platniczymi_przez_terminale_Cyvevia_VeriFone"));
            catalog.add(cyveviaPayment);
            
            eservicePayment = MonitoringFactory.createModule(counter++, "ESV", "Moduł obsługi płatności kartami płatniczymi przez terminale eService VeriFone Vx510", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_kartami_platniczymi_przez_terminale_eService_VeriFone"));
            catalog.add(eservicePayment);
            
            magneticCardReader = MonitoringFactory.createModule(counter++, "MSR", "Czytnik kart magnetycznych", Messages.getInstance().getString("TMonConstants.Czytnik_kart_magnetycznych"));
            catalog.add(magneticCardReader);
            
            barcodeReader = MonitoringFactory.createModule(counter++, "BCR", "Czytnik kodów kreskowych", Messages.getInstance().getString("TMonConstants.Czytnik_kodow_kreskowych"));
            catalog.add(barcodeReader);
            
            cashDrawer = MonitoringFactory.createModule(counter++, "DRW", "Szuflada", Messages.getInstance().getString("TMonConstants.Szuflada"));
            catalog.add(cashDrawer);
            
            customerDisplay = MonitoringFactory.createModule(counter++, "DSP", "Wyswietlacz klienta", Messages.getInstance().getString("TMonConstants.Wyswietlacz_klienta"));
            catalog.add(customerDisplay);
            
            fuelDispenser = MonitoringFactory.createModule(counter++, "PLD", "Dystrybutor paliwa", Messages.getInstance().getString("TMonConstants.Dystrybutory_paliwa"));
            catalog.add(fuelDispenser);
            
            fuelTank = MonitoringFactory.createModule(counter++, "PLT", "Zniornik paliwa", Messages.getInstance().getString("TMonConstants.Zbiornik_paliwa"));
            catalog.add(fuelTank);
            
            fuelVisualization = MonitoringFactory.createModule(counter++, "PLE", "Wizualna reprezentacja dystrybutorów", Messages.getInstance().getString("TMonConstants.Wizualna_reprezentacja_dystrybutorow"));
            catalog.add(fuelVisualization);
            
            pcMarketClient = MonitoringFactory.createModule(counter++, "PLC", "Aplikacja do odczytu danych z serwera używana przez PC-Market 7", Messages.getInstance().getString("TMonConstants.Aplikacja_do_odczytu_danych_z_serwera_uzywana_przez_pc_market"));
            catalog.add(pcMarketClient);

            petrolServerClient = MonitoringFactory.createModule(counter++, "PSC", "Aplikacja kliencka Petrol Servera (wmontowana w PC-POS 7 lub TPcmClient)", Messages.getInstance().getString("TMonConstants.Aplikacja_kliencka_Petrol_servera_wmontowana_w_pcpos_lub_TPcmClient"));
            catalog.add(petrolServerClient);
            
            webModule = MonitoringFactory.createModule(counter++, "WWW", "Moduł obsługujący strony WWW", Messages.getInstance().getString("TMonConstants.Modul_obslugujacy_strony_WWW"));
            catalog.add(webModule);
            
            globsoftLoyalty = MonitoringFactory.createModule(counter++, "GST", "Moduł lojalnościowy Globsoft", Messages.getInstance().getString("TMonConstants.Modul_lojalnosciowy_globsoft"));
            catalog.add(globsoftLoyalty);
            
            labelPrinter = MonitoringFactory.createModule(counter++, "PRL", "Drukarka etykiet", Messages.getInstance().getString("TMonConstants.Drukarka_etykiet"));
            catalog.add(labelPrinter);
            
            externalApp = MonitoringFactory.createModule(counter++, "EXE", "Aplikacja zewnętrzna", Messages.getInstance().getString("TMonConstants.Aplikacja_zewnetrzna"));
            catalog.add(externalApp);
            
            labelScale = MonitoringFactory.createModule(counter++, "SCL", "Waga etykietująca", Messages.getInstance().getString("TMonConstants.Waga_etykietujaca"));
            catalog.add(labelScale);
            
            priceChecker = MonitoringFactory.createModule(counter++, "PCR", "Sprawdzarka cen", Messages.getInstance().getString("TMonConstants.Sprawdzarka_cen"));
            catalog.add(priceChecker);
            
            fleetAppLevel = MonitoringFactory.createModule(counter++, "FLS", "Obsługa domyślnego systemu flotowego - poziom aplikacji", Messages.getInstance().getString("TMonConstants.Obsluga_domyslnego_systemu_flotowego_poziom_aplikacji"));
            catalog.add(fleetAppLevel);
            
            fleetCommLevel = MonitoringFactory.createModule(counter++, "FLC", "Obsługa domyślnego systemu flotowego - poziom komunikacji", Messages.getInstance().getString("TMonConstants.Obsluga_domyslnego_systemu_flotowego_poziom_komunikacji")); 
            catalog.add(fleetCommLevel);
            
            smartCard = MonitoringFactory.createModule(counter++, "ICC", "Karta elektroniczna", Messages.getInstance().getString("TMonConstants.Karta_elektroniczna"));
            catalog.add(smartCard);
            
            omniKeyPinpad = MonitoringFactory.createModule(counter++, "OKY", "Pinpad OmniKey 3821", Messages.getInstance().getString("TMonConstants.Pinpad_OmniKey_3821"));
            catalog.add(omniKeyPinpad);

            remoteDbExchange = MonitoringFactory.createModule(counter++, "DEE", "Moduł wymiany danych z bazą zdalną", Messages.getInstance().getString("TMonConstants.Modul_wymiany_danych_z_baza_zdalna"));
            catalog.add(remoteDbExchange);
            
            polishEpayLoyalty = MonitoringFactory.createModule(counter++, "PES", "Serwis lojalnościowy Polskie ePłatności", Messages.getInstance().getString("TMonConstants.Serwis_lojalnosciowy_polskie_ePlatnosci"));
            catalog.add(polishEpayLoyalty);
            
            polishEpayLoyaltyComm = MonitoringFactory.createModule(counter++, "PEC", "Moduł komunikacyjny serwisu lojalnościowego Polskie ePłatności", Messages.getInstance().getString("TMonConstants.Modul_komunikacyjny_serwisu_lojalnosciowego_polskie_eplatnosci"));
            catalog.add(polishEpayLoyaltyComm);
            
            polishEpayVoucher = MonitoringFactory.createModule(counter++, "PVS", "Serwis eVoucher (prepaidów) Polskich ePłatności", Messages.getInstance().getString("TMonConstants.Serwis_eVoucher_polskich_ePlatnosci"));
            catalog.add(polishEpayVoucher);
            
            polishEpayVoucherComm = MonitoringFactory.createModule(counter++, "PVC", "Moduł komunikacyjny serwisu eVoucher (prepaidów) Polskie ePłatności", Messages.getInstance().getString("TMonConstants.Modul_komunikacyjny_serwisu_eVoucher_polskie_ePlatnosci"));
            catalog.add(polishEpayVoucherComm);
            
            polishEpayCoupon = MonitoringFactory.createModule(counter++, "PCS", "Serwis kuponów (bonów) Polskich ePłatności", Messages.getInstance().getString("TMonConstants.Serwis_kuponow_bonow_polskich_ePlatnosci"));
            catalog.add(polishEpayCoupon);
            
            polishEpayCouponComm = MonitoringFactory.createModule(counter++, "PCC", "Moduł komunikacyjny serwisu kuponów (bonów) Polskich ePłatności", Messages.getInstance().getString("TMonConstants.Modul_komunikacyjny_serwisu_kuponow_bonow_Polskich_ePlatnosci"));
            catalog.add(polishEpayCouponComm);
            
            ilcCoupon = MonitoringFactory.createModule(counter++, "ILS", "Serwis kuponów (bonów) ILC", Messages.getInstance().getString("TMonConstants.Serwis_kuponow_bonow_ILC"));
            catalog.add(ilcCoupon);
            
            ilcCouponComm = MonitoringFactory.createModule(counter++, "ILC", "Moduł komunikacyjny serwisu kuponów (bonów) ILC", Messages.getInstance().getString("TMonConstants.Modul_komunikacyjny_serwisu_kuponow_bonow_ILC"));
            catalog.add(ilcCouponComm);
            
            lcdUserInterface = MonitoringFactory.createModule(counter++, "DUI", "Interfejs użytkownika dla wyświetlacza LCD 4x20 znaków", Messages.getInstance().getString("TMonConstants.Interfejs_uzytkownika_dla_wyswietlacza_LCD_4x20_znakow"));
            catalog.add(lcdUserInterface);
            userPanels = MonitoringFactory.createModule(counter++, "PAN", "Panele użytkownika", Messages.getInstance().getString("TMonConstants.Panele_uzytkownika"));
            catalog.add(userPanels);
            
            kitchenServerComm = MonitoringFactory.createModule(counter++, "DWH", "Moduł komunikacyjny serwera kuchennego", Messages.getInstance().getString("TMonConstants.Modul_komunikacyjny_serwera_kuchennego"));
            catalog.add(kitchenServerComm);
            
            kitchenClient = MonitoringFactory.createModule(counter++, "CKS", "Klient (po stronie PC-POS-a) połaczenia do serwera kuchennego", Messages.getInstance().getString("TMonConstants.Klient_po_stronie_pocposa_polaczenia_do_serwera_kuchennego"));
            catalog.add(kitchenClient);
            
            androidApps = MonitoringFactory.createModule(counter++, "AND", "Aplikacje Android", Messages.getInstance().getString("TMonConstants.Aplikacje_android"));
            catalog.add(androidApps);
            
            // Appending new modules after this one gives them 16050 onward without moving any
            // existing id.
            freeBeeLoyalty = MonitoringFactory.createModule(counter++, "FBS", "Serwis lojalnościowy FreeBee", Messages.getInstance().getString("TMonConstants.Serwis_lojalnosciowy_FreeBee"));
            catalog.add(freeBeeLoyalty);
        }

        @Override
        public MonitoringItem[] getModules() {
            // Returns a new array in creation order, with the undefined item at index 0 once
            // initModules has run.
            return catalog.toArray(new MonitoringItem[catalog.size()]);
        }
    }


	/**
	 * Application types are static finals set once during class initialization, unlike the
	 * rebuildable module and operation lists.
	 */
	static public class DeviceTypes {
		
	    /**
	     * Initialized in its declaration and added to registry only in the static block, so it
	     * sits at index 0 even though its id is 10.
	     */
	    public static final ApplicationInfo ANY = new ApplicationInfo(10, "ANY", "");
	    public static final ApplicationInfo PC_POS;
	    public static final ApplicationInfo PC_POS7_PARAM_CONFIG;
	    public static final ApplicationInfo POS_ADMIN;
	    public static final ApplicationInfo MINI_MARKET;
	    public static final ApplicationInfo PC_POS7_PETROL;
	    public static final ApplicationInfo PC_POS7_GASTRONOM;
	    public static final ApplicationInfo PC_POS7_GASTRONOM_NET;    
	    public static final ApplicationInfo MPOS;
	    
	    /**
	     * Static initializers run in textual order and the block below adds to this list, so that
	     * block must stay below this declaration.
	     */
	    static ArrayList<ApplicationInfo> registry = new ArrayList<ApplicationInfo>();
    
	    static {
	        // Each blank final above must be assigned exactly once here, as the compiler requires.
	        // Every entry is added right after it is created, so registry ends with 9 items: ANY
	        // with id 10, then ids 1 to 8 in order.
	        registry.add(ANY);
	        PC_POS = new ApplicationInfo(1, "PcPos", ""); registry.add(PC_POS);
	        PC_POS7_PARAM_CONFIG = new ApplicationInfo(2, "PcPos7_Param_Config", ""); registry.add(PC_POS7_PARAM_CONFIG);
	        POS_ADMIN = new ApplicationInfo(3, "PosAdmin", ""); registry.add(POS_ADMIN);
	        MINI_MARKET = new ApplicationInfo(4, "MiniMarket", ""); registry.add(MINI_MARKET);
	        PC_POS7_PETROL = new ApplicationInfo(5, "PcPos7Petrol", ""); registry.add(PC_POS7_PETROL);
	        PC_POS7_GASTRONOM = new ApplicationInfo(6, "PcPos7Gastronom", ""); registry.add(PC_POS7_GASTRONOM);
	        PC_POS7_GASTRONOM_NET = new ApplicationInfo(7, "PcPos7GastronomNet", ""); registry.add(PC_POS7_GASTRONOM_NET);
	        
	        MPOS = new ApplicationInfo(8, "mPOS", ""); registry.add(MPOS);
	    }
	}
	
	/**
	 * Returns a new array of the 9 registered types with ANY first. The first call runs
	 * DeviceTypes' static setup if it has not run yet.
	 */
	static ApplicationInfo[] getAllTypes() {
	    return DeviceTypes.registry.toArray(new ApplicationInfo[DeviceTypes.registry.size()]);
	}
}
