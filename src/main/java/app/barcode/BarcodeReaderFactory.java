/*
 * Each static method builds one BarcodeReader implementation for a given source: a context-based
 * reader, serial ports, the camera, or a dummy. The nested registry keeps the monitoring items
 * handed to it so the monitoring setup can read them back, while the readers log against its three
 * public static handler fields.
 */
package app.barcode;

import android.content.Context;

import java.util.ArrayList;

import config.MonitoringItem;
import config.Modules;
import io.printer.connection.AppLogger;
import pl.com.galnolix.android.commonui.floatingwidget.TFloatingWidgetService;

/**
 * Fabryka implementacji czytników kodów.
 */
public class BarcodeReaderFactory {

	static public class LogHandlerRegistry implements Modules.ModuleRegistrar {

		public static MonitoringItem readerLogHandler;
		public static MonitoringItem scanLogHandler;
		public static MonitoringItem errorLogHandler;
		/**
		 * Appended to on every registerOperations call and never cleared, so registering the same
		 * items twice lists them twice in getModules.
		 */
		static ArrayList<MonitoringItem> handlers = new ArrayList<>();

		@Override
		public MonitoringItem[] getModules() {
			return handlers.toArray(new MonitoringItem[handlers.size()]);
		}

		@Override
		public void registerOperations(MonitoringItem[] operations) {
			for (MonitoringItem e : operations)
				handlers.add(e);
		}
	}

	public static BarcodeReader createContextReader(AppLogger errorReporter, Context context) {
		return new PepPaxBarcodeReader(errorReporter, context);
	}

    public static BarcodeReader createPortReader(SerialReaderConfig[] ports, AppLogger errorReporter) throws ReaderException {
        return new MultiBarcodeReader(ports, errorReporter);
    }

    public static BarcodeReader createDummyReader() {
        return new NullBarcodeReader();
    }

    public static BarcodeReader createCameraReader(
	        AppLogger errorReporter,
            TFloatingWidgetService widgetService) {

        return new CameraBarcodeReader(errorReporter, widgetService);
    }

}
