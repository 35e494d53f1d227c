/*
 * Holds the texts, checkbox flag and link for the license dialog, given directly or read from an
 * XML license file. loadFromFile parses the file with a SAX handler into a JsonNode tree. It then
 * takes the first GastroModule child whose version range covers the installed app's version code
 * and reads its values through the private constructor.
 */
package app.dialogs3;

import android.app.Application;
import android.content.pm.PackageInfo;

import json.JsonNode;
import xml.LicenseXmlHandler;

import app.xml.XmlHandlerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import app.ui.AppContext;
import fiscal.text.StringUtils;

public class LicenseInfo {

    public final String licenseTitle;
    public final String licenseText;
    public final boolean useCheckbox;
    public final String checkboxText;
    public final String clickUrl;
    public final String cancelText;
    public final String acceptText;

    private LicenseInfo(JsonNode rootNode) {
        licenseTitle = rootNode.getValue("LicenseTitle");
        // Boolean.valueOf gives true only for "true" in any letter case; null or any other text
        // gives false.
        useCheckbox = Boolean.valueOf(rootNode.getValue("UseCheckbox"));
        checkboxText = rootNode.getValue("CheckboxText");
        clickUrl = rootNode.getValue("TextClickURL");
        cancelText = rootNode.getValue("BtnCancel");
        acceptText = rootNode.getValue("BtnAccept");
        // The [LF] and [TAB] markers in the stored text become a newline and a tab.
        licenseText = rootNode.getValue("LicenseText").replace("[LF]", "\n").replace("[TAB]", "\t");
    }

    public LicenseInfo(String licenseTitle, String licenseText, boolean useCheckbox,
                       String checkboxText, String clickUrl, String cancelText, String acceptText) {
        this.licenseTitle = licenseTitle;
        this.licenseText = licenseText;
        this.useCheckbox = useCheckbox;
        this.checkboxText = checkboxText;
        this.clickUrl = clickUrl;
        this.cancelText = cancelText;
        this.acceptText = acceptText;
    }

    public static LicenseInfo loadFromFile(File licenseSrc) throws Exception {
        FileInputStream fis = null;
        try {
            LicenseXmlHandler handler = new XmlHandlerFactory().createHandler();
            XMLReader xr = XMLReaderFactory.createXMLReader();
            xr.setContentHandler(handler);
            xr.setErrorHandler(handler);
            // External entities are never resolved
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            fis = new FileInputStream(licenseSrc);
            InputSource inputSource = new InputSource(fis);
            // Tells the parser to read the file's bytes as UTF-8.
            inputSource.setEncoding("UTF-8");
            xr.parse(inputSource);

            JsonNode root = handler.getRoot();
            Application app = AppContext.getInstance();
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            for (JsonNode gastroNode : root.getChildren())
                if (gastroNode.getName().equals("GastroModule")) {
                    int minCode = StringUtils.parseInt(gastroNode.getValue("MinVersionCode"), 0);
                    int maxCode = StringUtils.parseInt(gastroNode.getValue("MaxVersionCode"), 0);
                    // Both bounds are inclusive: with version code 150, Min 100 and Max 200 the
                    // entry is used, while Max 149 skips it and the loop tries the next
                    // GastroModule.
                    if ((versionCode < minCode) || (versionCode > maxCode))
                        continue;

                    return new LicenseInfo(gastroNode);
                }
        } finally {
            // The stream is closed whether parsing succeeds, fails or returns early, and errors
            // from close are ignored.
            if (fis != null)
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
        }

        // Reached when no GastroModule entry matches, including when the file has none.
        throw new Exception("Brak warunków licencji dla tej wersji programu.");
    }
}
