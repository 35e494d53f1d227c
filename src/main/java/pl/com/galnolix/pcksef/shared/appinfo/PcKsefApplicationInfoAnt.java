/*
 * Writes, at build time, a small XML project file whose two property elements carry the production
 * date and version taken from AppInfo, so a build script can load them as properties.
 */
package pl.com.galnolix.pcksef.shared.appinfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Klasa używana w czasie budowania modułu, do zapisywania identyfikacyjnych
 * atrybutów produkcyjnych wersji aplikacji.
 *
 */
public class PcKsefApplicationInfoAnt {
    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Brak podanej ścieżki do pliku");
            return;
        }

        String newLine = System.getProperty("line.separator");

        File file = new File(args[0]);
        // Deleted first because RandomAccessFile in "rw" mode keeps existing bytes, so a shorter
        // new text would otherwise leave the old tail behind.
        file.delete();

        try {
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            out.writeBytes("<project>");
            out.writeBytes(newLine);
            // writeBytes keeps only the low byte of each character.
            out.writeBytes("<property name=\"ProductionDate\" value=\"" + AppInfo.getProductionDate().format("yyyyMMdd") + "\"/>");
            out.writeBytes(newLine);
            out.writeBytes("<property name=\"ApplicationVersion\" value=\"" + AppInfo.getVersion().format() + "\"/>");
            out.writeBytes(newLine);
            out.writeBytes("</project>");
            out.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
