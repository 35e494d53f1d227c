/*
 * Supplies the port configuration for the port detector base class. createGroups defines the COM1,
 * COM2 and COM3 groups, and createPorts lists port probes, each built from a label resource, two
 * identifying strings, the allowed choices and optional PortCheck requirements. getPrinterInfo
 * yields the remote printer service, either reusing the one held by the preferences screen or
 * creating a binder of its own. A binder created here is kept in a field so that release() can
 * unbind it once the caller is done.
 */
package app.devicedb;

import android.app.Activity;

import app.ports.PortCheck;
import app.ports.PortDetector;
import app.ports.PortGroup;
import app.ports.PortGroup.PortName;
import app.ports.PortProbe;

import device2.PrinterServiceBinder;

import k17.ipc.K17Service;

import java.util.ArrayList;
import java.util.EnumMap;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityPreferences;

public class DevicePortSettings extends PortDetector {

    /**
     * Set only when getPrinterInfo creates its own binder; it stays null on the preferences-screen
     * path, so release() then does nothing.
     */
    private PrinterServiceBinder portHelper;

    @Override
    protected EnumMap<PortName, PortGroup> createGroups() {

        // The EnumMap keeps the groups in PortName declaration order, whatever the insertion
        // order.
        EnumMap<PortName, PortGroup> portGroups = new EnumMap<>(PortName.class); // kolekcja grup portów
        PortName portName;
        portName = PortName.COM1;
        portGroups.put(portName, new PortGroup(portName));
        portName = PortName.COM2;
        portGroups.put(portName, new PortGroup(portName));
        portName = PortName.COM3;
        portGroups.put(portName, new PortGroup(portName));

        return portGroups;
    }

