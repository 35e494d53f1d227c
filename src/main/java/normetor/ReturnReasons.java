/*
 * Static helpers that turn numeric codes from sale data into return reasons and article types, and
 * split a sale PLU string into its fields.
 */
package normetor;

import app.catalog.ProductType;

public class ReturnReasons {

	public enum ReturnReasonCode {
		izwZwrotTowaru, izwPotwierdzenieZwrotu, izwUznaneReklamacje, izwOczywistePomylki
	}

	public static class ArticleTypes {
		/**
		 * Only typeCode 0 looks at subType. Any unlisted typeCode or subType falls back to the plain
		 * article type.
		 */
		public static int articleTypeOf(int typeCode, int subType) {
			ProductType productType;
			switch (typeCode) {
			case 0:
				// Sub-type 2 gives fuel, 4 gives vignette and 5 gives v06_MELVILIX, while 0, 1 and
				// 3 are explicitly plain articles.
				productType = subType == 0 || subType == 1 ? ProductType.v00_ARTICLE
						: subType == 2 ? ProductType.v04_FUEL : subType == 3 ? ProductType.v00_ARTICLE
								: subType == 4 ? ProductType.v05_VIGNETTE : subType == 5 ? ProductType.v06_MELVILIX
										: ProductType.v00_ARTICLE;
				break;
			case 1:
				productType = ProductType.v01_PACKAGE;
				break;
			case 2:
				productType = ProductType.v02_SERVICE;
				break;
			case 3:
				productType = ProductType.v03_PREPAID;
				break;
			case 4:
				productType = ProductType.v08_PACKAGE_DISP;
				break;
			case 5:
				productType = ProductType.v09_PACKAGE_DISP_FEE;
				break;
			case 6:
				productType = ProductType.v10_PACKAGE_DRS;
				break;
			default:
				productType = ProductType.v00_ARTICLE;
			}
			// Returns the type's effective code rather than the enum constant itself.
			return productType.getEffectiveCode();
		}
	}

	/**
	 * Codes 1 to 3 map to the next three constants in declaration order; 0 and any other value,
	 * negative ones included, give izwZwrotTowaru.
	 */
	public static ReturnReasonCode reasonFromCode(int reason) {
		ReturnReasonCode reasonCode = ReturnReasonCode.izwZwrotTowaru;
		switch (reason) {
		case 1:
			reasonCode = ReturnReasonCode.izwPotwierdzenieZwrotu;
			break;
		case 2:
			reasonCode = ReturnReasonCode.izwUznaneReklamacje;
			break;
		case 3:
			reasonCode = ReturnReasonCode.izwOczywistePomylki;
			break;
		case 0:
		default:
			reasonCode = ReturnReasonCode.izwZwrotTowaru;
			break;
		}
		return reasonCode;
	}

	/**
	 * The first two characters become fields 0 and 1, and the rest is split on the bar. Field 3
	 * stays null without a bar, and pieces after a second bar are dropped. So 12A|B gives 1, 2, A,
	 * B, while 12A| gives 1, 2, A, null because split drops the trailing empty piece. Input
	 * shorter than two characters throws StringIndexOutOfBoundsException.
	 */
	public static String[] splitFields(String salePlu) {
		String[] res = new String[4];
		res[0] = salePlu.substring(0, 1);
		res[1] = salePlu.substring(1, 2);
		String[] arr = salePlu.substring(2).split("[|]");
		if (arr.length == 1) {
			res[2] = arr[0];
		} else {
			res[2] = arr[0];
			res[3] = arr[1];
		}
		return res;
	}

}
