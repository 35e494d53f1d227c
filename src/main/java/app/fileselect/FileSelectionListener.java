package app.fileselect;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.io.File;
import java.io.IOException;

/**
 * Listener do wybierania plików i katalogów z listy
 */
public abstract class FileSelectionListener implements SelectionDialogFragment.SelectionListener {

    @Override
    public void onCancelled(String title) {
    }

    /**
     * Klient reakcja na wybór pliku
     *
     * @param file plik
     */
    protected abstract void onFileSelected(File file);

    /**
     * Klient reakcja na wybór katalogu
     *
     * @param directory wybrany katalog
     *
     * @return <code>true</code> aby zamknąć dialog
     */
    protected abstract boolean onDirectorySelected(File directory);

    /**
     * Wykonuje czynności po wybraniu elementu z listy
     * 
     * @param title tytuł listy
     * @param adapterView widok listy
     * @param view wybrany widok
     * @param position indeks pozycji
     * @param id symboliczne ID pozycji
     *
     * @return <code>true</code> aby zamknąć dialog
     */
    @Override
    public final boolean onItemChosen(String title, AdapterView<?> adapterView, View view, int position, long id) {
        // The list holds File items, so a non-File adapter here throws ClassCastException.
        File file = (File) adapterView.getItemAtPosition(position);
        if (file.isDirectory()) {
            Adapter adapter = adapterView.getAdapter();
            if (adapter instanceof FileListAdapter) {
                FileListAdapter fileListAdapter = (FileListAdapter) adapter;
                // The adapter is reloaded before the callback, so the list already shows the new
                // directory when the client decides.
                fileListAdapter.loadDirectory(file);
                try {
                    // The canonical form resolves ".." so the client gets the real path; if
                    // resolving fails, the dialog stays open.
                    return onDirectorySelected(file.getCanonicalFile());
                } catch (IOException ex) {
                }
            }
            // Directories never close the dialog unless the client returns true; files always do.
            return false;
        } else {
            onFileSelected(file);
            return true;
        }
    }
}