    @Override
    protected ArrayList<PortProbe> createPorts() {

        ArrayList<PortProbe> ports = new ArrayList<>(); // lista portów

        // The three text printer probes carry null requirements and choose from the full
        // KNOWN_PORTS list.
        ports.add(new PortProbe(R.string.spu_textPrinter1,"TextPrinter1","Port", PortProbe.KNOWN_PORTS, null));
        ports.add(new PortProbe(R.string.spu_textPrinter2,"TextPrinter2","Port", PortProbe.KNOWN_PORTS, null));
        ports.add(new PortProbe(R.string.spu_textPrinter3,"TextPrinter3","Port", PortProbe.KNOWN_PORTS, null));

        PortCheck[] requirements;
        // A new requirement array is built for each probe, so no two probes share a PortCheck
        // array; the variable is only reused.
        requirements = new PortCheck[]{new PortCheck("BarcodeReader1","DeviceType","Spoof",false)};
        ports.add(new PortProbe(R.string.spu_barcodeReader1,"BarcodeReader1","Port",PortProbe.KNOWN_PORTS,requirements));
        requirements = new PortCheck[]{new PortCheck("BarcodeReader2","DeviceType","Spoof",false)};
        ports.add(new PortProbe(R.string.spu_barcodeReader2,"BarcodeReader2","Port",PortProbe.KNOWN_PORTS,requirements));

        requirements = new PortCheck[]{new PortCheck("Monitoring","ConnectionType","SerialPort",true)};
        ports.add(new PortProbe(R.string.spu_monitoring,"Monitoring","SerialConnectString",PortProbe.KNOWN_PORTS,requirements));
        requirements = new PortCheck[]{new PortCheck("Tango","CommunicationMethod","RS232",true)};
        // Unlike the other probes, this one limits its choices to COM1, COM2 and COM3, the same
        // names as the groups made in createGroups.
        ports.add(new PortProbe(R.string.spu_tango,"Tango","RS232", new String[]{"COM1","COM2","COM3"} ,requirements));

        requirements = new PortCheck[]{new PortCheck("CustomerDisplay","DeviceType","Aldelin",true)};
        ports.add(new PortProbe(R.string.spu_customerDisplay,"CustomerDisplay","Port",PortProbe.KNOWN_PORTS,requirements));

        requirements = new PortCheck[]{new PortCheck("Scales","DeviceType","SpoofScale",false)};
        ports.add(new PortProbe(R.string.spu_scale1,"Scales","Port",PortProbe.KNOWN_PORTS,requirements));
        requirements = new PortCheck[]{new PortCheck("Scales2","DeviceType","SpoofScale",false)};
        ports.add(new PortProbe(R.string.spu_scale2,"Scales2","Port",PortProbe.KNOWN_PORTS,requirements));

        // All nine card-payment probes share one label resource and differ only in their second
        // and third arguments. Each has a Devices check on CardPaymentService, and six of them add
        // a second check whose first argument is the probe's own name and whose expected value is
        // RS232.
        requirements = new PortCheck[]{     new PortCheck("CardPaymentService","Devices","CPFenterioService",true),
                                            new PortCheck("CPFenterioService","ELV_TypeConnection","RS232",true)};
        ports.add(new PortProbe(R.string.spu_cardPaymentService,"CPFenterioService","ELV_RS232ConnectString",PortProbe.KNOWN_PORTS,requirements));
        // This probe and two others among the card-payment entries carry only the Devices check.
        requirements = new PortCheck[]{     new PortCheck("CardPaymentService","Devices","CPeServiceService",true)};
        ports.add(new PortProbe(R.string.spu_cardPaymentService,"CPeServiceService","ESV_RS232ConnectString",PortProbe.KNOWN_PORTS,requirements));
        requirements = new PortCheck[]{     new PortCheck("CardPaymentService","Devices","CPeService2Service",true),
                                            new PortCheck("CPeService2Service","ESV2_TypeConnection","RS232",true)};
        ports.add(new PortProbe(R.string.spu_cardPaymentService,"CPeService2Service","ESV2_RS232ConnectString",PortProbe.KNOWN_PORTS,requirements));
        requirements = new PortCheck[]{     new PortCheck("CardPaymentService","Devices","CPPolcard26Service",true)};
        ports.add(new PortProbe(R.string.spu_cardPaymentService,"CPPolcard26Service","P26_RS232ConnectString",PortProbe.KNOWN_PORTS,requirements));
        requirements = new PortCheck[]{     new PortCheck("CardPaymentService","Devices","CPFirstDataService",true),
                                            new PortCheck("CPFirstDataService","FData_TypeConnection","RS232",true)};
        ports.add(new PortProbe(R.string.spu_cardPaymentService,"CPFirstDataService","FData_RS232ConnectString",PortProbe.KNOWN_PORTS,requirements));
        requirements = new PortCheck[]{     new PortCheck("CardPaymentService","Devices","CPElbeVikService",true)};
        ports.add(new PortProbe(R.string.spu_cardPaymentService,"CPElbeVikService","PT_RS232ConnectString",PortProbe.KNOWN_PORTS,requirements));
        requirements = new PortCheck[]{     new PortCheck("CardPaymentService","Devices","CPPayTel2Service",true),
                                            new PortCheck("CPPayTel2Service","GarbeLio_TypeConnection","RS232",true)};
        ports.add(new PortProbe(R.string.spu_cardPaymentService,"CPPayTel2Service","GarbeLio_RS232ConnectString",PortProbe.KNOWN_PORTS,requirements));
        requirements = new PortCheck[]{     new PortCheck("CardPaymentService","Devices","CPPePService",true),
                                            new PortCheck("CPPePService","PEP_TypeConnection","RS232",true)};
        ports.add(new PortProbe(R.string.spu_cardPaymentService,"CPPePService","PEP_RS232ConnectString",PortProbe.KNOWN_PORTS,requirements));
        requirements = new PortCheck[]{     new PortCheck("CardPaymentService","Devices","CPPeP2Service",true),
                                            new PortCheck("CPPeP2Service","SPeP_TypeConnection","RS232",true)};
        ports.add(new PortProbe(R.string.spu_cardPaymentService,"CPPeP2Service","SPeP_RS232ConnectString",PortProbe.KNOWN_PORTS,requirements));

        // The last probe offers the values 1, 2 and 3 rather than port names, and has no
        // requirements.
        ports.add(new PortProbe(R.string.spu_pc2,"PortSettings","PC2map",new String[]{"1","2","3"}, null));

        return ports;

    }

    @Override
    protected K17Service getPrinterInfo(Activity activity) {

        K17Service printerInfo;
        // On the preferences screen its remoteService field is reused, so no binder is created
        // here and release() has nothing to unbind.
        if (activity instanceof ActivityPreferences) {
            printerInfo = ((ActivityPreferences) activity).remoteService;
        } else {

            // Utworzenie obiektu definiującego serwis.
            portHelper = new PrinterServiceBinder(activity);
            printerInfo = portHelper.getService();
        }

        return printerInfo;
    }

    public void release() {
        // Unbinds at most once: the field is cleared afterwards, so repeated calls do nothing.
        if (portHelper != null) {
            portHelper.unbindService();
            portHelper = null;
        }
    }
}
