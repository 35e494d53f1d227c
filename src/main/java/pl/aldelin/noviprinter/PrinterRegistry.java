/*
 * Persists a print-job buffer as JSON in one fixed file under the app's data directory and reads
 * it back. storeBuffer serializes with Gson, keeping only fields marked with the Expose
 * annotation, creates the directories and overwrites the file; getStoredBuffer reads that same
 * file and deserializes with the same Gson settings, so both sides see the same field set. A
 * missing file yields null.
 */
package pl.aldelin.noviprinter;

import com.google.gson.GsonBuilder;

import app.printer.escpos.PrintJobBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class PrinterRegistry {

    /**
     * Static and package-visible, so other code in this package can repoint every path built
     * below.
     */
    static File baseDir = new File("/data/data/pl.aldelin.noviprinter");



    public static String getFilesDir()
    {
        return baseDir + "/files/files";
    }

    public static String getReportsDir()
    {
        return baseDir + "/files/reports";
    }

    public static PrintJobBuffer getStoredBuffer() {
        String buffer = getFilesDir() + "/current.txt";
        File buf = new File(buffer);
        return  parseFile(buf);
    }
    public static PrintJobBuffer parseFile(File file) {
        if(file.exists()) {
            String fl = readFile(file.getAbsoluteFile().getAbsolutePath());
            // odczyt bufora zapisanego jako JSON
            return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(fl, PrintJobBuffer.class);
        }
        return null;
    }

    public static String readFile(String path){
        FileInputStream in = null;
        StringBuilder str = new StringBuilder(100*1024);
        try {

            File file = new File(path);
            // Files over 30,000,000 bytes return an empty string, which Gson turns into a null
            // buffer. Lines are joined without their breaks, which JSON allows since raw newlines
            // only occur between tokens. On a read error, whatever was read so far is returned.
            if(file.length() > 30*1000*1000) return "";
            in = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while((line = reader.readLine())!= null){
                str.append(line);
            }
            reader.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str.toString();
    }

    public static void storeBuffer(PrintJobBuffer pjb) throws IOException {
        // zapis bufora jako JSON
        String str = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(pjb);

        new File(baseDir.getAbsolutePath() + "/files").mkdirs();
        new File(getFilesDir()).mkdirs();
        new File(getReportsDir()).mkdirs();

        File file2 = new File(getFilesDir() + "/" + "current" + ".txt");
        // createNewFile does nothing if the file exists; opening the output stream then truncates
        // it, so the old content is fully replaced.
        file2.createNewFile();
        FileOutputStream out = new FileOutputStream(file2);
        out.write(str.getBytes("UTF-8"));
        out.close();
    }
}
