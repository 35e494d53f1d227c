/*
 * Buffers a directory listing as text entries and parses it on demand: load reads the stream
 * through the parser's readNextEntry and lets the parser preParse the whole list, then each select
 * call parses every stored entry again and filters the rows. Nothing is cached between calls, so
 * each select re-parses the full list.
 */
package app.net;

import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPFileFilters;
import org.apache.commons.net.util.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds raw text lines read from a stream and turns them into FTPFile rows on each select
 * call.
 */
public class RecordList {
	private List<String> lines = new LinkedList<String>();
	private ListIterator<String> cursor = lines.listIterator();
	
	private final FTPFileEntryParser store;
	private final boolean keepUnknown;
	
	RecordList(FTPFileEntryParser store, FTPClientConfig document) {
		this.store = store;
		// With no config, entries the parser rejects are dropped.
		this.keepUnknown = document != null ? document.getUnparseableEntries() : 
			false;
	}

	
	private void readLines(InputStream in, String charsetName)
			throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in,
				Charsets.toCharset(charsetName)));
		String line;

		// readNextEntry may join several physical lines into one entry, so the list holds entries
		// rather than raw lines.
		while ((line = store.readNextEntry(r)) != null)
			lines.add(line);

		r.close();
	}

	public FTPFile[] getRecords() {
		return select(FTPFileFilters.ALL);
	}
	
	public FTPFile[] select(FTPFileFilter filter) {
		List<FTPFile> rows = new ArrayList<FTPFile>();

		for (String line : lines) {
			FTPFile row = store.parseFTPEntry(line);
			// lines the parser cannot handle are kept as raw entries if configured
			if (row == null) {
				// When keepUnknown is false the row stays null and still reaches the filter; the
				// ALL filter accepts it, so getRecords can return null elements.
				if (keepUnknown)
					{ row = new FTPFile(); row.setRawListing(line); }
			}
			if (filter.accept(row)) rows.add(row);
		}
		return rows.toArray(new FTPFile[rows.size()]);
	}
	
	public void load(InputStream in, String charset) throws IOException {
		// A fresh list stops a second load from appending to the entries of an earlier one.
		lines = new LinkedList<String>();
		readLines(in, charset);
		
		store.preParse(lines);
		reset();
	}


	public void reset() {
		cursor = lines.listIterator();
	}
}
