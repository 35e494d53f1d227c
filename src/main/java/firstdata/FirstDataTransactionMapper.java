/*
 * Builds the CardPaymentData record for one FirstData transaction. The constructor seeds it from
 * the TransactionContext, parseResponse overlays fields decoded from the terminal's TLV groups,
 * and maskPan returns that same record with an optional masking step. parseResponse keeps date,
 * time, balance, balance digits, receipt copy text, the 0x1A0E value and the contactless and SCO
 * flags in locals. It applies them only after every element is read, so those results override any
 * per-tag setter of the same field. maskPan reads the verification method and payment scheme,
 * which parsing may set.
 */
package firstdata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import decimal.Amounts;
import decimal.Decimal;
import app.tlv.CardPaymentData;
import app.tlv.PaymentTerminal.TransactionData;
import app.tlv.PaymentTerminal.TransactionData.CardholderVerification;
import app.tlv.TransactionContext;
import app.tlv.TransactionContext.OperationType;
import fiscal.text.StringUtils;

public class FirstDataTransactionMapper
{
	/**
	 * The single record that every method mutates; maskPan returns this same object rather than a
	 * copy.
	 */
	CardPaymentData payment;

	FirstDataTransactionMapper(TransactionContext context)
	{
		payment = new CardPaymentData();
		// The DCC amount is scaled by 100 and formatted with no decimals before parsing, so 12.34
		// becomes "1234" and then 1234.
		payment.setAttempts( Integer.parseInt( context.getDccAmount().multiply( Amounts.HUNDRED ).formatWithDigits( 0 ) ) );

		payment.setStan( Integer.toString( context.getBatchNumber() ) );
		payment.setStatusCode( context.getPinTries() );
		payment.setDevice( context.getCard() );
		payment.setSequenceNumber( context.getAttempts() );
		// Refunds get "R" and every other operation gets "S"; a response tag 0x9C with value 20
		// can later switch it to "R".
		payment.setTransactionKind( context.getOperationType() == OperationType.CPD_Refund ? "R" : "S" );
	}

	public TransactionData maskPan( boolean mask )
	{
		CardPaymentData payDetails = payment;
		String value;

		// Masking happens only when mask is true, the verification method is neither BLIK nor
		// MOBILE, and the payment scheme does not contain "BLIK" in any letter case.
		if (payment.getVerificationMethod() != CardholderVerification.BLIK &&
				payment.getVerificationMethod() != CardholderVerification.MOBILE &&
				!payment.getPaymentScheme().toUpperCase().contains("BLIK") && mask )
		{
			value = payDetails.getCardExpiry();
			// A value longer than four characters with no '*' keeps its last four characters,
			// padded on the left with '*' to the original length: "12345678" becomes "****5678".
			// Values of four characters or fewer, or already containing '*', are left unchanged.
			if( value.length() > 4 && !value.contains( "*" ) )
				value = StringUtils.padLeft( value.substring( value.length() - 4 ), value.length(), '*' );
			payDetails.setAid( value );
		}
		return payDetails;
	}

