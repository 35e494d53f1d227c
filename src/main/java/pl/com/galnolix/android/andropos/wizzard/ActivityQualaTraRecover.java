/*
 * Lists the backups stored on a remote server and lets the user pick one to restore. Each onResume
 * recreates the temp directory, shows a spinner and starts RecoverTask on a new thread. The task
 * connects through BackupManager and enters the login directory (if any) and then appDirName. For
 * each non-hidden subdirectory it downloads appinfo.xml into the temp directory and turns its
 * ReportTime into a RecoveryItem. The items found replace recoveryItems on the UI thread and are
 * shown through RecoveryAdapter. Tapping a row starts ConfirmRestore on a new thread, and onPause
 * empties the temp directory.
 */
package pl.com.galnolix.android.andropos.wizzard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.backup.BackupManager;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import ui.progress.ProgressDialogReporter;

/**
 * Ekran Nowości w mPOS-ie - przywracanie danych z archiwum Nowiciouds.
 *
 */
public class ActivityQualaTraRecover extends ActivityBase2 implements AdapterView.OnItemClickListener {

    /**
     * Computed once when the class loads; it is the same path that clearTempDir rebuilds and that
     * onResume creates before each listing.
     */
    private static String tempDir = AppContext.getContext().getFilesDir().toString()+"/temp";
    /**
     * Set to "mPOS" in onCreate before any RecoverTask starts; it is the server directory entered
     * after the optional login directory.
     */
    private static String appDirName;

    private ArrayList<RecoveryItem> recoveryItems;
    private File appInfoFile;

    private String loginName = null;
    /**
     * Set to true only when the listing fails, so the finally block in RecoverTask skips
     * publishing results; it is reset to false before each backup entry is read.
     */
    private boolean cancelled = false;
    private ListView  recoveryListView = null;
    private RecoveryAdapter recoveryAdapter = null;

    /**
     * The raw "Login" extra, possibly null or empty; RestoreAction passes it on, while loginName
     * is set only when the extra is non-empty.
     */
    String login = null;

    private BackupManager backupManager = new BackupManager();

    /**
     * Deletes only the direct children of temp; File.delete does not remove a non-empty
     * subdirectory.
     */
    private void clearTempDir(){
        File temp = new File(AppContext.getContext().getFilesDir().toString()+"/temp");
        if (temp.isDirectory()) {
            String[] children = temp.list();
            for (int i = 0; i < children.length; i++) {
                new File(temp, children[i]).delete();
            }
        }
    }

    /**
     * Re-joins lines with "\n" after each one, so line endings are normalised and a trailing
     * newline is always present: "a\r\nb" becomes "a\nb\n". The progress and entrySize parameters
     * are not read here. The reader uses the platform default charset.
     */
    public static String readStream(InputStream is, ProgressDialogReporter progress, int entrySize) throws IOException, InterruptedException {

        String line;
        StringBuilder result = new StringBuilder();

        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            // Read the stream line by line
            while ((line = reader.readLine()) != null) {
                result.append(line);
                result.append("\n");
                // Sleeping one millisecond per line makes the read interruptible, which is where
                // the declared InterruptedException comes from.
                Thread.sleep(1);
            }
        } finally {
            // Close stream
            reader.close();
        }

