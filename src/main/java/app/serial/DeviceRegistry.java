/*
 * Keeps an in-memory tree of an XML registration file in which device entries sit under
 * application elements, and decides whether a device may register for the application named at
 * construction. The constructor parses the file into a JsonObject tree, or starts an empty root
 * when no file is given. checkAvailability finds this application's node, creating it when absent,
 * and classifies the device against a seat limit. updateDevice and updateLastUpdate edit device
 * entries under that node, and save writes the whole tree back. updateDevice only writes under an
 * existing application node, so for a first registration checkAvailability must run before it.
 */
package app.serial;

import android.util.Log;

import app.xml.XmlTreeHandler;
import json.JsonObject;
import io.printer.connection.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Represents the device registration file of applications.
 *
 */

public class DeviceRegistry {

    private final AppLogger logger;
    /**
     * Root of the parsed tree, shared by every method; its children are application elements,
     * whose children are device elements.
     */
    private JsonObject json = null;
    private static final String TAGD = "TAppSerializationXMLFile";
    /**
     * Set only by checkAvailability; getDeviceCount returns the value from its most recent call.
     */
    private int deviceCount = 0;
    /**
     * Name attribute that selects this application's node among the root's children.
     */
    private String appName;

    public enum RegistrationStatus {
        NEW_DEVICE,
        NEW_APP,
        UPDATE_DEVICE,
        NOT_ALLOWED;

    }
    /**
     * Loads the file from a given reference.
     */
    DeviceRegistry(File regFile, String appName, AppLogger logger) {
        InputStream fis = null;
        XMLReader pp = null;
        // Stays null if opening or parsing fails below, because the catch only logs the exception.
        json = null;
        deviceCount = 0;
        this.appName = appName;
        this.logger = logger;
        if (regFile == null) {
            json = new JsonObject("android", "");

        }
        else {

            // XMLReaderFactory reads this process-wide system property to choose the SAX2 driver
            // class, so it has to be set before createXMLReader.
            System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
            // Utworzenie parsera
            XmlTreeHandler files = new XmlTreeHandler();


            try {
                pp = XMLReaderFactory.createXMLReader();

                pp.setContentHandler(files);
                pp.setErrorHandler(files);

                fis = new FileInputStream(regFile); // otwieranie pliku do parsowania

                // jeżeli istnieje pli konfiguracyjny to czytamy zawartość do document

                pp.parse(new InputSource(fis));

                json = (JsonObject) files.getRoot(); // pobieranie zawartości pliku



            }

            catch (Exception e) {
                Log.d(TAGD, e.toString());



            }
            finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                }
            }


        }

    }

    /**
     * Appends a new device element under each root child whose name attribute equals appName. An
     * existing entry with the same deviceId is left in place, so calling twice for one device adds
     * a second entry. Nothing is added when no such child exists.
     */
    public void updateDevice(String deviceId, String deviceInfo, String deviceNumber, String created, String lastUpdate) {
        JsonObject jsonObject;

        JsonObject[] jsonObjectArray = (JsonObject[]) json.getChildren();
        for (int i = 0; i < jsonObjectArray.length; i++) {
            String appName =((JsonObject) jsonObjectArray[i]).getAttributes().getValue("name");
            if (appName.equals(this.appName)){
                jsonObject = new JsonObject("device","");
                jsonObject.setAttribute("deviceId", deviceId);
                jsonObject.setAttribute("deviceInfo", deviceInfo);
                jsonObject.setAttribute("deviceNumber", deviceNumber);
                jsonObject.setAttribute("created", created);
                jsonObject.setAttribute("lastUpdate", lastUpdate);
                ((JsonObject) jsonObjectArray[i]).addChild(jsonObject);
                json.setChildren(jsonObjectArray);
            }
        }

    }

    /**
     * Classifies deviceId against this application's entries and records a count. Example with two
     * children under the application node: a known id returns UPDATE_DEVICE with count 2; an
     * unknown id with maxDevice 3 returns NEW_DEVICE with count 3; with maxDevice 2 it returns
     * NOT_ALLOWED and leaves the count unchanged.
     */
    public RegistrationStatus checkAvailability(String deviceId, int maxDevice) {
        JsonObject appObject = null;
        JsonObject jsonObject;

        JsonObject[] jsonObjectArray = (JsonObject[]) json.getChildren();


        // The loop does not stop at a match, so when several application elements share this name
        // the last one is used.
        for (JsonObject j: jsonObjectArray) {
            if (j.getName().equals("application")) {

                String appName = j.getAttributes().getValue("name");
                if (appName.equals(this.appName)){
                    appObject = j;

                }
            }
        }
        // A missing application node is created here, and NEW_APP is returned without touching
        // deviceCount; the device itself is not added.
        if (appObject == null ){
            // nie znaleziono definicji tej aplikacji w pliku rejestru
            jsonObject = new JsonObject("application","");
            jsonObject.setAttribute("name", this.appName);
            json.addChild(jsonObject);

            return RegistrationStatus.NEW_APP;
        }
        //znaleziono aplikacje
        jsonObjectArray = (JsonObject[]) appObject.getChildren();
        for (JsonObject j: jsonObjectArray) {
            if (j.getName().equals("device")) {
                String devId = j.getAttributes().getValue("deviceId");
                if (devId.equals(deviceId)){
                    // The count is the number of all children of the application node, including
                    // any that are not device elements.
                    deviceCount = jsonObjectArray.length;
                    Log.d("checkAvailability", "device: " + j.getAttributes().getValue("deviceInfo"));
                    return RegistrationStatus.UPDATE_DEVICE;
                }
            }
        }
        // nie ma nas w bazie
        // bez limitu stanowisk
        if (maxDevice == -1){
            deviceCount = jsonObjectArray.length + 1;
            Log.d("checkAvailability", "new device");
            return RegistrationStatus.NEW_DEVICE;
        }
        else {
            if (jsonObjectArray.length < maxDevice){
                deviceCount = jsonObjectArray.length + 1;
                Log.d("checkAvailability", "new device");
                return RegistrationStatus.NEW_DEVICE;
            }
            else {
                // limit stanowisk
                return RegistrationStatus.NOT_ALLOWED;
            }
        }
    }
    /**
     * Overwrites the file rather than appending and encodes the tree as UTF-8. Any failure is
     * logged and rethrown as a plain Exception that carries the original text.
     */
    public void save(File readerFile) throws Exception {
        XmlTreeHandler save = new XmlTreeHandler();
        OutputStream     file = null;
        try {
            file = new FileOutputStream(readerFile, false/*append*/);


            save.write(json, file, "UTF-8");
            file.close();
        }
        catch (Exception e) {
            logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            throw new Exception("Błąd zapisu pliku xml " + e.toString());
        }

    }
    public int getDeviceCount() {
        return deviceCount;
    }
    /**
     * Replaces each device entry with the matching id by a fresh element that copies deviceInfo,
     * deviceNumber and created and sets lastUpdate to date. Other attributes of the old element
     * are not carried over, and the entry keeps its position in the array.
     */
    public void updateLastUpdate(String device, String date) {
        JsonObject jsonObject;

        JsonObject jsonObjectArray[] = (JsonObject[]) json.getChildren();
        for (int i = 0; i < jsonObjectArray.length; i++) {
            String appName =((JsonObject) jsonObjectArray[i]).getAttributes().getValue("name");
            if (appName.equals(this.appName)){
                JsonObject deviceArray[] = (JsonObject[]) jsonObjectArray[i].getChildren();
                for (int n = 0; n < deviceArray.length; n++) {
                    String deviceId =((JsonObject) deviceArray[n]).getAttributes().getValue("deviceId");
                    if (deviceId.equals(device)){
                        JsonObject updatedDevice = new JsonObject("device","");
                        updatedDevice.setAttribute("deviceId", device);
                        updatedDevice.setAttribute("deviceInfo", deviceArray[n].getAttributes().getValue("deviceInfo"));
                        updatedDevice.setAttribute("deviceNumber", deviceArray[n].getAttributes().getValue("deviceNumber"));
                        updatedDevice.setAttribute("created", deviceArray[n].getAttributes().getValue("created"));
                        updatedDevice.setAttribute("lastUpdate", date);
                        deviceArray[n]  = updatedDevice;
                        jsonObjectArray[i].setChildren(deviceArray);
                        json.setChildren(jsonObjectArray);
                    }
                }
            }
        }

    }


}
