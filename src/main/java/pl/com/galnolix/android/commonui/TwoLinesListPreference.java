/*
 * Turns a ListPreference into a dialog whose rows each show a title, a subtitle and a radio
 * button, and saves a value as soon as a row is tapped. onPrepareDialogBuilder loads the entries,
 * values and second lines into fields, works out selectedIndex from the stored value, and installs
 * an adapter that reads those fields by position. A tap sets selectedIndex, reports a positive
 * click and dismisses the dialog, and onDialogClosed then saves entryValues[selectedIndex]. For
 * the "CustomerScreen/Storage" key the choices come from StorageHelper each time the dialog opens
 * instead of from XML.
 */
package pl.com.galnolix.android.commonui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import app.util.StorageHelper;

import fiscal.text.StringUtils;

import pl.com.galnolix.android.andropos.R;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import java.util.ArrayList;
import java.util.List;

public class TwoLinesListPreference extends ListPreference {
	/**
	 * Stored value captured when the dialog is prepared; it is used only to compute selectedIndex.
	 */
	private String currentValue;
	/**
	 * Index of the checked row: -1 when the stored value matches no entry, and it is overwritten
	 * by a row tap.
	 */
	private int selectedIndex;
	private CharSequence[] entries;
	/**
	 * Subtitles, indexed in step with entries; the array must be at least as long as entries,
	 * because getView reads both at the same position.
	 */
	private CharSequence[] secondLines;
	private CharSequence[] entryValues;

	public TwoLinesListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int indexOfCurrentValue() {
		return findIndexOfValue(currentValue);
	}

	@Override
	public int findIndexOfValue(String v) {
		if (v != null && entryValues != null) {
			// Scans from the end, so if a value appears twice the later index wins; a null value
			// or no loaded values gives -1.
			for (int i = entryValues.length - 1; i >= 0; i--) {
				if (entryValues[i].equals(v)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	protected void onDialogClosed(boolean pv) {
		super.onDialogClosed(pv);
		// A positive result here comes from a row tap, which sets selectedIndex before the dialog
		// closes, and a listener that returns false from callChangeListener stops the save.
		if (pv && selectedIndex >= 0 && entryValues != null) {
			String value = entryValues[selectedIndex].toString();

			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// The storage list is rebuilt each time the dialog opens so it matches the storage present
		// at that moment.
		if (getKey().equals("CustomerScreen/Storage")){
			List<StorageHelper.StorageEntry> storageEntries = StorageHelper.getStorageEntries();

			List<String> storageEntryLabels = new ArrayList<>();
			List<String> storageEntrySubtitles = new ArrayList<>();
			List<String> storageEntryValues = new ArrayList<>();

			for(StorageHelper.StorageEntry se: storageEntries){
				// Builds the label as type, then size and the free label in brackets, e.g. "%s [%s
				// %s]" becomes the removable text followed by the formatted size and the free
				// text.
				String entryText =
						String.format("%s [%s %s]",
								se.removable ? getContext().getResources().getString(ResourceIds2.storageRemovable) : getContext().getResources().getString(ResourceIds2.storageInternal),
								StringUtils.formatSize(se.size),
								getContext().getResources().getString(ResourceIds2.storageFree)
								);
				storageEntryLabels.add(entryText);
				// The path serves as both the subtitle and the saved value.
				storageEntrySubtitles.add(se.path);
				storageEntryValues.add(se.path);

			}
			entries = storageEntryLabels.toArray(new String[storageEntryLabels.size()]);
			secondLines = storageEntrySubtitles.toArray(new String[storageEntrySubtitles.size()]);
			entryValues = storageEntryValues.toArray(new String[storageEntryValues.size()]);
			// Pushes the built arrays into the base preference before super.onPrepareDialogBuilder
			// runs, because the base class builds its dialog from its own entries.
			setEntries(entries);
			setEntryValues(entryValues);
		}else {
			entries = getEntries();
			entryValues = getEntryValues();
			// Other keys take their subtitles from getSecondLines, which also stores them in the
			// field.
			secondLines = getSecondLines();
		}

		super.onPrepareDialogBuilder(builder);

		currentValue = getValue();

		// Must follow the loading of entryValues above, because findIndexOfValue searches that
		// field.
		selectedIndex = indexOfCurrentValue();

		if (entries == null || entryValues == null || secondLines == null) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array.");
		}
		final String[] stringItems = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			stringItems[i] = entries[i].toString();
		}
		// The adapter reads entries, secondLines and selectedIndex from the preference when each
		// row is drawn.
		builder.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.two_lines_list_item, stringItems) {
			class ViewHolder {
				TextView title;
				TextView subtitle;
				RadioButton radio;
				TableRow row;
			}
			// One holder field is shared by all rows of this adapter, but each getView call sets
			// it before reading it.
			ViewHolder holder;

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				// On a fresh row, the views are looked up once and kept in the tag, so a reused
				// row skips the findViewById calls.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.two_lines_list_item, null);

					holder = new ViewHolder();
					holder.row = (TableRow) convertView
							.findViewById(R.id.twoLinesRow);
					holder.title = (TextView) convertView
							.findViewById(R.id.twoLinesTitle);
					holder.subtitle = (TextView) convertView
							.findViewById(R.id.twoLinesSubtitle);
					holder.radio = (android.widget.RadioButton) convertView
							.findViewById(R.id.twoLinesRadio);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.title.setText(entries[position]);
				holder.subtitle.setText(secondLines[position]);

				// The row and its radio share this listener, so a tap on either selects the same
				// position.
				View.OnClickListener l = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedIndex = position;
						// Reporting BUTTON_POSITIVE before dismissing makes the close arrive in
						// onDialogClosed as a positive result.
						TwoLinesListPreference.this.onClick(getDialog(),
								DialogInterface.BUTTON_POSITIVE);
						getDialog().dismiss();
					}
				};

				holder.radio.setChecked(position == selectedIndex);
				holder.radio.setOnClickListener(l);
				holder.row.setOnClickListener(l);
				return convertView;
			}

		}, this);
		// Removes the OK button, because a tap on a row already confirms and closes the dialog.
		builder.setPositiveButton(null, null);
	}

	public CharSequence[] getSecondLines() {
		// Both scale device-type keys take their subtitles from a separate string array; every
		// other key repeats its entries, so the subtitle matches the title.
		if (getKey().equals("Scales/DeviceType")||getKey().equals("Scales2/DeviceType")) {
			secondLines = getContext().getResources().getStringArray(ResourceIds.first);
		} else {
			secondLines = getEntries();
		}
		return secondLines;
	}

}
