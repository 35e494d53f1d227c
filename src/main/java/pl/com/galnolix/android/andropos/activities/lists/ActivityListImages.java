/*
 * Manages a screen that lists stored images by ImageCacheGroup, where each group is a
 * ResourceCache keyed by image name and obtained from TAppAndroPos. The group spinner puts the
 * chosen group's cache into imageCache. refresh goes through applySelection, which loads that
 * cache's name-to-size map into ImageListAdapter and the count label. Images come from a system
 * file picker: plain images are decoded directly and ZIP archives are unpacked entry by entry,
 * while moves between groups go through ImageGroupDialog. Copying, moving and preview loading run
 * on worker threads, which hand progress and view updates back to the main thread.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.dialogs3.KbdDialogFragment;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.DialogFactory;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import image.cache.ResourceCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.main.TAppAndroPos.ImageCacheGroup;

/**
 * Lista zapisanych plików graficznych
 */
public class ActivityListImages extends SelectionActivity {
	private ImageView previewImage;
	/**
	 * Cache of the group currently chosen in groupSpinner; adding, deleting, moving and previewing
	 * all work against it, so it must be set before the first applySelection.
	 */
	private ResourceCache<String,Bitmap> imageCache;
	private Spinner groupSpinner;
	private CheckBox selectAllBox;
	private TextView itemCountView;
	
	/**
	 * Created in setupImageList; applySelection dereferences it, so setupImageList must run before
	 * the first refresh in onCreate.
	 */
	private ImageListAdapter imageAdapter = null;
	
	
	/**
	 * Maps spinner positions to groups in the order of ImageCacheGroup.values(); the dialog reuses
	 * the same spinner adapter, so its positions resolve through this map too.
	 */
	private final HashMap<Integer,ImageCacheGroup> groupsByPosition = new HashMap<Integer, ImageCacheGroup>();

	/**
	 * Looks up the group at the spinner's current position and asks the application object for
	 * that group's cache.
	 */
	private ResourceCache<String,Bitmap> getSelectedGroupCache(){
		ImageCacheGroup group = groupsByPosition.get(groupSpinner.getSelectedItemPosition());
		return TAppAndroPos.getInstance().getImageCache(group);
	}
	