        return result.toString();
    }

    /**
     * Used on the downloaded appinfo.xml; closing fis again after the reader has closed it has no
     * further effect.
     */
    public static String readFileText(File file, ProgressDialogReporter progress, int entrySize) throws IOException, InterruptedException {
        FileInputStream fis = new FileInputStream(file);
        try {
            return readStream(fis, progress, entrySize);
        } finally {
            fis.close();
        }
    }

    /* parsuje xml do dokumentu, zwraca null gdy sie nie uda */
    public Document parseXml(String xml){
        // If the factory rejects either feature, parsing still goes ahead with its default
        // settings.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // bez zewnetrznych encji
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser nie obsluguje tych opcji
        }
        DocumentBuilder db;
        Document doc=null;

        try {
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (Exception e) {
            doc=null;
        }

        return doc;
    }

    /* czyta plik appinfo.xml i wyciąga z niego date */
    public String readReportTime(String xml){

        // Returns "" when the XML cannot be parsed, when the first document child is not named
        // "appinfo", or when it has no ReportTime child.
        String reptime="";
        Document doc = parseXml(xml);
        if (doc == null) {
            return reptime;
        }
        NodeList nodeList = doc.getChildNodes();

        if(nodeList.getLength()>0){
            // Only the first child of the document is checked, so a comment or processing
            // instruction placed before the root element also gives "".
            Node node = nodeList.item(0);
            if(node.getNodeName().equals("appinfo")){
                if (node.getChildNodes().getLength()>0){
                    for(int i=0; i<node.getChildNodes().getLength();i++){
                        // Whitespace text nodes are named "#text" and are skipped by this
                        // comparison. For example, <appinfo> <ReportTime>X</ReportTime></appinfo>
                        // yields "X" from the first matching child.
                        if(node.getChildNodes().item(i).getNodeName().equals("ReportTime")){
                            reptime = node.getChildNodes().item(i).getTextContent();
                            break;
                        }
                    }
                }
            }
        }

        return reptime;
    }

    /**
     * Runs on a worker thread started by onResume and owns the progress reporter until it releases
     * it.
     */
    private class RecoverTask implements Runnable{

        private ProgressDialogReporter progress;

        public RecoverTask(ProgressDialogReporter progress) {
            this.progress = progress;
        }

        @Override
        public void run() {

            // Najpierw sprawdzamy dostepnosc Internetu
            if ( AndroidUtils.hasNetwork() == false ) {
                // Komunikat i wychodzimy
                progress.release();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.getAlertService().showCancellable(ActivityQualaTraRecover.this, getString(R.string.alertUi_info), getString(R.string.lt_qualaTra_noInternetConnection), new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the no-network alert moves the wizard on to the
                                // finish screen instead of staying on an empty list.
                                startActivity(new Intent(ActivityQualaTraRecover.this, ActivityQualaTraFinish.class));
                            }
                        });
                    }
                });

            } else {

                final ArrayList<RecoveryItem> found = new ArrayList<>();
                try {
                    backupManager.connect(progress, ActivityQualaTraRecover.this);

                    // The login directory is entered only when a non-empty Login extra was given;
                    // otherwise appDirName is looked up from the starting directory.
                    if (( loginName!=null) && (backupManager.client.changeWorkingDirectory(loginName)==false)){
                        throw new Exception(getString(R.string.app_backup_noBackupData));
                    }

                    if (backupManager.client.changeWorkingDirectory(appDirName)==false){
                        throw new Exception(getString(R.string.app_backup_noBackupData));
                    }

                    String[] entries = backupManager.toFileNames(backupManager.client.listFiles());
                    for (String entry : entries){
                        // Names starting with "." are skipped, so "." and ".." are never treated
                        // as backups.
                        if (entry.startsWith(".") == false){
                            cancelled = false;
                            try {
                                backupManager.client.changeWorkingDirectory(entry);
                            } catch (Throwable e) {
                                // Leaves run altogether; the finally block still publishes the
                                // items collected so far, because cancelled was just set to false.
                                return;
                            }

                            String[] inEntries = backupManager.toFileNames(backupManager.client.listFiles());
                            for (String inentry : inEntries) {

                                if (inentry.equals("appinfo.xml")) {
                                    File tempDirFile = new File(tempDir.toString());
                                    // Each backup gets a fresh temp file inside tempDir, and
                                    // appInfoFile always points to the latest one. createTempFile
                                    // fails if onResume has not created the directory.
                                    appInfoFile = File.createTempFile("appinfo", ".xml", tempDirFile);
                                    FileOutputStream destination = new FileOutputStream(appInfoFile);
                                    backupManager.client.retrieveFile("appinfo.xml", destination);
                                    destination.close();
                                    // The backup directory name becomes posNo. An entry without
                                    // appinfo.xml adds no item, and an unreadable ReportTime gives
                                    // an empty date.
                                    found.add(new RecoveryItem(entry, readReportTime(readFileText(appInfoFile, progress, (int) appInfoFile.length()))));
                                }
                            }

                            // Going back up keeps the next entry name relative to appDirName.
                            backupManager.client.changeToParentDirectory();
                        }
                    }

                } catch (Exception e) {
                    progress.release();
                    // Blocks the finally block from replacing the list. Dismissing the error alert
                    // opens the finish screen.
                    cancelled = true;
                    AppContext.getAlertService().showErrorCancellable(ActivityQualaTraRecover.this, getString(R.string.alertUi_error), e.getMessage(), new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            startActivity(new Intent(ActivityQualaTraRecover.this, ActivityQualaTraFinish.class));
                        }
                    });
                } finally {
                    if (cancelled == false){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The contents are replaced rather than appended, so resuming
                                    // twice does not duplicate rows; with nothing found, the empty
                                    // view set in onCreate is shown.
                                    recoveryItems.clear();
                                    recoveryItems.addAll(found);
                                    // A new adapter over the same recoveryItems list is attached
                                    // to the ListView.
                                    recoveryListView.setAdapter(new RecoveryAdapter(AppContext.getContext(), recoveryItems));
                                    recoveryAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    AppContext.getAlertService().showExceptionRes(ActivityQualaTraRecover.this, R.string.alertUi_error, e);
                                }
                            }
                        });
                    }
                    progress.release();
                }
            }
        }
    }

    private class RecoveryAdapter extends ArrayAdapter<RecoveryItem> {
        public RecoveryAdapter(Context context, ArrayList<RecoveryItem> recoveryData) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0,  recoveryData);
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Every row is clickable, so any item can start the restore confirmation.
            return true;
        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RowHolder holder;

            // Check for a reusable view, if not available, inflate a new one from template
            if (view == null) {
                // A new row is inflated only when there is no recycled view; its two TextViews are
                // cached in a RowHolder tag so recycled rows skip findViewById.
                view = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_recovery_data, parent, false);

                // Lookup sub-views
                holder = new RowHolder();
                holder.posNoView = (TextView) view.findViewById(R.id.tv_nc_rearchive_posNo);
                holder.dateTimeView = (TextView) view.findViewById(R.id.tv_nc_rearchive_posDateTime);
                view.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }

            // Get the data item for this position
            RecoveryItem item = getItem(position);

            // Populate data into template
            holder.posNoView.setText(item.getPosNo());
            holder.dateTimeView.setText(item.getDateTime());

            // Return the completed view to render on screen
            return view;
        }
    }

    private class RowHolder {
        private TextView posNoView;
        private TextView dateTimeView;
    }

    /**
     * One backup found on the server: posNo is the backup directory name and dateTime is the
     * ReportTime text, possibly empty.
     */
    class RecoveryItem {
        String posNo;
        String dateTime;

        public RecoveryItem(String posNo, String dateTime) {
            this.posNo = posNo;
            this.dateTime = dateTime;
        }

        public String getDateTime() {
            return dateTime;
        }
        public String getPosNo() {
            return posNo;
        }
    }

    public void onBtnCancel(View view){
        // Cancelling returns to the wizard's welcome screen.
        startActivity(new Intent(ActivityQualaTraRecover.this, ActivityQualaTraWelcomeScreen.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lt_qualatra_rearchive);
        setTheme(TAppAndroPos.getInstance().getThemeResId(true)); // ustawienie motywu kolorystycznego

        appDirName = "mPOS";
        recoveryItems = new ArrayList<>();
        recoveryAdapter = new RecoveryAdapter(AppContext.getContext(), recoveryItems);
        recoveryListView = (ListView) findViewById(R.id.recoveryDataLV);
        recoveryListView.setEmptyView(findViewById(android.R.id.empty));
        recoveryListView.setOnItemClickListener(this);

        // Pobranie parametrow startowych
        login = getIntent().getStringExtra("Login");
        // An empty extra is treated like a missing one, so the listing starts from the starting
        // directory.
        if ( login != null && ! login.isEmpty() ) {
            loginName = login;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        RecoveryItem item = (RecoveryItem) recoveryListView.getItemAtPosition(position);
        // ConfirmRestore runs off the UI thread and posts the restore back to it only after a YES.
        new Thread(new ConfirmRestore(this, item)).start();
    }

    @Override
    protected void onPause() {
        // Removes the downloaded appinfo files each time the screen leaves the foreground;
        // onResume downloads them again.
        clearTempDir();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The directory must exist before RecoverTask calls File.createTempFile in it.
        new File(tempDir.toString()).mkdirs();
        super.onResume();

        DelayedProgressDialog progress = new DelayedProgressDialog(ActivityQualaTraRecover.this);
        progress.setIndeterminate(true);
        // The spinner cannot be dismissed by the user; only RecoverTask releases it through the
        // reporter.
        progress.setCancelable(false);
        progress.setProgressStyle(DelayedProgressDialog.STYLE_SPINNER);
        progress.showDelayed(ActivityQualaTraRecover.this);

        ProgressDialogReporter uiprogress = new ProgressDialogReporter(progress, this);
        uiprogress.setStageDescription(getString(R.string.app_progress_defaultMessage));

        // The list is rebuilt on every resume; the items found replace recoveryItems on the UI
        // thread.
        RecoverTask task = new RecoverTask(uiprogress);
        Thread thread = new Thread(task);
        thread.start();
    }
}
