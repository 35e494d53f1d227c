/*
 * Lazily builds one shared extension list, filled from the whitespace-separated tokens of the
 * classpath resource "textualexts" that sits next to this class.
 */
package app.extensions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class TextualExtensions extends ExtensionList {

	static private TextualExtensions _instance = null;
	static private final Object _lockObject = new Object();

	private TextualExtensions() {
		BufferedReader r = null;
		try {
			// If the resource is missing or a read fails, the exception is swallowed, so the list
			// stays empty or keeps only the tokens read so far.
			r = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("textualexts")));
			String line = null;
			while((line=r.readLine())!=null) {
				StringTokenizer t = new StringTokenizer(line);
				while(t.hasMoreTokens()) addExtension(t.nextToken());
			}
		}catch(Exception e) {
		}finally {
			if(r!=null)try{r.close();}catch(Throwable t){};
		}
	}

	static public TextualExtensions getInstance() {
		synchronized(_lockObject) {
			// Only creation is guarded by the lock, so concurrent first calls still build a single
			// instance.
			if(_instance==null) _instance = new TextualExtensions();
		}
		return _instance;
	}

}
