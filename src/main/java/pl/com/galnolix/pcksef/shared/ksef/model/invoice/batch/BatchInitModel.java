package pl.com.galnolix.pcksef.shared.ksef.model.invoice.batch;

/**
 * Batch session start: the list elements ArrayListOtherTypeAdapter reads (package part signatures
 * and header entries).
 */
public class BatchInitModel {

	/**
	 * Signature of one part of the batch package.
	 */
	public static class PackagePartSignature {
		private String partName;
		private String signature;

		public String getPartName() {
			return partName;
		}

		public String getSignature() {
			return signature;
		}
	}

	/**
	 * One header entry (key and value).
	 */
	public static class HeaderEntry {
		private String key;
		private String value;

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}
	}
}
