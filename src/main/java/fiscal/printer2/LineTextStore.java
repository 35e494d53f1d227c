/*
 * Keeps text lines in a map keyed by index. setLine overwrites any earlier text at that index, and
 * getLine returns an empty string for an index never set or set to null.
 */
package fiscal.printer2;

import java.util.HashMap;
import java.util.Map;

public class LineTextStore implements FiscalPrinter.Callback {
		private Map<Integer, String> lines = new HashMap<Integer, String>();
		
		
		@Override
		public String getLine(int index) {
			String result = lines.get(index);
			if(result != null) {
				return result;
			} else {
				return "";
			}
		}

		@Override
		public void setLine(int index, String text) {
			lines.put(index, text);
		}

		/**
		 * Immutable pair of id and name.
		 */
		public static class NamedEntry implements FiscalPrinter.Callback.NamedId {
			private int id;
			private String name;
			
			NamedEntry(int id, String name) {
				this.id = id;
				this.name = name;
			}
			
			@Override
			public int getId() {
				return id;
			}

			@Override
			public String getName() {
				return name;
			}
			
		}

}
