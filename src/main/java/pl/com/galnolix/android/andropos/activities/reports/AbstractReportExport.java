/*
 * Lets the operator pick a storage volume and then runs a subclass-defined export to it on a
 * background thread. showSdCardSelection lists the mounted volumes in a selection dialog.
 * SdCardClickListener turns the chosen row into a File, and startExport shows a delayed spinner
 * and starts a worker thread. runExport calls exportData and then releases the progress reporter.
 * Subclasses call createExportWriter from exportData to open a timestamped text file whose first
 * line is a JSON header.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.AdapterView;

import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;

import app.dialogs3.KbdDialogFragment;

import app.progress.ProgressListener;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

import app.util.AndroidUtils;
import app.util.StorageHelper;

import datetime.CalendarDate;
import datetime.DateUtils;

import app.db.PosDatabase;

import fiscal.text.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;

import ui.progress.ProgressDialogReporter;

import org.json.JSONObject;

abstract class AbstractReportExport extends AbstractDateRangeReportActivity implements DialogInterface.OnCancelListener {

	/**
	 * Called on the worker thread, not the UI thread, with the volume the operator picked.
	 * Anything it throws is swallowed by runExport, so subclasses must report their own failures
	 * through the listener.
	 */
	protected abstract void exportData( ProgressListener progressListener, File sdcard );

	// Klasa obs³uguj¹ca klikniêcie ikony karty SD w oknie wyboru karty SD
	private class SdCardClickListener implements SelectionDialogFragment.SelectionListener {

		/**
		 * Kept in the same order as the icon array built in showSdCardSelection, so a list
		 * position indexes straight into this list.
		 */
		private final List<StorageHelper.StorageEntry> entries;

		private SdCardClickListener( List<StorageHelper.StorageEntry> entries ) {
			this.entries = entries;
		}

		@Override
		public boolean onItemChosen( String listId, AdapterView<?> parent, View view, int position, long id ) {
			// The raw volume path is used here, not the shortened path shown in the dialog, so the
			// export lands wherever the storage helper reported.
			File sdcard = new File( entries.get( position ).name );
			startExport( sdcard );
			return true;
		}

		@Override
		public void onCancelled( String listId ) {
			// nop
		}
	}

	/**
	 * Runs on the UI thread after a selection; it only sets up the dialog and the worker, and
	 * returns at once.
	 */
	private void startExport( File sdcard ) {

		DelayedProgressDialog progressDialog = new DelayedProgressDialog( this );
		progressDialog.setTitle( R.string.app_progress_defaultMessage );
		progressDialog.setIndeterminate( true );
		progressDialog.setCancelable( false );
		progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		// The dialog is not cancelable, so the operator cannot dismiss it while the worker is
		// still writing.
		progressDialog.showDelayed( this );

		// Tworzymy w¹tek, który bêdzie realizowa³ eksport danych w tle i przekazuj¹cego
		// informacje o postêpie do okna 
		final ProgressDialogReporter reporter = new ProgressDialogReporter( progressDialog, this );
		final AbstractReportExport exporter = this;

		// The lambda captures the reporter and the chosen volume; the thread is not kept, so
		// nothing joins or interrupts it.
		Thread th = new Thread( () -> exporter.runExport( reporter, sdcard ), "ExportDRSToFile" );
		th.start();
	}


	private void runExport( ProgressDialogReporter progressListener, File sdcard ) {

		try {
			exportData( progressListener, sdcard );
		} catch( Throwable ex ) {
			// nop
		}

		// Reached whether exportData returned or threw, because the catch above absorbs every
		// Throwable, so the progress dialog is always released.
		progressListener.release();
	}
	
	// Przeszukuje system w poszukiwaniu kart SD i wyœwietla je w oknie wyboru.
	// Umo¿liwia te¿ wybór katalogu wewnêtrznego.
	protected void showSdCardSelection() {

		// An empty result shows an info alert and no dialog is opened.
		List<StorageHelper.StorageEntry> fsVolumen = StorageHelper.getStorageVolumes();
		if( fsVolumen.isEmpty() ) {
			AppContext.getAlertService().showInfo( this, R.string.acty_menu_dbListsNoSDCardsMounted );
			return;
		}

		ArrayList<IconItem> sdCards = new ArrayList<IconItem>();
		TypedArray attrs = null;
		for( StorageHelper.StorageEntry es: fsVolumen ) {
			String name = es.name;
			// Trims the app-specific suffix for display, e.g.
			// "/storage/ABCD-1234/Android/data/x/files" becomes "/storage/ABCD-1234".
			int pos = name.indexOf( "/Android/data" );
			if( pos >= 0 )
				name = name.substring( 0, pos );

			long sizeInBytes = es.sizeBytes;
			int attrIcon = 0;
			String description = String.format( "%s\n%s %s", name, StringUtils.formatFileSize( sizeInBytes ), getString( R.string.acty_menu_dbListsFree ) );
			// Index 0 holds the removable-card icon and index 1 the built-in storage icon; the
			// fallbacks passed to getResourceId are used only if the theme lacks the attribute.
			attrs = getTheme().obtainStyledAttributes( R.style.AppTheme, new int[] { R.attr.icon_sdcard_removable_48_dlg, R.attr.icon_sdcard_48_dlg } );
			if( es.removable )
				attrIcon = attrs.getResourceId( 0, 0 );
			else
				attrIcon = attrs.getResourceId( 1, 1 );
			IconItem ii = new IconItem( attrIcon, description );
			sdCards.add( ii );
		}

		IconItem[] sdCardsArray = new IconItem[ sdCards.size() ]; 
		sdCards.toArray( sdCardsArray );
		
		int selectLayout = AndroidUtils.resolveThemeAttr( getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_med );

		// The handler receives the original entries rather than the display items, so the chosen
		// position resolves back to the full path.
		SdCardClickListener handler = new SdCardClickListener( fsVolumen );
		KbdDialogFragment sd = new SelectionDialogFragment( getString( R.string.activity_repcp_bExportSelectSDCard ), false, new IconItemAdapter( this, selectLayout, sdCardsArray ), handler, true, this );
		if( attrs != null )
			attrs.recycle();
		sd.show( getSupportFragmentManager(), "TAG_MENUITEM_SELECTION" );
	}

	/**
	 * Creates the target folder and file if needed, writes one header line and returns the open
	 * writer; the caller owns it and must close it. fromDate must not be null, but toDate may be
	 * null, which writes an empty "DoDnia".
	 */
	protected BufferedWriter createExportWriter( File sdcard, final PosDatabase database, CalendarDate fromDate, CalendarDate toDate, boolean allDocuments, boolean exportCoupons ) throws Exception {

		String filePart = exportCoupons ? "Kupony_" : "Worki";
		// With exportCoupons set, the name is "Kupony_" followed by the compact current timestamp
		// and ".txt"; otherwise it starts with "Worki".
		File exportFile = new File( sdcard, filePart + DateUtils.now().formatCompact() + ".txt" );

		// File.mkdir creates only the last path level, so this fails and throws if a parent folder
		// is missing too.
		if( !sdcard.exists() ) {
			// Tworzymy folder docelowy
			if( !sdcard.mkdir() )
				throw new Exception( "Nie uda\u0142o si\u0119 utworzy\u0107 folderu: " + sdcard.getAbsolutePath() );
		}
		if( !exportFile.exists() ) {
			// Tworzymy plik docelowy
			if( !exportFile.createNewFile() )
				throw new Exception( "Nie uda\u0142o si\u0119 utworzy\u0107 pliku do eksportu: " + exportFile.getAbsolutePath() );
		}

		// FileWriter without the append flag truncates the file, so the header always becomes the
		// first line.
		BufferedWriter writer = new BufferedWriter( new FileWriter( exportFile ) );

		// W pierwszym wierszu tworzymy nag³ówek pliku
		// sk³adaj¹cy siê z danych komputera, z którego wyeksportowano
		// bazê oraz zakresu wyeksportowanych danych
		String mcuid = database.readKeyValue( "ParametryDRS", "CompDRSMcuid" );
		// A missing key is written as an empty string, so the header always has the "Mcuid" field.
		if( mcuid == null )
			mcuid = "";

		JSONObject exportHeader = new JSONObject();
		exportHeader.put( "Mcuid", mcuid );		
		exportHeader.put( "OdDnia", fromDate.format2( "yyyyMMdd" ) );
		exportHeader.put( "DoDnia", toDate != null ? toDate.format2( "yyyyMMdd" ) : "" );
		exportHeader.put( "CzyWszystkie", allDocuments );
		writer.write( exportHeader.toString() );
		writer.newLine();		
		
		return writer;
	}



}
