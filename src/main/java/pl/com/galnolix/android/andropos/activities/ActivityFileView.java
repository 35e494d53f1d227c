/*
 * Shows a text file line by line. onCreate takes the path from the "file" intent extra, shows it
 * and calls loadFile. loadFile opens a horizontal progress dialog sized to the file length, then
 * reads the file on a worker thread through readFile and readStream, which report a running
 * character count to the dialog. The worker posts the text back to the UI thread. There it is
 * split into the shared lines list, sorted for preferences files and handed to a new
 * FileLineAdapter on the list view.
 */
package pl.com.galnolix.android.andropos.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.progress.ProgressListener;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import ui.progress.ProgressDialogReporter;

import pl.com.galnolix.android.andropos.R;

/**
 * Widok zawartości pliku
 */
public class ActivityFileView extends ActivityBase2 {

    private TextView fileNameView = null;
    private ListView listView = null;
    private FileLineAdapter adapter;
    /**
     * Filled only on the UI thread, by the runnable that loadFile posts, and then copied into the
     * adapter.
     */
    private List<String> lines;


    /**
     * Reads the whole stream as text and ends each line with "\n" whatever separator it had, so an
     * input without a final newline still gets one.
     */
    public static String readStream(InputStream stream, ProgressDialogReporter reporter, int fileSizeInBytes) throws IOException, InterruptedException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder stringBuilder = new StringBuilder();
        String currentLine;
        int lineTotalSum=0;
        try {
            while ((currentLine = reader.readLine()) != null) {
                stringBuilder.append(currentLine).append("\n");
                // Pauses 1 ms per line; if the reading thread is interrupted, this throws
                // InterruptedException.
                Thread.sleep(1);
                // Progress counts each line's characters plus two for a line break, so lines "abc"
                // and "de" report 5, then 9. The dialog compares this against the maximum it got
                // from the file length in bytes.
                lineTotalSum += currentLine.length()+2;
                reporter.setProgress(ProgressListener.ProgressUnit.COUNT, lineTotalSum);
            }
        } finally {
            // Closing the reader also closes the wrapped stream, whether reading succeeded or
            // threw.
            reader.close();
        }

        return stringBuilder.toString();
    }

    /**
     * Opens the file and delegates to readStream. The finally closes the stream also when reading
     * failed, and skips closing when the open itself threw.
     */
    public static String readFile(File file, final ProgressDialogReporter reporter, int fileSizeInBytes) throws IOException, InterruptedException {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return readStream(inputStream, reporter, fileSizeInBytes);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Wczytuje plik w tle i wyświetla jego wiersze na liście
     */
    private void loadFile(final File file) {
        try {
            // The file length in bytes becomes the dialog maximum, cast to int for the dialog's
            // integer scale.
            final int fileSizeInBytes = (int) file.length();
            DelayedProgressDialog dlg= new DelayedProgressDialog(this);
            dlg.setTitle(R.string.app_progress_defaultMessage);
            dlg.setIndeterminate(false);                    // ustawia pasek postępu pozwalający określić jego stany.
            dlg.setCancelable(false);
            dlg.setProgressStyle(DelayedProgressDialog.STYLE_HORIZONTAL);
            dlg.setMax(fileSizeInBytes); // maksimum to wielkość pliku
            dlg.showDelayed(this);

            // The reporter carries progress from the worker thread to the dialog; both the success
            // and failure paths of the worker call release on it.
            final ProgressDialogReporter reporter = new ProgressDialogReporter(dlg, this);

            Thread backGroundThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        reporter.setStageDescription(getString(R.string.acty_fileView_readingFile));
                        // Reading runs on this worker so the UI thread is not blocked; any
                        // failure, including InterruptedException, goes to the catch below.
                        final String text = readFile(file, reporter, fileSizeInBytes);
                        // The list and adapter are changed on the UI thread, as Android views
                        // require.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // On Android the separator is "\n", matching readStream, and
                                    // split drops trailing empty strings: "a\nb\n" gives two
                                    // lines, while an empty file gives one empty line.
                                    String[] textLines = text.split(System.getProperty("line.separator"));
                                    for (int i=0; i<textLines.length; i++) {
                                        lines.add(textLines[i]);
                                    }
                                    // Files whose name contains preferences.xml are sorted
                                    // case-insensitively, so their entries show alphabetically
                                    // rather than in file order.
                                    if (file.getName().contains("preferences.xml")) {
                                        Collections.sort(lines, String.CASE_INSENSITIVE_ORDER);
                                    }
                                    adapter = new FileLineAdapter();
                                    adapter.addAll(lines);
                                    listView.setAdapter(adapter);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Called right after the UI runnable is posted, so it can run before the
                        // list has been filled.
                        reporter.release();

                    } catch (Throwable e) {
                        // A failed read is reported with the file-read message and the exception,
                        // and release is still called on the reporter.
                        AppContext.getAlertService().showExceptionRes(ActivityFileView.this, R.string.acty_fileView_errorFileRead, e);
                        reporter.release();
                    }

                }
            });

            backGroundThread.start();

        } catch (Exception e) {
            // Reached only if building the dialog, the reporter or the thread throws; the message
            // ends with the file path.
            AppContext.getAlertService().showException(this,
                    getString(R.string.alertUi_error),
                    getString(R.string.app_err_FileReadError) + " " + file.getPath(),
                    e);
        }

    }


    // ------------------------ Obsługa kontrolek -----------------------------------

    /**
     * Obsługa przycisku [Anuluj]
     *
     * @param view kliknięty widok
     */
    public void onBtnCancel(final View view) {
        onBackPressed();
    }

    /**
     * Row adapter for lt_fileview_row; it is created empty and filled by addAll in loadFile.
     */
    private class FileLineAdapter extends ArrayAdapter<String> {
        private FileLineAdapter() {
            super(ActivityFileView.this, R.layout.lt_fileview_row);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            FileLineViewHolder fileLineViewHolder;
            // A row is inflated only when no recycled view is passed in. Its holder is kept as the
            // view tag, so recycled rows skip findViewById.
            if (view == null) {
                LayoutInflater layoutInflater =
                        (LayoutInflater) getSystemService
                                (Context.LAYOUT_INFLATER_SERVICE);

                view = layoutInflater.inflate(R.layout.lt_fileview_row, viewGroup, false);
                fileLineViewHolder = new FileLineViewHolder();
                fileLineViewHolder.lineText = view.findViewById(R.id.row_fv_line);
                view.setTag(fileLineViewHolder);
            } else {
                fileLineViewHolder = (FileLineViewHolder)view.getTag();
            }
            String s = getItem(i);
            // A null item leaves the text the recycled row already held.
            if(s!=null)
                fileLineViewHolder.lineText.setText(s);
            return view;
        }
    }

    private class FileLineViewHolder {
        TextView lineText;
    }


    /* --------------------------- Obsługa formularza ------------------------------*/

    /**
     * Inicjacja kontrolek formularza
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fileview);
        listView = findViewById(R.id.listView1);

        fileNameView = findViewById(R.id.acty_fv_tvFileName);

        Intent intent = getIntent();
        // The path comes from the "file" extra, which ActivityK17About.onBtnOpenAppInfoXml sets to
        // appinfo.xml in the files folder.
        String filePath = intent.getStringExtra("file");
        fileNameView.setText(filePath);
        loadFile(new File(filePath));
        // Created after loadFile starts the worker. The runnable that fills it is posted to the UI
        // thread, so it runs only after onCreate returns.
        lines = new ArrayList<>();
    }
}