	public void parseResponse( ArrayList<TlvElement[]> tlvResponse )
	{
		String date = "", time = "";
		String aid = "";
		String receiptCopy = "";
		boolean isContactless = false;
		boolean isSCO = false;
		Decimal balance = Amounts.ZERO;
		int balanceDigits = 2;

		// Groups and their elements are handled in arrival order, so a later tag overwrites an
		// earlier one feeding the same setter (0x1A05/0x1B10, 0x1A06/0x1B11, 0x1B09/0x9F26). Tags
		// with no case are ignored.
		for( TlvElement[] tlv : tlvResponse )
		{
			for(TlvElement element : tlv)
			{
				switch (element.getTagValue())
				{
				case 0x4F:
					payment.setCardScheme( element.getHexValue() );
					break;
				case 0x9A:
					date = Integer.toString( element.getIntValue() );  // Date
					break;
				case 0x9C:
					if( element.getIntValue() == 20 )
						payment.setTransactionKind("R");
					break;
				case 0x1A04:
					payment.setBatchNumber( element.getStringValue() );
					break;
				case 0x1A05:
				case 0x1B10:
					payment.setAid( element.getStringValue() );
					break;
				case 0x1A06:
					payment.setTerminalId( element.getStringValue() );
					// "A" or "M" marks contactless, and "A", "C" or "F" marks SCO, so "A" sets
					// both flags.
					isContactless =  element.getStringValue().equals("A") || element.getStringValue().equals("M");
					isSCO = element.getStringValue().equals("A") || element.getStringValue().equals("C") ||  element.getStringValue().equals("F");
					break;
				case 0x1A07:
					payment.setSecondLine( element.getStringValue() );
					break;
				case 0x1A08:
					payment.setIssuerName( element.getStringValue() );
					break;
				case 0x1A0A:
					// Parse failures are swallowed, leaving the field at its previous value; the
					// same applies to the other empty catch blocks below.
					try {
						payment.setCashback( Amounts.parse( element.getStringValue() ) );
					} catch (Exception ex){};
					break;
				case 0x1A0B:
					try {
						payment.setOperatorId( element.getStringValue() );
					} catch (Exception ex){};
					break;
				case 0x1A0C:
					try {
						balance = Amounts.parse( element.getStringValue() );
					} catch (Exception ex){};
					break;
				case 0x1A0E:
					aid = element.getStringValue();
					break;
				case 0x1A14:
					try {
						// The value is read in hundredths and rounded half-up to two decimals, so
						// "1250" becomes 12.50.
						payment.setTotalAmount( Amounts.parse( element.getStringValue() ).divideHalfUp( Amounts.HUNDRED, 2 ) );
					} catch (Exception ex){};
					break;
				case 0x1A15:
					payment.setMaskedPan( element.getStringValue() );
					break;
				case 0x1A1F:
					payment.setExpiryDate( element.getStringValue() );
					break;
				case 0x1A20:
					payment.setRrn( element.getStringValue() );
					break;
				case 0x1B01:
					// A non-numeric value throws NumberFormatException, which is not caught here,
					// so it leaves parseResponse before the post-processing below runs.
					int value = Integer.parseInt( element.getStringValue() );
					payment.setResponseCode( value );
					break;
				case 0x1B03:
					payment.setFirstLine( element.getStringValue() );
					break;
				case 0x1B05:
					payment.setReceiptNumber( element.getStringValue() );
					break;
				case 0x1B08:
					String pt = element.getStringValue();
					// Strings shorter than seven characters are ignored. A '1' at index 6 (MOBILE)
					// takes priority over a '1' at index 5 (BLIK). A contactless flag later
					// replaces either.
					if( pt != null && pt.length() >= 7 )
					{
						if( pt.charAt(6) == '1' )
							payment.setCardholderVerification( CardholderVerification.MOBILE );
						else if( pt.charAt(5) == '1' )
							payment.setCardholderVerification( CardholderVerification.BLIK );
					}
					break;
				case 0x1B09:
					payment.setPrintLine( element.getStringValue() );
					break;
				case 0x1B11:
					payment.setTerminalId( element.getStringValue() );
					break;
				case 0x1C05:
					payment.setReceiptFooter( element.getStringValue() );
					break;
				case 0x1C07:
					// balanceDigits starts at 2, and a value here that cannot be parsed sets it to
					// 1.
					balanceDigits = StringUtils.parseIntOr( element.getStringValue(), 1 );
					break;
				case 0x1C25:
					// Lines from 0x1C25 and 0x1C26 are appended in arrival order, each ending with
					// a newline, to build the customer copy text.
					receiptCopy += element.getStringValue() + "\n";
					break;
				case 0x1C26:
					receiptCopy += element.getStringValue() + "\n";
					break;
				case 0x9F02:
					payment.setAttempts( Integer.parseInt( Amounts.fromInt( element.getIntValue() ).formatWithDigits( 0 ) ) );
					break;
				case 0x9F03:
					// The value is read in hundredths, so 500 becomes 5.00.
					payment.setAmount( Amounts.fromInt( element.getIntValue() ).divideHalfUp( Amounts.HUNDRED, 2 ) );
					break;
				case 0x9F21:
					// The time is left-padded with zeros to six digits, so 93015 becomes "093015"
					// and the HHmmss part of the combined pattern stays aligned.
					time = StringUtils.padLeft( Integer.toString(element.getIntValue()), 6, '0' );
					break;
				case 0x9F26:
					payment.setPrintLine( element.getHexValue() );
					break;
				case 0x9F36:
					payment.setStatusText( element.getHexValue() );
					break;
				}
			}
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		// The date and time are taken from the response; a missing date or time leaves them unset.
		try { payment.setDateTime(  sdf.parse( date + time ) ); } catch (ParseException ex) {}
		// A second parse of the same string gives the transaction date its own Date object.
		sdf = new SimpleDateFormat("yyMMddHHmmss");
		try { payment.setTransactionDate(  sdf.parse( date + time )); } catch (ParseException ex) {}

		// Contactless overrides any MOBILE or BLIK verification set above and replaces the 0x1A04
		// batch number with the scheme name plus " Contactless".
		if( isContactless )
		{
			String scheme = payment.getPaymentScheme();
			payment.setBatchNumber( scheme + " Contactless" );
			payment.setCardholderVerification( CardholderVerification.CONTACTLESS );
		}

		// A non-zero balance is divided by 10 to the power balanceDigits, so 12345 with 2 digits
		// gives 123.45. A zero balance leaves the field unset.
		if( !balance.isZero() )
			try {
				payment.setBalance( balance.divideHalfUp( Amounts.fromDouble( Math.pow( 10.0, balanceDigits ) ), 2 ) );
			} catch (Exception ex){};

		if( receiptCopy != null && receiptCopy.length() > 0 )
			payment.setCustomerCopyText( receiptCopy );
		// The 0x1A0E value is applied last, so it overrides any value set by 0x1A05 or 0x1B10.
		if( aid != null && aid.length() > 0 )
			payment.setAid( aid );
		// SCO clears any print line set by 0x1B09 or 0x9F26.
		if( isSCO )
			payment.setPrintLine( "" );
		// These four fields are overwritten with fixed values on every parse, whatever the
		// response held.
		payment.setAcquirerName("FirstData");
		payment.setTransactionType(0);
		payment.setAuthCode("");
		payment.setCardholderName("");
	}
}
