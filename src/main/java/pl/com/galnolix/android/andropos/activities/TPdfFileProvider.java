/*
 * Serves files from the app's private "pdf" directory to other apps through content URIs, opened
 * read-only. Only openFile does any work: query, getType, insert, update and delete return null or
 * 0, and onCreate returns false. The URI's last path segment names the file, and a name whose
 * canonical path falls outside that directory fails with FileNotFoundException.
 */
package pl.com.galnolix.android.andropos.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TPdfFileProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Files are looked up in the "pdf" folder under the app's internal files directory.
		File dir = new File(getContext().getFilesDir() + "/pdf/");
		String name = uri.getLastPathSegment();
		File f = new File(dir, name);
		try {
			// "report.pdf" resolves to .../pdf/report.pdf and passes; ".." resolves to the parent
			// and fails. Appending the separator stops a sibling such as .../pdf2/x from matching
			// the prefix.
			if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				throw new FileNotFoundException(name);
			}
		} catch (IOException e) {
			// Any failure while resolving the path is reported as file not found.
			throw new FileNotFoundException(name);
		}

		// The file always opens read-only, whatever mode the caller asked for.
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}

}
