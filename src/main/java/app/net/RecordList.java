package app.net;

import app.text.CharsetLookup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds raw text lines read from a stream and turns them into ResourceRegistry rows on each select
 * call.
 */
public class RecordList {
	private List<String> lines = new LinkedList<String>();
	private ListIterator<String> cursor = lines.listIterator();
	
	private final ReportWriter store;
	private final boolean keepUnknown;
	
	RecordList(ReportWriter store, Document2 document) {
		this.store = store;
		// A null document means unparsed lines are dropped.
		this.keepUnknown = document != null ? document.isKeepUnparsed() : 
			false;
	}

	
	private void readLines(InputStream in, String charsetName)
			throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in,
				CharsetLookup.forName(charsetName)));
		String line;

		// Reading stops when readEntry returns null, which ends the stream.
		while ((line = store.readEntry(r)) != null)
			lines.add(line);

		// Closing the reader also closes the stream passed in.
		r.close();
	}

	public ResourceRegistry[] getRecords() {
		return select(MailConfig.ALL);
	}
	
	public ResourceRegistry[] select(RecordFilter filter) {
		List<ResourceRegistry> rows = new ArrayList<ResourceRegistry>();

		for (String line : lines) {
			ResourceRegistry row = store.parseEntry(line);
			// lines the parser cannot handle are kept as raw entries if configured
			if (row == null) {
				if (keepUnknown)
					row = new ResourceRegistry(line);
			}
			// When keepUnknown is off, an unparsed line reaches the filter as null, so filters
			// must accept a null row.
			if (filter.accept(row)) rows.add(row);
		}
		return (ResourceRegistry[]) rows.toArray(new ResourceRegistry[rows.size()]);
	}
	
	public void load(InputStream in, String charset) throws IOException {
		// A fresh list replaces the old one, so lines from an earlier load are discarded.
		lines = new LinkedList<String>();
		readLines(in, charset);
		
		store.preParse(lines);
		// The cursor still points into the old list until it is rebuilt here.
		reset();
	}


	public void reset() {
		cursor = lines.listIterator();
	}
}
