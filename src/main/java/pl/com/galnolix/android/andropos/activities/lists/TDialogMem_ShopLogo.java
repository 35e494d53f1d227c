/*
 * Lets the user choose two shop logo bitmaps, stored in the general image cache under the keys
 * "normal" and "bnw". a(Bundle) shows any cached logos. Tapping a preview records which kind is
 * being chosen in logoKind and opens a file selection dialog. LogoFileSelector decodes the chosen
 * file into the matching bitmap and preview. On confirm, applyWindowFlags puts the chosen bitmaps
 * into the cache. If anything was modified, it runs a SaveTask on a background thread and reloads
 * the app afterwards.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.SaveTask;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.application.SettingsStore;
import pl.com.galnolix.android.application.ThreadEndListener;
import pl.com.galnolix.android.commonui.seldial.FileSelectionListener;
import pl.com.galnolix.android.commonui.seldial.FileSelector;
import pl.com.galnolix.android.commonui.seldial.FileTypeFilter;
import pl.com.galnolix.android.commonui.seldial.TDialogSelection;
import pl.com.galnolix.android.progress.ProgressCallback;
import pl.com.galnolix.cache.image.ImageCache;

public class TDialogMem_ShopLogo extends TDialogMem_Base {

	// pola okna dialogowego
	private ImageView logoImage;
	private ImageView bnwLogoImage;
	/**
	 * Shared cache whose "normal" and "bnw" entries hold the two logos. Previews read from it, and
	 * confirmed choices are written back to it.
	 */
	private ImageCache<String, Bitmap> imageCache = TAppAndroPos.getInstance().getImageCache(TAppAndroPos.ImageCacheGroup.General);
	/**
	 * Newly decoded logos stay null until a file is picked. Only non-null ones are written to the
	 * cache, so an untouched kind keeps its cached image.
	 */
	private Bitmap normalBitmap = null;
	private Bitmap bnwBitmap = null;
	/**
	 * Set to "normal" or "bnw" by the preview click handlers before the selector opens.
	 * LogoFileSelector reads it to know which bitmap and preview to update.
	 */
	private String logoKind;

	public TDialogMem_ShopLogo(DialogInterface.OnCancelListener listener){

		super();

		super.cancelListener2 = listener;

	}

	@Override
	public Dialog a(Bundle savedInstanceState){

		Dialog dialog = super.a(savedInstanceState);

        logoImage = (ImageView) contentView.findViewById(R.id.imageView1);
        bnwLogoImage = (ImageView) contentView.findViewById(R.id.imageView2);
        LinearLayout ll2 = (LinearLayout) contentView.findViewById(R.id.dlg_shoplogo_ll2);
        // On devices with a compact display, the ll2 layout is hidden.
        if( AppServices.getApp().getDeviceInfo().hasCompactDisplay() ){
            ll2.setVisibility(View.GONE);
        }

		// A preview is set only when the cache reports an entry for its key. Otherwise the image
		// from the layout stays in place.
		if(imageCache.get("normal",true) != null){
			logoImage.setImageBitmap(imageCache.get("normal",false));
		}

		if(imageCache.get("bnw",true) != null){
			bnwLogoImage.setImageBitmap(imageCache.get("bnw",false));
		}

		logoImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				logoKind = "normal";
				
				showBlurredBackground();
				
			}
			
		});
		
		bnwLogoImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				logoKind = "bnw";
				
				showBlurredBackground();
				
			}
			
		});
		
        return dialog;
        
    }

	/**
	 * Despite its name, this opens a file selector filtered to images. It starts in the folder
	 * stored under "FileBrowser_LogoSel" in the UI settings, or in the external storage root when
	 * none is stored. The selector is linked back to its selection dialog before the dialog is
	 * shown, and the chosen file goes to a new LogoFileSelector.
	 */
	public void showBlurredBackground(){
    	// ekran wyboru pliku
    	SettingsStore settings= AppServices.getApp().getSettings( "UI" );
        File editFile= new File( settings.getString( "FileBrowser_LogoSel", Environment.getExternalStorageDirectory().getPath() ) );
        FileSelector fs= new FileSelector( 
        		u(),
                editFile, 
                new FileTypeFilter( FileTypeFilter.IMAGES) );
		TDialogSelection dlgSelection= new TDialogSelection( 
				editFile.getPath(), false,
                fs, new LogoFileSelector(), true );
		fs.setSelectionDialog(dlgSelection);
        dlgSelection.a( u().m(), "TAG_SHOPLOGO_SELECTICON" );

	}
	
	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_dialog_shoplogo;
	}
	
	@Override
	protected String registerKeyboardListener(){

		return a(R.string.shoplogo_title);

	}

    @Override
    protected void applyWindowFlags() {
        
	   //tutaj właściwy kod tego dialogu uruchamiany po zamknięciu okna dialogowego,   
	   //a poniżej kod uruchamiający task do zapisywania danych    	
    	
		if(normalBitmap != null){
			imageCache.put(normalBitmap,"normal",true);
		}
		
		if(bnwBitmap != null){
			imageCache.put(bnwBitmap,"bnw",true);
		}

		// Writes to the cache happen first, whatever the outcome. The spinner and SaveTask then
		// run only when modified is set. The end listener calls a() and reloads the app in its
		// current mode; without changes, a() is called directly.
		checkModified();
		if( modified ) {

			AppProgressDialog progressDialog = new AppProgressDialog(u() );
            progressDialog.setTitle(a(R.string.app_savingData_title));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(AppProgressDialog.STYLE_SPINNER);
            progressDialog.bindActivity(u());

            ProgressCallback callback = new ProgressCallback(progressDialog, u() );
            callback.setDescription(a(R.string.app_savingData_desc));

	        //SaveTask
	        final SaveTask saveTask = new SaveTask(u(), callback, new ThreadEndListener() {

                @Override
                public void notifyThreadEnded() {

                    //kod wykonywany po zakonczeniu zapisywania danych
                    a();

                    TAppAndroPos.getInstance().reload(TAppAndroPos.getInstance().getCurrentMode());
                }
            });

	        new Thread( saveTask ).start();

		}else{
			a();
		}

    }
	
	/**
	 * Obsługa reagowania na wybór pliku logo z ekranu wyboru
	 */
	public class LogoFileSelector extends FileSelectionListener {

		/**
		 * Plik logo został wybrany
		 */
		@Override
		protected void onFileSelected( File f ){

		    // getCanonicalPath may throw IOException. In that case an error is shown and
		    // normalBitmap keeps its earlier value, but the preview is still set from it. When
		    // decodeFile cannot read the image it returns null, so the preview is cleared, and
		    // applyWindowFlags later skips the cache write for that null bitmap.
		    if(logoKind.equals("normal")){

		    	try {
					
		    		normalBitmap = BitmapFactory.decodeFile(f.getCanonicalPath());
					
				} catch (IOException e) {
					String s = a(R.string.shoplogo_bitmap_error);
			    	AppServices.getDialogManager().showErrorMessage( u(), s, e.toString() );
				}

		    	logoImage.setImageBitmap(normalBitmap);
		    	
		        m_();
			}

		    // Same handling for the "bnw" logo. Only one of the two branches matches, because
		    // logoKind holds a single value.
		    if(logoKind.equals("bnw")){

		    	try {
					
		    		bnwBitmap = BitmapFactory.decodeFile(f.getCanonicalPath());
					
				} catch (IOException e) {
					String s = a(R.string.shoplogo_bitmap_error);
			    	AppServices.getDialogManager().showErrorMessage( u(), s, e.toString() );
				}

		    	bnwLogoImage.setImageBitmap(bnwBitmap);
		    	
		        m_();
			}

		}

	    /**
	     * Zapamiętuje bieżący katalog wyboru pliku logo
	     * @param f plik katalogu docelowego
	     * @return zawsze false
	     */
	    @Override
	    protected boolean onDirectorySelected( File f ){

	        SettingsStore settings= AppServices.getApp().getSettings( "UI" );
	        // The folder is remembered only when it can be listed and holds at least one entry.
	        // The method returns false on every path.
	        if( null != f.listFiles() && f.list().length > 0 ){
	            settings.putString( "FileBrowser_LogoSel", f.getPath() );
	            settings.save();
	        }
	        return false;

	    }

	}
	
}
