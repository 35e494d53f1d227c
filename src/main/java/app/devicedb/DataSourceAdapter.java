/*
 * Answers card lookups from the application's POS database: each card method normalizes the given
 * number, fetches the matching customer profile and reads one field from it, falling back to a
 * default (false, 0 or null) when no profile exists or the query throws.
 */
package app.devicedb;

import datetime.CalendarDate;

import app.catalog.CustomerCard;
import app.customer.CardLookup;
import app.db.PosDatabase;
import app.db.result.Identifier;
import app.loyalty.NumberNormalizer;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import velmevan.IdFactories;

public class DataSourceAdapter implements CardLookup {

	@Override
	public CalendarDate parseDate(String code) {
		// Any failure from the date lookup, not only a missing entry, turns into null.
		try {
			return TAppAndroPos.getInstance().getDatabase2().findDate(code);
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public Identifier resolveAccount(Identifier idAccounts, String code) {
		return null;
	}

	@Override
	public boolean isValid(String formatCode) {
		
		String normalizedNumber = NumberNormalizer.normalizeNumber(formatCode);
		try {
			PosDatabase database2 = TAppAndroPos.getInstance().getDatabase2();
			CustomerCard profile = database2.findProfile(normalizedNumber);
			if(profile != null){
				// The card's suspension (its "Lock"): a missing profile or a lookup error gives false.
				return profile.isSuspended();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public int getDiscount(String formatCode) {
		
		String normalizedNumber = NumberNormalizer.normalizeNumber(formatCode);
		try {
			PosDatabase database2 = TAppAndroPos.getInstance().getDatabase2();
			CustomerCard profile = database2.findProfile(normalizedNumber);
			if(profile != null){
				// The profile's card type is returned as the discount value; 0 comes back both for
				// a missing profile or failed query and for a stored type of 0, so callers cannot
				// tell these apart.
				return profile.getCardType();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}

	@Override
	public Identifier findAccountId(String formatCode) {
		
		String normalizedNumber = NumberNormalizer.normalizeNumber(formatCode);
		try {
			PosDatabase database2 = TAppAndroPos.getInstance().getDatabase2();
			CustomerCard profile = database2.findProfile(normalizedNumber);
			if(profile != null){
                // The integer account id from the profile is wrapped into an Identifier through
                // the id factory.
                return IdFactories.create().ofInt(profile.getAccountId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