	private void setupGroupSpinner(){
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, spinnerRedLayout, new ArrayList<String>()); ;
		spinnerAdapter.setDropDownViewResource(spinnerDropdownLayout);
		groupSpinner.setAdapter(spinnerAdapter);
		
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				// Each new selection swaps the working cache and reloads the list from it.
				imageCache = getSelectedGroupCache();
				refresh();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent){}
		});

		try{
			int position = 0;
			int selectedGroup = 0;
			// Labels are added in enum order, so each label's adapter position equals the key
			// stored in groupsByPosition.
			for (ImageCacheGroup group : ImageCacheGroup.values()){
				String label;
				switch (group){
				case General:
					label = getString(R.string.activity_il_groupGeneral);
					spinnerAdapter.add(label);
				break;
				case Panels:
					label = getString(R.string.activity_il_groupPanels);	
					spinnerAdapter.add(label);
					// Panels becomes the initial selection; without a Panels constant, position 0
					// would stay selected.
					selectedGroup = position;
				break;
				default:
					// Groups with no localized label are shown by their enum constant name.
					label = group.name();
					spinnerAdapter.add(label);
				}
				groupsByPosition.put(position, group); // pamiętamy grupę obrazków dla pozycji spinnera
				++position;
			}
			
			groupSpinner.setSelection(selectedGroup);
			// Set here directly rather than left to onItemSelected, because onCreate calls
			// applySelection right after setup and needs a cache.
			imageCache = getSelectedGroupCache();
		}catch(Throwable e){
			// Failures are only logged; if the failure happens before the cache assignment,
			// imageCache stays unset.
			AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas ładowania listy grup obrazków", e);
		}
	}
	
	/**
	 * Inicjuje listę ze zdjęciami
	 */
	private void setupImageList(){
		final ListView lv = (ListView) findViewById(R.id.acty_il_lvItems);
		// The row layout is resolved from a theme attribute, so the row design follows the active
		// theme.
		int selectAllRowLayout = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_listimages_line); 
		imageAdapter = new ImageListAdapter(this, selectAllRowLayout);
		lv.setAdapter(imageAdapter);
		// The activity itself handles clicks (preview) and long clicks.
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		
		View emptyView = findViewById(android.R.id.empty);
        // The ListView shows this view in place of the list whenever the adapter is empty.
        lv.setEmptyView(emptyView);
	}

	/**
	 * Inicjuje checkbox do zaznaczenia wszystkich obrazków na liście
	 */
	private void setupSelectAll(){
		selectAllBox = (CheckBox)findViewById(R.id.acty_il_cbSelectAll);
		selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				// Toggling the box does not change the selection directly: selectAllImages
				// refreshes, and updateImages then gives every rebuilt row the box's current
				// state.
				selectAllImages();
			}
		});
	}
	
	private void moveSelectedToGroup(final ImageCacheGroup group){
		ImageCacheGroup curGroup = groupsByPosition.get(groupSpinner.getSelectedItemPosition());
		if (group == curGroup){
			return; // grupa docelowa pokrywa się z obecną - nie trzeba nic robić
		}

		// Snapshot of the checked rows, taken before the worker starts so later list rebuilds
		// don't change what gets moved.
		final ImageItem[] imagesToMove = imageAdapter.getSelectedImages();

		final DelayedProgressDialog progress = DialogFactory.create(this, getString(R.string.activity_il_movingFile));
		progress.setIndeterminate(false);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// One progress step per image, advanced by updateProgress.
		progress.setMax(imagesToMove.length);
		progress.setMessage("...");
		progress.showDelayed(this);

		Thread t = new Thread(){
			private void updateProgress(final ImageItem item){
				progress.setMessage(item.name);
				progress.incrementProgressBy(1);
			}
			
			private void finishMove(){
				selectAllBox.setChecked(false);
				showPreview(null);
				refresh();
			}

			@Override
			public void run(){
				// Handler on the main looper, so progress-dialog updates from this worker are
				// posted to the UI thread.
				Handler h = new Handler(Looper.getMainLooper());
				final ResourceCache<String, Bitmap> toGroupCache = TAppAndroPos.getInstance().getImageCache(group); // pobiera grupę docelową 
				for (ImageItem item : imagesToMove){
					// Copied into a final local so the posted lambda captures this iteration's
					// item.
					final ImageItem currentItem = item;
					h.post(() -> updateProgress(currentItem));
				
					// pobiera zdjęcie z grupy źródłowej
					Bitmap bitmap = imageCache.get(item.name, true);
					// The target cache is written only when the source returned a bitmap, but the
					// source entry is evicted either way, so an image that fails to load is
					// dropped rather than moved.
					if (bitmap != null){
						// zapisuje zdjęcie do odpowiedniej grupy
						toGroupCache.put(bitmap, item.name, true);
					}
					
					// usuwa zdjęcie z grupy źródłowej
					imageCache.evict(item.name);
				}
				progress.dismiss();
				
				// Final view work runs on the UI thread: unchecking select-all, clearing the
				// preview and reloading the list from the source cache, which no longer holds the
				// moved names.
				runOnUiThread(() -> finishMove());
			}
		};
		t.start();
	}

	/**
	 * @param zis - zainicjowany obiekt ZipInputStream, który jest ustawiony na aktualnym wpisie
	 * @param zipEntry - wpis, który ma być wypakowany
	 */
	private void extractZipEntry(ZipInputStream zis, ZipEntry zipEntry){
		if (zipEntry.isDirectory()){
			return; // interesują nas tylko pliki
		}
		// 4 KB copy buffer, reused for every read of this entry.
		byte[] data = new byte[4096];
		String name = zipEntry.getName();
		// Strips any folder path inside the archive, e.g. "photos/2/a.png" becomes "a.png", so
		// same-named files from different folders end up under one cache key.
		int lastSep = name.lastIndexOf('/');
		if (lastSep != -1){
			name = name.substring(lastSep + 1);
		}
		// obcinam ścieżkę folderu w archiwum, liczy się tylko nazwa obrazka
		
		if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")){ // pliki o innych rozszerzeniach pomijane
			// The extension test above is case-sensitive, so only lowercase .jpg, .jpeg and .png
			// names reach this block; the whole entry is read into memory before decoding.
			try {
				AppContext.getLogger().log(Level.INFO, "Wypakowywanie pliku: " + name);
				ByteArrayOutputStream ms = new ByteArrayOutputStream();
				int count;
				// Reads until the stream reports the end of the current entry, collecting the
				// bytes in memory.
				while ((count = zis.read(data)) > 0){
					ms.write(data, 0, count);
				}
				ms.flush();
				// Closing the entry positions the stream for the next getNextEntry call in
				// processZipFile.
				zis.closeEntry();
	
				byte[] imageData = ms.toByteArray();
				// Empty entries are skipped; a non-empty one is decoded and stored under its
				// stripped name.
				if (imageData.length > 0){
					Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
					imageCache.put(image, name, false);
				}
			}catch (Throwable e){
				// An error in one entry is logged with its name, and the loop in processZipFile
				// goes on to the next entry.
				AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas przetwarzania pliku w archiwum ZIP: " + name, e);
			}
		}
	}

	/**
	 * Zapisuje plik do pamięci
	 * @param imageUri - ścieżka do pliku
	 * @param imageName - nazwa pliku
	 */
	private void saveImage(Uri imageUri, String imageName){
		// try-with-resources closes the content stream after decoding; the file name passed by the
		// caller becomes the cache key.
		try(InputStream imageStream = getContentResolver().openInputStream(imageUri)){
			Bitmap image = BitmapFactory.decodeStream(imageStream);
			imageCache.put(image, imageName, true);
		}catch (IOException e){
			AppContext.getLogger().logWithCause(Level.SEVERE, "Nie udało się zapisać pliku: " + imageUri, e);
		}
	}
	
	/**
	 * Zapisuje w pamięci obrazki z archiwum ZIP
	 * @param imageUri - ścieżka do archiwum ZIP
	 */
	private void processZipFile(Uri imageUri){
		// Reads the archive sequentially and hands each entry to extractZipEntry while the stream
		// sits on it; an IOException ends processing of the rest of the archive.
		try(ZipInputStream zis = new ZipInputStream(new BufferedInputStream(getContentResolver().openInputStream(imageUri)))){
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null){
				extractZipEntry(zis, zipEntry);
			}
		} catch (IOException e){
			AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas przetwarzania pliku: " + imageUri, e);
		}
	}
	
	
	/**
	 * Wyświetla podgląd obrazka w ekranowej formatce. 
	 * @param imageName - nazwa obrazka.
	 */
	private void showPreview(String imageName){
		// Layouts without a preview view skip previews entirely.
		if (previewImage == null){
			return;
		}
			
		Thread t = new Thread(){
			private void clearPreview(){
				previewImage.setImageBitmap(null);
			}

			private void showPreviewImage(Bitmap bitmap){
				previewImage.setImageBitmap(bitmap);
			}

			@Override
			public void run(){
				try{
					// Locking on the activity makes preview threads read the cache one at a time,
					// e.g. when several rows are tapped quickly.
					synchronized (ActivityListImages.this){
						if (imageName == null){ // null zeruje wyświetlony podgląd
							runOnUiThread(() -> clearPreview());
							return;
						}
						final Bitmap bitmap = imageCache.get(imageName, false);
						// If the cache has no bitmap for the name, the previous preview stays on
						// screen.
						if (bitmap != null){
							runOnUiThread(() -> showPreviewImage(bitmap));
						}
					}
				}catch (Throwable e){
					AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas próby wyświetlenia podglądu obrazka", e);
				}
			}
		};
		t.start();
	}

	@Override
	protected void applySelection(SelectionResult selRes, int index){
		// Both parameters are ignored; the list is always rebuilt from the name-to-size map of the
		// current cache.
		Map<String,Integer> images = imageCache.getSizes();
		imageAdapter.updateImages(images);
		itemCountView.setText(Integer.toString(images.size()));
		// Every reload clears the preview, since the image shown may no longer be in the list.
		showPreview(null); // czyści podgląd
	}

	@Override
	public ResourceProvider.ResourceType getType(){
		return ResourceProvider.ResourceType.rt18_images;
	}

	/**
	 * Called from the select-all checkbox; it only rebuilds the list, and updateImages applies the
	 * checkbox state to the rows.
	 */
	public void selectAllImages(){
		try{
			refresh();
		}catch (Throwable e){
			AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas akcji zaznaczania wszystkich obrazków", e);
		}
	}

	@Override
	public void refresh(){
		// applySelection reads neither argument.
		applySelection(null, -1);
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// Request code 1 is the one onBtnAddImages uses for the file picker; cancelled picks
			// are ignored.
			if (requestCode == 1 && resultCode == Activity.RESULT_OK){

				final DelayedProgressDialog progress = 
					DialogFactory.create(this, getString(R.string.activity_il_copyingFile));
				progress.setIndeterminate(false);
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

				Thread t = new Thread(){

					private void setupProgress(ArrayList<Uri> fileUris){
						progress.setMax(fileUris.size());
						progress.setMessage("...");
						progress.showDelayed(ActivityListImages.this);
					}
					
					private void advance(String fileName){
						progress.setMessage(fileName);
						progress.incrementProgressBy(1);
					}
					
					private void refreshAfterCopy(){
						refresh();
					}
					
					@Override
					public void run(){
						try { 
							Handler h = new Handler(Looper.getMainLooper());

							ArrayList<Uri> fileUris = new ArrayList<Uri>();

							// A single pick arrives through getData; a multiple pick arrives as
							// ClipData with one URI per item.
							if (data.getData() != null){
								fileUris.add(data.getData());
							}else if (data.getClipData() != null){
								ClipData clipData = data.getClipData();
								for (int n = 0; n < clipData.getItemCount(); n++){
									ClipData.Item item = clipData.getItemAt(n);
									Uri uri = item.getUri();
									fileUris.add(uri);
								}
							}

							// The progress maximum is set on the main thread once the URI count is
							// known.
							h.post(() -> setupProgress(fileUris));
							AppContext.getLogger().log(Level.INFO, String.format("Wybrano %d plików do zapisania", fileUris.size()));

							int fileNo = 0;
							for (Uri fileUri : fileUris){
								String fileName = AndroidUtils.getFileName(fileUri);
								h.post(() -> advance(fileName));
								
								// The counter is incremented inside the log call, so files are
								// numbered from 1.
								AppContext.getLogger().log(Level.INFO, String.format("Przetwarzanie pliku #%d: %s", ++fileNo, fileName));
								
								// Names ending in ".zip" are unpacked; anything else is decoded as
								// a single image stored under its file name.
								if (fileName.endsWith(".zip")){
									processZipFile(fileUri);
								}else{
									saveImage(fileUri, fileName);
								}
							}
							// The list refresh is posted to the UI thread because it touches
							// views.
							runOnUiThread(() -> refreshAfterCopy());
							 progress.dismiss();
						} 
						catch (Throwable e){
							AppContext.getLogger().logWithCause(Level.SEVERE, 
									"Błąd po wybraniu plików obrazków do wgrania", e);
						}
					}
				};
				t.start();
			}
		}
		catch (Throwable e){
			AppContext.getLogger().logWithCause(Level.SEVERE, "ActivityListImages.onActivityResult()", e);
		}
	}


	/**
	 * Opens the system picker with multi-select, limited by EXTRA_MIME_TYPES to images and ZIP
	 * archives; the result comes back in onActivityResult with request code 1.
	 */
	public void onBtnAddImages(View v){
		try {
			Intent getImages;
			getImages = new Intent(Intent.ACTION_GET_CONTENT);
			getImages.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			getImages.setType("*/*");
			String[] types = { "image/*", "application/zip" }; 
			getImages.putExtra(Intent.EXTRA_MIME_TYPES, types);
			startActivityForResult(Intent.createChooser(getImages, getString(R.string.activity_il_selectFiles)), 1);
			
			// Unchecking select-all and clearing the preview happen right away, while the picker
			// is still open.
			selectAllBox.setChecked(false);
			showPreview(null);
		}
		catch (Throwable e){
			AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas akcji dodawania obrazków", e);
		}
	}

	public void onBtnDelSelectedImages(View v){
		try {
			// The selection comes from the adapter's map of checked rows, not from the visible
			// checkboxes.
			ImageItem[] selectedImages = imageAdapter.getSelectedImages();
			for (ImageItem item : selectedImages){
				imageCache.evict(item.name);
			}
			// Unchecking a checked box already triggers a refresh through its listener; the
			// explicit refresh covers a box that was already unchecked, which fires no callback.
			selectAllBox.setChecked(false);
			refresh();
		}
		catch (Throwable e){
			AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas akcji usuwania obrazków", e);
		}
	}

	public void onBtnMoveSelectedImagesToGroup(View v){
		try {
			// The group choice and the actual move happen in ImageGroupDialog.onOkClicked.
			new ImageGroupDialog().show(getSupportFragmentManager(), "ImageGroupChooser");
		}
		catch (Throwable e){
			AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas akcji przenoszenia obrazków", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The layout resource is taken from a theme attribute.
		setContentView(AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_listimages));
		previewImage = (ImageView)findViewById(R.id.liImagePreview);
		groupSpinner = (Spinner)findViewById(R.id.acty_li_spImagesGroup);
		itemCountView = (TextView)findViewById(R.id.acty_il_tvTabItemsCount);
		// Order matters: updateImages reads selectAllBox, setupGroupSpinner sets imageCache, and
		// setupImageList creates the adapter, all before the first applySelection.
		setupSelectAll();
		setupGroupSpinner();
		setupImageList();
		applySelection(null, -1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		// A row click previews that image; long clicks return false and are left unconsumed.
		showPreview(((ImageItem)parent.getItemAtPosition(position)).name);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
		return false;
	}


	/**
	 * Row model: name is the cache key, sizeText is formatted once at construction, and selected
	 * is the initial checkbox state.
	 */
	private static class ImageItem {
		String name;
		String sizeText;
		boolean selected;

		ImageItem(String name, Integer size, boolean selected){
			this.name = name;
			sizeText = formatSize(size);
			this.selected = selected;
		}

		/**
		 * Divides by 1024 at most twice, each time only while the value exceeds 1024: 1536 gives
		 * "1.5 kB", 3145728 gives "3 MB", exactly 1024 stays "1024 B", and a null size shows "0
		 * B".
		 */
		String formatSize(Integer size){
			double fileSize = size == null ? 0 : size; 
			String unit = "B";
			if (fileSize > 1024){
				fileSize = fileSize / 1024;
				unit = "kB";
			}
			if (fileSize > 1024){
				fileSize = fileSize / 1024;
				unit = "MB";
			}
			return String.format("%s %s", new DecimalFormat("0.#").format(fileSize), unit);
		}
	} 


	/**
	 * Własny adapter do wyświetlenia pozycji z listy zdjęć z możliwością ich zaznaczania.
	 */
	private class ImageListAdapter extends ArrayAdapter<ImageItem> implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Checked rows keyed by image name; getSelectedImages returns this map's values, so it has
		 * to follow every checkbox change.
		 */
		private final HashMap<String, ImageItem> selectedImages = new HashMap<String, ImageItem>();
		private final int rowLayout;
		private final LayoutInflater lInflater;
		/**
		 * Checkbox state per adapter position, rebuilt with the item list so its length matches
		 * the item count; getView reads it when rows are recycled.
		 */
		private boolean[] checkedStates;

		ImageListAdapter(Context context, int textViewResourceId){
			super(context, textViewResourceId);
			rowLayout = textViewResourceId;
			lInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		public ImageItem[] getSelectedImages(){
			// Returns a snapshot array in HashMap order, not in list order.
			return selectedImages.values().toArray(new ImageItem[selectedImages.size()]);
		}

		void updateImages(Map<String, Integer> images){
			clear();
			selectedImages.clear();
			
			// Every row starts with the select-all box's state, so each reload either selects
			// everything or clears all selection.
			checkedStates = new boolean[images.size()]; // ustawiam flagi obecnego stanu checkboxów
			boolean allChecked = selectAllBox.isChecked();
			int i = 0;
			for (String imageName : images.keySet()){
				checkedStates[i++] = allChecked;
				ImageItem item = new ImageItem(imageName, images.get(imageName), allChecked);
				add(item);
				if (item.selected){
					selectedImages.put(imageName, item);
				}
			}

			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent){
			ImageItem item = getItem(position);

			if (view == null){
				view = lInflater.inflate(rowLayout, parent, false);
			}

			final CheckBox cbImageSel = (CheckBox)view.findViewById(R.id.row_il_cbImageSel);
			// The tag is set before the listener and setChecked, so when a recycled checkbox
			// changes state, the callback updates this row's position, not the row it last showed.
			cbImageSel.setTag(position);
			cbImageSel.setOnCheckedChangeListener(this);
			cbImageSel.setChecked(checkedStates[position]);

			final TextView tvImageName = (TextView)view.findViewById(R.id.row_il_tvImageName);
			final TextView tvImageSize = (TextView)view.findViewById(R.id.row_il_tvImageSize);
			tvImageName.setText((item == null) ? "---" : item.name);
			tvImageSize.setText((item != null) ? item.sizeText : "---");

			return view;
		}

		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean isChecked){
			// The position comes from the tag set in getView.
			int pos = (Integer)checkBox.getTag();
			checkedStates[pos] = isChecked;
			ImageItem item = getItem(pos);
			if (item != null){
				if (isChecked){
					selectedImages.put(item.name, item);
				}else{
					selectedImages.remove(item.name);
				}
			}
		}
	}

	/**
	 * Fragment dialog for choosing the target group of a move; onCreateDialog casts its host to
	 * ActivityListImages, so it must be shown from that activity.
	 */
	public static class ImageGroupDialog extends KbdDialogFragment {
		private ActivityListImages owner;
		private Dialog dialog;
		private View dialogView;
		private Spinner groupSpinner;
		
		public ImageGroupDialog(){
		}
	
		private String getTitle(){
			return getString(R.string.activity_il_dlg_selectGroup_title);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			owner = (ActivityListImages)getActivity();
			int theme = TAppAndroPos.getInstance().getThemeResId(true);
			getActivity().setTheme(theme);
		
			int titleBarLayoutId = 
				AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_dialog_selectimagegroup);

			dialogView = getActivity().getLayoutInflater().inflate(titleBarLayoutId, null, false);
	
	        dialog = new Dialog(getContext()){
				@Override // po puszczeniu dotyku ukrywa klawiaturę ekranową, gdy jakaś kontrolka ma focus
				public boolean dispatchTouchEvent(MotionEvent ev){
			        if (getCurrentFocus() != null){
			            if (ev.getAction() == MotionEvent.ACTION_UP){
			            	if (getDialog() != null){
								hideSystemUiIfAllowed(getDialog().getWindow());
			            	}
			            	hideSoftInput(this);
				        }
				    }        
				    return super.dispatchTouchEvent(ev);
				}			
	        };
			updateTitle();  
	    
			// The window background is transparent except on terminal-keyboard models.
			if (!isTerminalModelKeyboard()){
				Window dialogWindow = dialog.getWindow();
				dialogWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			}
	
	        /*
	         * Bez domyślnej belki tytułowej okna Dialog
	         */   
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			dialog.setContentView(dialogView);
		    
	        // Looks up the platform title divider by resource name; it may not exist, hence the
	        // null check.
	        final int dividerId = dialog.getContext()
	        		.getResources().getIdentifier("android:id/titleDivider", null, null);
	        View titleDivider = dialog.findViewById(dividerId);
	        if (titleDivider != null) 
	        	titleDivider.setBackgroundColor(getResources().getColor(
	        			isTerminalModelKeyboard() ? R.color.k17_col_darkgray : R.color.trans));
	        
			final Button btnOk = (Button)dialog.findViewById(R.id.dlg_mem_btnOk);
			btnOk.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					onOkClicked();
				}
			});
			
			// utworzenie buttona Cancel
			final Button btnCancel = (Button)dialog.findViewById(R.id.dlg_mem_btnCancel);
			btnCancel.setOnClickListener((view)->{
				onCancelClicked(view);
			});
			
			// utworzenie buttona Exit
			final Button btnExit = (Button)dialogView.findViewById(R.id.lt_dlgrp_btnExit);
			if (btnExit != null){ 
				btnExit.setOnClickListener((view)->{
					onExitClicked(view);
				});
			}
			
			groupSpinner = (Spinner)dialogView.findViewById(R.id.dlg_imagegroup_spinner);
			// Shares the owner's spinner adapter, so positions here map to groups through
			// owner.groupsByPosition.
			groupSpinner.setAdapter(owner.groupSpinner.getAdapter());
			
			dialog.show();
			// Touching outside cancels the dialog only on terminal-keyboard models.
			dialog.setCanceledOnTouchOutside(isTerminalModelKeyboard());
	
			return dialog;
		}
	
		private void onCancelClicked(View view){
			dismiss();
		}
	
		private void onExitClicked(View view){
			dismiss();
		}
	
		private void onOkClicked(){
			// Turns the chosen position into a group; moveSelectedToGroup returns early when it
			// matches the group currently shown.
			ImageCacheGroup group = owner.groupsByPosition.get(groupSpinner.getSelectedItemPosition());
			owner.moveSelectedToGroup(group);
			dismiss();
		}
	
		@Override
		protected void onBackPressed(){
			dismiss();
		}
		
		@Override
		protected void onEnterPressed(){
			// Enter confirms the same way as the OK button.
			onOkClicked();
		}

		@Override
		public void onStart(){
			// ukrywa pasek statusu i nawigacji (tryb pełnoekranowy)
			if(AppContext.getInstance().getDeviceProfile().isNextFamily()){
				// Fullscreen immersive mode is applied only for Next-family device profiles on
				// KitKat or newer, and the flags are set before super.onStart.
				if (TAppAndroPos.getInstance().isApiLevelAtLeast(Build.VERSION_CODES.KITKAT)){
					final Window window = getDialog().getWindow();
					window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					final View v = window.getDecorView();
						v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				}
			}
			super.onStart();
		}


		/**
		 * If the layout has its own title view, an empty title hides the whole title bar pane and
		 * any other title is shown there; layouts without that view use the dialog's window title.
		 */
		public void updateTitle(){
		    // Title bar, żeby tytuł ekranu mógł być z klawiaturą
			TextView titleBar = (TextView)dialogView.findViewById(R.id.lt_dlgrp_title);
		    if (titleBar != null){ 
		    	if ("".equals(getTitle())) {
			    	//jeżeli nie ma tytułu, to od razu ukrywamy bar
			    	final View focusedCtrlPane = dialogView.findViewById(R.id.lt_dialog_mem_titleBar);
			    	if (focusedCtrlPane != null)
			    		focusedCtrlPane.setVisibility(View.GONE);
			    } else 
			    	titleBar.setText(getTitle());
		    } else 
		    	dialog.setTitle(getTitle());      
	    }
	}
}
