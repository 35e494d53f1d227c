/*
 * Installs the packaged asset chosen by assetName from the app's assets. updateRad reads the
 * version reported by the running Rad3Engine and the version listed in rad_install/pkginfo.xml. It
 * installs only when the installed version is known and strictly older, while installRad installs
 * without checking. Installing copies the asset to the cache directory as "vrad", removes an
 * existing "RAD2And" file in external storage, and recreates an empty trigger file there. Versions
 * are compared as the integers that parseRadVersion builds.
 */
package rad.update;

import android.content.res.AssetManager;
import android.os.Environment;

import json.JsonNode;
import xml.LicenseXmlHandler;
import app.progress.ProgressListener;
import app.rad3.Rad3Engine;
import app.trifft.service.ServiceException;
import app.ui.AppContext;
import app.xml.XmlHandlerFactory;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class RadInstaller {
    
    private final ProgressListener host;
    private final AppLogger logger;

    public RadInstaller(ProgressListener host, AppLogger logger) {
        this.host = host;
        // Log lines from this class carry the prefix "RDI".
        this.logger = Loggers.createPrefixed("RDI", logger);
    }
    
    /**
     * Parses pkginfo.xml with a SAX reader whose handler yields a JsonNode. It reads the key
     * "rad<type>Version", for example "rad3Version", and parses it with 0 as the fallback.
     */
    private int readPackagedVersion(int radType) throws IOException, SAXException {
        
        InputStream is = AppContext.getContext().getResources().getAssets().open("rad_install/pkginfo.xml");

        LicenseXmlHandler xmlParser = new XmlHandlerFactory().createHandler();

        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
        xmlReader.setContentHandler(xmlParser);
        xmlReader.setErrorHandler(xmlParser);
        xmlReader.parse(new InputSource(is));        
        
        JsonNode rsConf = xmlParser.getResult();
        
        is.close();
        
        return StringUtils.parseInt(
            rsConf.getString(String.format("rad%dVersion", radType)), 
            0);
        
    }
    
    /**
     * Requires the service to exist and run in mode RAD3; a ServiceException from the version call
     * is wrapped.
     */
    private int readInstalledVersion() throws Exception {
        
        if (TAppAndroPos.getInstance().getRad3Service() == null)
            throw new Exception("RAD3 nie jest włączony");

        Rad3Engine radService = TAppAndroPos.getInstance().getRad3Service();

        if (radService.getMode() != Rad3Engine.Mode.RAD3)
            throw new Exception("RAD3 nie pracuje w trybie API RAD3");
        
        try {
            
            return parseRadVersion(radService.readVersion().getVersion());
            
        } catch (ServiceException e) {
            
            throw new Exception("RAD3 nie odpowiada prawidłowo", e);
            
        }
        
    }
    
    // encodes x.y.z as x * 1000000 + y * 10000 + z
    private int parseRadVersion(String radVer) throws Exception {
        
        // Treats '+' like '-' so that either suffix is cut off: "3.1.7+b2" keeps "3.1.7".
        radVer = radVer.replace('+', '-');
        
        String[] versParse = StringUtils.split(radVer, "-");
        
        if (versParse.length < 1 || versParse[0].length() == 0)
            throw new Exception("Nieprawidłowy format numeru wersji RAD3: " + radVer);
        
        versParse = StringUtils.split(versParse[0], "[.]");
        
        if (versParse.length != 3)
            throw new Exception("Nieprawidłowy format numeru wersji RAD3 (x.y.z): " + radVer);
        
        // Each of the three parts must contain digits only.
        if (
            StringUtils.containsOtherChars(versParse[0], StringUtils.DIGITS) ||
            StringUtils.containsOtherChars(versParse[1], StringUtils.DIGITS) ||
            StringUtils.containsOtherChars(versParse[2], StringUtils.DIGITS) )
            throw new Exception("Nieprawidłowy format numeru wersji RAD3 (digit.digit.digit): " + radVer);
        
        // For example, "3.1.7" gives 3000000 + 10000 + 7 = 3010007.
        int someVer = 0;
        int ver = StringUtils.parseInt(versParse[0], 0);
        someVer += ver * 1000000;
        
        ver = StringUtils.parseInt(versParse[1], 0);
        someVer += ver * 10000;
        
        ver = StringUtils.parseInt(versParse[2], 0);
        someVer += ver;
        
        return someVer;
        
    }
    
    private String assetName(int radType) {
        // For type 3 this gives "RAD2And_3".
        return String.format("RAD2And_%d", radType);
    }
    
    /**
     * A failed read of the installed version is logged and becomes 0, which skips the install.
     * Errors reading the packaged version propagate to the caller.
     */
    public void updateRad() throws IOException, SAXException {

        AssetManager am = AppContext.getContext().getResources().getAssets();
        
        int instalRadVer;
        try {
            instalRadVer = readInstalledVersion();
        } catch (Exception e) {
            logger.log(Level.INFO, "Nie powiódł się odczyt zainstalowanej wersji RAD3: " + e.getMessage() + ".");
            instalRadVer = 0;
        }
        int packRadVer = readPackagedVersion(3);
        
        logger.log(Level.INFO, String.format(
            "Update RAD-a: wer. zainstalowana: %s, wer. do instalacji: %s", String.valueOf(instalRadVer), String.valueOf(packRadVer)));
        
        // Installs only when the installed version is known (non-zero) and the packaged one is
        // strictly newer.
        if (instalRadVer != 0 && packRadVer > instalRadVer) {
            
            logger.log(Level.INFO, "Update RAD-a: rozpoczęcie instalacji.");

            File cacheDir = AppContext.getContext().getCacheDir();        
            File externDir = Environment.getExternalStorageDirectory();

            File toutRad = new File(cacheDir, "vrad");
            // Only a regular file is deleted; a directory of the same name is left in place.
            if (toutRad.exists() && toutRad.isFile()) toutRad.delete();

            StringUtils.copyStream(
                am.open("rad_install/" + assetName(3)), 
                new FileOutputStream(new File(cacheDir, "vrad")));

            File placedRad = new File(externDir, "RAD2And");
            if (placedRad.exists() && placedRad.isFile()) placedRad.delete();

            File rstTrigger = new File(externDir, "restart_rad_33300118");
            // Any old trigger is removed so that a fresh empty file is created on every install.
            if (rstTrigger.exists() && rstTrigger.isFile()) rstTrigger.delete();

            FileOutputStream rstTriggerCreator = new FileOutputStream(new File(externDir, "restart_rad_33300118"));
            rstTriggerCreator.close();            

            logger.log(Level.INFO, "Update RAD-a: zakończenie instalacji.");        

        } else {

            logger.log(Level.INFO, "Update RAD-a: odstąpiono.");        

        }             
        
    }
    
    /**
     * radType selects only which version key is read and logged; the copied asset is always
     * assetName(3).
     */
    public void installRad(int radType) throws IOException, SAXException {

        AssetManager am = AppContext.getContext().getResources().getAssets();
        
        int packRadVer = readPackagedVersion(radType);

        logger.log(Level.INFO, String.format(
            "Instalacja RAD-a: wer. do instalacji: %s", String.valueOf(packRadVer)));
        
        logger.log(Level.INFO, "Instalacja RAD-a: rozpoczęcie instalacji");

        File cacheDir = AppContext.getContext().getCacheDir();        
        File externDir = Environment.getExternalStorageDirectory();

        File toutRad = new File(cacheDir, "vrad");
        if (toutRad.exists() && toutRad.isFile()) toutRad.delete();

        StringUtils.copyStream(
            am.open("rad_install/" + assetName(3)), 
            new FileOutputStream(new File(cacheDir, "vrad")));

        File placedRad = new File(externDir, "RAD2And");
        if (placedRad.exists() && placedRad.isFile()) placedRad.delete();

        File rstTrigger = new File(externDir, "restart_rad_33300118");
        if (rstTrigger.exists() && rstTrigger.isFile()) rstTrigger.delete();

        // Creating the stream creates the empty trigger file, and it is closed at once without
        // writing.
        FileOutputStream rstTriggerCreator = new FileOutputStream(new File(externDir, "restart_rad_33300118"));
        rstTriggerCreator.close();            
        
        logger.log(Level.INFO, "Instalacja RAD-a: sukces");        
        
    }
        
}
