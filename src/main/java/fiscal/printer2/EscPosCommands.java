/*
 * Builds printer output as lists of PrintCommand objects, each wrapping one raw byte sequence, so
 * lists from several builders can be joined in order. The text builders compose the private byte
 * helpers and emit their own bold, alignment and size commands before the text, so a block does
 * not depend on styles left by earlier ones. Widths come from the shared static fields: 32 columns
 * normally, 16 for double-size text.
 */
package fiscal.printer2;

import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EscPosCommands {
	private static int lineWidth = 32;
	private static int normalStyle = 0;
	private static int boldStyle = 0x01;
	private static int wideLineWidth = 16;
	private static int wideStyle = 0x11;

	public static int getLineWidth(){
		return lineWidth;
	}
	
	/**
	 * Fixed settings: type 8, height 120, module width 2 and HRI setting 2, which the table on
	 * barcodeBytes lists as below the bar code.
	 */
	static public List<PrintCommand> barcode(String content){
		List<PrintCommand> commands = new ArrayList<PrintCommand>();
		commands.add(new PrintCommand(barcodeBytes(content, 8, 120, 2, 2)));
		return commands;
	}
	
	static public List<PrintCommand> initPrinter(){
		List<PrintCommand> commands = new ArrayList<PrintCommand>();
		commands.add(new PrintCommand(initBytes()));
		return commands;
	}
	
	static public List<PrintCommand> feedLine(){
		List<PrintCommand> commands = new ArrayList<PrintCommand>();
		commands.add(new PrintCommand(lineFeedBytes(1)));
		return commands;
	}
	
	/**
	 * Emits centred lines, the first in bold, then one line feed; null settings give an empty
	 * list. buildText skips an empty name or timezone, but the third line joins two values with a
	 * space, so it is never empty.
	 */
	static public List<PrintCommand> buildHeader (FiscalSettings settings){
		List<PrintCommand> commands = new ArrayList<PrintCommand>();
		if (settings != null) {
			commands.addAll(buildText(settings.getName(), true, true, false));
			commands.addAll(buildText(settings.getTimezone(), false, true, false));
			commands.addAll(buildText(settings.getTrailer() + " " + settings.getHeader(), false, true, false));
			commands.addAll(buildText(MessageBundle.getInstance().getText("TProtocolEscPos.NIP") + settings.getWebsite(), false, true, false));
			commands.addAll(feedLine());
		}
		return commands;
	}

	public static List<PrintCommand> plainText(String text) {
		return buildText(text, false, false, false);
	}
	
	/**
	 * kanjiOn and codePage(0xFF) are sent once, then each wrapped line as its own command followed
	 * by one line feed; the text is encoded with the platform default charset.
	 */
	public static List<PrintCommand> wrappedText(String text, int width) {
		List<PrintCommand> commands =  new ArrayList<PrintCommand>();	
		commands.add(new PrintCommand(kanjiOn()));
		commands.add(new PrintCommand(codePage((byte) 0xFF)));
		for (String line : StringUtils.wrapLines(text, width)) {
			commands.add(new PrintCommand(line.getBytes()));
			commands.add(new PrintCommand(lineFeedBytes(1)));
		}
		return commands;
	}

	static public List<PrintCommand> labelValue(String label, String value){
		return buildColumns(label, value, false, false, false);
	}
	
	/**
	 * The right column is at least 14 characters wide: qty "2" and value "3.50" give "    2
	 * 3.50", which leaves 18 of the 32 columns for the name.
	 */
	public static List<PrintCommand> formatRow(String name, String qty, String value) {
		return buildColumns(name, String.format("%5s %8s", qty, value), false, false, false);
	}

	/**
	 * If both sides are empty or null, an empty list is returned; a single empty side becomes an
	 * empty string.
	 */
	static public List<PrintCommand> buildColumns(String leftCol, String rightCol, boolean leftBold, boolean rightBold, boolean dobleZise){
		int width;
		List<PrintCommand> commands = new ArrayList<PrintCommand>();

		if((leftCol == null || leftCol.length() == 0) && (rightCol == null || rightCol.length() == 0))
			return commands;

		if(leftCol == null || leftCol.length() == 0)
			leftCol = "";
		if(rightCol == null || rightCol.length() == 0)
			rightCol = "";

		width = lineWidth;
		if (dobleZise) {
			commands.add(new PrintCommand(setCharSize((byte) boldStyle)));
		}
		else {
			commands.add(new PrintCommand(setCharSize((byte) normalStyle)));
		}

		// Over 32 characters combined, the sides are stacked. For example, a 20-character label
		// with a 15-character value prints the label wrapped and left-aligned, then the value
		// wrapped and right-aligned, each with its own bold setting.
		if (leftCol.length() + rightCol.length() > width) {
			commands.add(leftBold ? new PrintCommand(boldOn()) : new PrintCommand(boldOff()));
			commands.add(new PrintCommand(alignment((byte) 0x00)));
			commands.addAll(wrappedText(leftCol, width));
			commands.add(rightBold ? new PrintCommand(boldOn()) : new PrintCommand(boldOff()));
			commands.add(new PrintCommand(alignment((byte) 0x02)));
			commands.addAll(wrappedText(rightCol, width));
		}
		else {
			commands.add(new PrintCommand(alignment((byte) 0x00)));
			// The left text gets the width minus the right text's length as its budget, e.g. 22
			// columns beside a 10-character value.
			String s = StringUtils.fitWidth(leftCol, width - rightCol.length(), width -
					rightCol.length(), ' ');
			commands.add(leftBold ? new PrintCommand(boldOn()) : new PrintCommand(boldOff()));
			commands.add(new PrintCommand(kanjiOn()));
			commands.add(new PrintCommand(codePage((byte) 0xFF)));
			// No feed follows the left text; the single feed after the right text ends the shared
			// line.
			commands.add(new PrintCommand(s.getBytes()));
			commands.add(rightBold ? new PrintCommand(boldOn()) : new PrintCommand(boldOff()));
			commands.add(new PrintCommand(kanjiOn()));
			commands.add(new PrintCommand(codePage((byte) 0xFF)));
			commands.add(new PrintCommand(rightCol.getBytes()));
			commands.add(new PrintCommand(lineFeedBytes(1)));
		}
		return commands;
	}
	
	/**
	 * Null or empty text returns an empty list with no style commands; otherwise alignment is 0x01
	 * when centred and 0x00 when not.
	 */
	static public List<PrintCommand> buildText(String text, boolean bold, boolean center, boolean doubleSize){
		List<PrintCommand> commands = new ArrayList<PrintCommand>();
		
		if(text == null || text.length() == 0)
			return commands;

		int width = doubleSize ? wideLineWidth : lineWidth;

		commands.add(bold ? new PrintCommand(boldOn()) : new PrintCommand(boldOff()));
		commands.add(center ? new PrintCommand(alignment((byte) 0x01)) : new PrintCommand(alignment((byte) 0x00)));
		commands.add(doubleSize ? new PrintCommand(setCharSize((byte) wideStyle)) : new PrintCommand(setCharSize((byte) normalStyle)));
		
		commands.addAll(wrappedText(text, width));
		return commands;
	}
	
	static public List<PrintCommand> feedThreeLines(){
		List<PrintCommand> commands = new ArrayList<PrintCommand>();
		commands.add(new PrintCommand(lineFeedBytes(3)));
		return commands;
	}		
 
	/**
	 * A negative count throws NegativeArraySizeException in lineFeedBytes; zero gives a command
	 * with no bytes.
	 */
	static public List<PrintCommand> feedLines(int lines){
		List<PrintCommand> commands = new ArrayList<PrintCommand>();
		commands.add(new PrintCommand(lineFeedBytes(lines)));
		return commands;
	}
	
	static private byte[] boldOff(){
		return new byte[] { 
				(byte)0x1B, (byte)0x45, (byte)0x00 
		};
	}
	
	static private byte[] boldOn(){
		return new byte[] { 
				(byte)0x1B, (byte)0x45, (byte)0x01 
		};
	}	
	
	static private byte[] setCharSize(byte size){
		return new byte[] { 
				(byte)0x1D, (byte)0x21, size 
		};
	}
	
	static private byte[] initBytes(){
		return new byte[] { 
				(byte)0x1B, (byte)0x40 
		};
	}
	
	static private byte[] lineFeedBytes(int length) {
		byte[] bytes = new byte[length];
		for(int i=0; i<length; i++){
			bytes[i] = (byte) 0x0A;
		}
		return bytes;
	}
	
	/*
	 bar code printing:
		0x1D 0x48 m		HRI characters selection
			0 			not printed
			1			above bar code
			2 			below bar code
			3 			above and below bar code
		
	 */
	static private byte[] barcodeBytes(String content, int type, int threshold, int width, int HRItype){
		// Types outside 0–10 yield only a line feed. An out-of-range width, HRI setting or height
		// falls back to 2, 0 or 0xA2 instead of failing.
		if(type<0 || type>10)
			return lineFeedBytes(1);	// guard against incorrect parameter values
		if(width<2 || width>6)
			width = 2;
		if(HRItype<0 || HRItype>3)
			HRItype = 0;
		if(threshold<1 || threshold>255)
			threshold = 0xA2;
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		try {
			// HRI characters printing type selection 
			byte[] hri = new byte[]{0x1D, 0x66, 0x01, 0x1D, 0x48, (byte) HRItype}; 
			os.write(hri);

			// bar code width (module width): 2, 3, 4, 5, 6 / dots
			byte[] barwidth = new byte[]{0x1D, 0x77, (byte) width};
			os.write(barwidth);
			
			// bar code height: 1 .. 255 /dots
			byte[] barheight = new byte[]{0x1D, 0x68, (byte) threshold};
			os.write(barheight);
			
			// end with a line feed
			os.write(0x0A);
			
			// The length byte counts UTF-8 bytes, not characters. Null content throws inside the
			// try, so the catch prints the trace and returns the setup bytes already written, with
			// no barcode data.
			byte[] barcodeContent = content.getBytes(StandardCharsets.UTF_8);
			// print barcode
			if (type > 7) {
				 // For types 8–10 the length covers the two bytes 0x7B and the selector plus the
				 // data, hence +2. Type 8, as used by barcode(), gives selector 65, and 12 data
				 // bytes give length 14.
				 byte[] newTypeBarcodeCmd = new byte[]{0x1D, 0x6B, 0x49, (byte) (barcodeContent.length + 2), 0x7B, (byte)(65+type-8)};
				 os.write(newTypeBarcodeCmd);
			}
			else {
				byte[] normalTypeBarcodeCmd = new byte[]{0x1D, 0x6B, (byte)(65+type), (byte) barcodeContent.length};
				os.write(normalTypeBarcodeCmd);
			}
				os.write(barcodeContent);
				
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return os.toByteArray();
	}
	
	static private byte[] alignment(byte align){
		return new byte[]{0x1B, 0x61, align};
	}
	
	static private byte[] codePage(byte page){
		return new byte[]{0x1C, 0x43, page};
	}
	
	static private byte[] kanjiOn(){
		return new byte[]{0x1C, 0x26};
	}
	
	protected static class PrintCommand {
		private byte[] bytes;
		
		PrintCommand(byte[] bytes) {
			this.bytes = bytes;
		}

		public byte[] getBytes() {
			return bytes;
		}
	}	
}
