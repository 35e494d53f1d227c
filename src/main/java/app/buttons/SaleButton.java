/*
 * Names every button of the sale screen as an enum constant and translates each one into the
 * Android view ID it is drawn on, plus, for the D buttons, the zero-based group it belongs to. The
 * D buttons come in six parallel sets of thirty positions. getResourceId folds all six copies of
 * one position onto a single view ID, while getGroupIndex tells the sets apart, so a caller needs
 * both results to know which logical button a shared view stands for. Both methods are plain
 * switches over this, with no shared state, and may be called in any order. Constants they do not
 * list fall through to a sentinel: -1 for the group and 0 for the view ID.
 */
package app.buttons;

import pl.com.galnolix.android.andropos.R;

/**
 * Constant order fixes ordinal() and the order of values(). The two switches below match constants
 * by name, so reordering constants does not change what they return.
 */
public enum SaleButton {
	/**
	 * Has no case in either switch, so it yields group -1 and resource ID 0.
	 */
	btn_sale_Null,
	/**
	 * Eleven A constants, A1 to A9 and then AA and AB, each map one to one onto a view ID of the
	 * same name.
	 */
	btn_sale_A1, btn_sale_A2, btn_sale_A3, btn_sale_A4, btn_sale_A5, btn_sale_A6, btn_sale_A7, btn_sale_A8, btn_sale_A9, btn_sale_AA, btn_sale_AB,
	/**
	 * B1 and B2 have no case in getResourceId and get 0 from it, just as btn_sale_Null does; B3 to
	 * B8 map onto same-named view IDs.
	 */
	btn_sale_B1,btn_sale_B2,btn_sale_B3, btn_sale_B4, btn_sale_B5, btn_sale_B6, btn_sale_B7, btn_sale_B8, 
	/**
	 * BA to BH continue the B row with letters after B8 and, like B3 to B8, map onto view IDs of
	 * the same name.
	 */
	btn_sale_BA,btn_sale_BB,btn_sale_BC,btn_sale_BD,btn_sale_BE,btn_sale_BF,btn_sale_BG, btn_sale_BH,
	
	// 1. grupa
	btn_sale_D1,btn_sale_D2,btn_sale_D3,btn_sale_D4,btn_sale_D5,btn_sale_D6,btn_sale_D07,btn_sale_D08,
	/**
	 * Each group holds thirty positions: D1 to D6 without padding, then D07 to D30 with two
	 * digits. A position keeps the same stem in every group, such as D07 here and D07_2 or D07_3
	 * below, and that stem alone ties the copies to one view ID.
	 */
	btn_sale_D09,btn_sale_D10,btn_sale_D11,btn_sale_D12,btn_sale_D13,btn_sale_D14,btn_sale_D15,btn_sale_D16,
	btn_sale_D17,btn_sale_D18,btn_sale_D19,btn_sale_D20,btn_sale_D21,btn_sale_D22,btn_sale_D23,btn_sale_D24,
	btn_sale_D25,btn_sale_D26,btn_sale_D27,btn_sale_D28,btn_sale_D29,btn_sale_D30,
	// 2. grupa
	btn_sale_D1_2,btn_sale_D2_2,btn_sale_D3_2,btn_sale_D4_2,btn_sale_D5_2,btn_sale_D6_2,btn_sale_D07_2,btn_sale_D08_2,
	/**
	 * The _2 suffix marks the second set, so btn_sale_D14_2 is position 14 with group index 1, yet
	 * it shares R.id.btn_sale_D14 with btn_sale_D14.
	 */
	btn_sale_D09_2,btn_sale_D10_2,btn_sale_D11_2,btn_sale_D12_2,btn_sale_D13_2,btn_sale_D14_2,btn_sale_D15_2,btn_sale_D16_2,
	btn_sale_D17_2,btn_sale_D18_2,btn_sale_D19_2,btn_sale_D20_2,btn_sale_D21_2,btn_sale_D22_2,btn_sale_D23_2,btn_sale_D24_2,
	btn_sale_D25_2,btn_sale_D26_2,btn_sale_D27_2,btn_sale_D28_2,btn_sale_D29_2,btn_sale_D30_2,
	// 3. grupa
	btn_sale_D1_3,btn_sale_D2_3,btn_sale_D3_3,btn_sale_D4_3,btn_sale_D5_3,btn_sale_D6_3,btn_sale_D07_3,btn_sale_D08_3,
	/**
	 * Groups 3 to 6 repeat the same thirty stems with suffixes _3 to _6, and getGroupIndex returns
	 * the suffix minus one, so _6 gives 5.
	 */
	btn_sale_D09_3,btn_sale_D10_3,btn_sale_D11_3,btn_sale_D12_3,btn_sale_D13_3,btn_sale_D14_3,btn_sale_D15_3,btn_sale_D16_3,
	btn_sale_D17_3,btn_sale_D18_3,btn_sale_D19_3,btn_sale_D20_3,btn_sale_D21_3,btn_sale_D22_3,btn_sale_D23_3,btn_sale_D24_3,
	btn_sale_D25_3,btn_sale_D26_3,btn_sale_D27_3,btn_sale_D28_3,btn_sale_D29_3,btn_sale_D30_3,
	// 4. grupa
	btn_sale_D1_4,btn_sale_D2_4,btn_sale_D3_4,btn_sale_D4_4,btn_sale_D5_4,btn_sale_D6_4,btn_sale_D07_4,btn_sale_D08_4,
	btn_sale_D09_4,btn_sale_D10_4,btn_sale_D11_4,btn_sale_D12_4,btn_sale_D13_4,btn_sale_D14_4,btn_sale_D15_4,btn_sale_D16_4,
	btn_sale_D17_4,btn_sale_D18_4,btn_sale_D19_4,btn_sale_D20_4,btn_sale_D21_4,btn_sale_D22_4,btn_sale_D23_4,btn_sale_D24_4,
	btn_sale_D25_4,btn_sale_D26_4,btn_sale_D27_4,btn_sale_D28_4,btn_sale_D29_4,btn_sale_D30_4,
	// 5. grupa
	btn_sale_D1_5,btn_sale_D2_5,btn_sale_D3_5,btn_sale_D4_5,btn_sale_D5_5,btn_sale_D6_5,btn_sale_D07_5,btn_sale_D08_5,
	btn_sale_D09_5,btn_sale_D10_5,btn_sale_D11_5,btn_sale_D12_5,btn_sale_D13_5,btn_sale_D14_5,btn_sale_D15_5,btn_sale_D16_5,
	btn_sale_D17_5,btn_sale_D18_5,btn_sale_D19_5,btn_sale_D20_5,btn_sale_D21_5,btn_sale_D22_5,btn_sale_D23_5,btn_sale_D24_5,
	btn_sale_D25_5,btn_sale_D26_5,btn_sale_D27_5,btn_sale_D28_5,btn_sale_D29_5,btn_sale_D30_5,
	// 6. grupa
	btn_sale_D1_6,btn_sale_D2_6,btn_sale_D3_6,btn_sale_D4_6,btn_sale_D5_6,btn_sale_D6_6,btn_sale_D07_6,btn_sale_D08_6,
	btn_sale_D09_6,btn_sale_D10_6,btn_sale_D11_6,btn_sale_D12_6,btn_sale_D13_6,btn_sale_D14_6,btn_sale_D15_6,btn_sale_D16_6,
	btn_sale_D17_6,btn_sale_D18_6,btn_sale_D19_6,btn_sale_D20_6,btn_sale_D21_6,btn_sale_D22_6,btn_sale_D23_6,btn_sale_D24_6,
	btn_sale_D25_6,btn_sale_D26_6,btn_sale_D27_6,btn_sale_D28_6,btn_sale_D29_6,btn_sale_D30_6,
	
	
	
	/**
	 * Fifty-five S constants, S01 to S55, each map in getResourceId onto a view ID spelled
	 * btn_sale_sysb_ plus the same two digits, for example btn_sale_S07 to R.id.btn_sale_sysb_07.
	 */
	btn_sale_S01,
	btn_sale_S02,
	btn_sale_S03,
	btn_sale_S04,
	btn_sale_S05,
	btn_sale_S06,
	btn_sale_S07,
	btn_sale_S08,
	btn_sale_S09,
	btn_sale_S10,
	btn_sale_S11,
	btn_sale_S12,
	btn_sale_S13,
	btn_sale_S14,
	btn_sale_S15,
	btn_sale_S16,
	btn_sale_S17,
	btn_sale_S18,
	btn_sale_S19,
	btn_sale_S20,
	btn_sale_S21,
	btn_sale_S22,
	btn_sale_S23,
	btn_sale_S24,
	btn_sale_S25,
	btn_sale_S26,
	btn_sale_S27,
	btn_sale_S28,
	btn_sale_S29,
	btn_sale_S30,
	btn_sale_S31,
	btn_sale_S32,
	btn_sale_S33,
	btn_sale_S34,
	btn_sale_S35,
	btn_sale_S36,
	btn_sale_S37,
	btn_sale_S38,
	btn_sale_S39,
	btn_sale_S40,
	btn_sale_S41,
	btn_sale_S42,
	btn_sale_S43,
	btn_sale_S44,
	btn_sale_S45,
	btn_sale_S46,
	btn_sale_S47,
	btn_sale_S48,
	btn_sale_S49,
	btn_sale_S50,
	btn_sale_S51,
	btn_sale_S52,
	btn_sale_S53,
	btn_sale_S54,
	/**
	 * A new constant after S55 would need its own case in getResourceId, or it would return 0 from
	 * it.
	 */
	btn_sale_S55,
	
	/**
	 * Eleven k17 constants, Di0 to Di9 and DiD, map onto view IDs with identical names.
	 */
	btn_k17_Di0,
	btn_k17_Di1,
	btn_k17_Di2,
	btn_k17_Di3,
	btn_k17_Di4,
	btn_k17_Di5,
	btn_k17_Di6,
	btn_k17_Di7,
	btn_k17_Di8,
	btn_k17_Di9,
	btn_k17_DiD,
	
	/**
	 * The table constants use a btn_table_ prefix, but their view IDs are named btn_sale_T1 to
	 * btn_sale_T6.
	 */
	btn_table_T1,
	btn_table_T2,
	btn_table_T3,
	btn_table_T4,
	btn_table_T5,
	btn_table_T6,
	;
	/**
	 * Returns the zero-based group of a D button, which is the group number in the comments minus
	 * one, so group 1 gives 0 and group 6 gives 5. Unsuffixed D constants belong to group 0. Every
	 * A, B, S, k17, table and Null constant gets -1, which separates grouped D buttons from all
	 * the others.
	 */
	public int getGroupIndex() {
		// The switch has no default, so any constant left out of every case list drops through to
		// the final return. Java raises no error for an unlisted enum constant here, so a new D
		// constant must be added by hand.
		switch(this) {
			// 1. grupa
			case btn_sale_D1:case btn_sale_D2:case btn_sale_D3:case btn_sale_D4:case btn_sale_D5:case btn_sale_D6:case btn_sale_D07:case btn_sale_D08:
			case btn_sale_D09:case btn_sale_D10:case btn_sale_D11:case btn_sale_D12:case btn_sale_D13:case btn_sale_D14:case btn_sale_D15:case btn_sale_D16:
			case btn_sale_D17:case btn_sale_D18:case btn_sale_D19:case btn_sale_D20:case btn_sale_D21:case btn_sale_D22:case btn_sale_D23:case btn_sale_D24:
			case btn_sale_D25:case btn_sale_D26:case btn_sale_D27:case btn_sale_D28:case btn_sale_D29:case btn_sale_D30:
				// Example: btn_sale_D09 lands here and yields 0.
				return 0;
			// 2. grupa
			case btn_sale_D1_2:case btn_sale_D2_2:case btn_sale_D3_2:case btn_sale_D4_2:case btn_sale_D5_2:case btn_sale_D6_2:case btn_sale_D07_2:case btn_sale_D08_2:
			case btn_sale_D09_2:case btn_sale_D10_2:case btn_sale_D11_2:case btn_sale_D12_2:case btn_sale_D13_2:case btn_sale_D14_2:case btn_sale_D15_2:case btn_sale_D16_2:
			case btn_sale_D17_2:case btn_sale_D18_2:case btn_sale_D19_2:case btn_sale_D20_2:case btn_sale_D21_2:case btn_sale_D22_2:case btn_sale_D23_2:case btn_sale_D24_2:
			case btn_sale_D25_2:case btn_sale_D26_2:case btn_sale_D27_2:case btn_sale_D28_2:case btn_sale_D29_2:case btn_sale_D30_2:
				return 1;
			// 3. grupa
			case btn_sale_D1_3:case btn_sale_D2_3:case btn_sale_D3_3:case btn_sale_D4_3:case btn_sale_D5_3:case btn_sale_D6_3:case btn_sale_D07_3:case btn_sale_D08_3:
			case btn_sale_D09_3:case btn_sale_D10_3:case btn_sale_D11_3:case btn_sale_D12_3:case btn_sale_D13_3:case btn_sale_D14_3:case btn_sale_D15_3:case btn_sale_D16_3:
			case btn_sale_D17_3:case btn_sale_D18_3:case btn_sale_D19_3:case btn_sale_D20_3:case btn_sale_D21_3:case btn_sale_D22_3:case btn_sale_D23_3:case btn_sale_D24_3:
			case btn_sale_D25_3:case btn_sale_D26_3:case btn_sale_D27_3:case btn_sale_D28_3:case btn_sale_D29_3:case btn_sale_D30_3:
				// Example: btn_sale_D14_3 lands here and yields 2.
				return 2;
			// 4. grupa
			case btn_sale_D1_4:case btn_sale_D2_4:case btn_sale_D3_4:case btn_sale_D4_4:case btn_sale_D5_4:case btn_sale_D6_4:case btn_sale_D07_4:case btn_sale_D08_4:
			case btn_sale_D09_4:case btn_sale_D10_4:case btn_sale_D11_4:case btn_sale_D12_4:case btn_sale_D13_4:case btn_sale_D14_4:case btn_sale_D15_4:case btn_sale_D16_4:
			case btn_sale_D17_4:case btn_sale_D18_4:case btn_sale_D19_4:case btn_sale_D20_4:case btn_sale_D21_4:case btn_sale_D22_4:case btn_sale_D23_4:case btn_sale_D24_4:
			case btn_sale_D25_4:case btn_sale_D26_4:case btn_sale_D27_4:case btn_sale_D28_4:case btn_sale_D29_4:case btn_sale_D30_4:
				return 3;
			// 5. grupa
			case btn_sale_D1_5:case btn_sale_D2_5:case btn_sale_D3_5:case btn_sale_D4_5:case btn_sale_D5_5:case btn_sale_D6_5:case btn_sale_D07_5:case btn_sale_D08_5:
			case btn_sale_D09_5:case btn_sale_D10_5:case btn_sale_D11_5:case btn_sale_D12_5:case btn_sale_D13_5:case btn_sale_D14_5:case btn_sale_D15_5:case btn_sale_D16_5:
			case btn_sale_D17_5:case btn_sale_D18_5:case btn_sale_D19_5:case btn_sale_D20_5:case btn_sale_D21_5:case btn_sale_D22_5:case btn_sale_D23_5:case btn_sale_D24_5:
			case btn_sale_D25_5:case btn_sale_D26_5:case btn_sale_D27_5:case btn_sale_D28_5:case btn_sale_D29_5:case btn_sale_D30_5:
				return 4;
			// 6. grupa
			case btn_sale_D1_6:case btn_sale_D2_6:case btn_sale_D3_6:case btn_sale_D4_6:case btn_sale_D5_6:case btn_sale_D6_6:case btn_sale_D07_6:case btn_sale_D08_6:
			case btn_sale_D09_6:case btn_sale_D10_6:case btn_sale_D11_6:case btn_sale_D12_6:case btn_sale_D13_6:case btn_sale_D14_6:case btn_sale_D15_6:case btn_sale_D16_6:
			case btn_sale_D17_6:case btn_sale_D18_6:case btn_sale_D19_6:case btn_sale_D20_6:case btn_sale_D21_6:case btn_sale_D22_6:case btn_sale_D23_6:case btn_sale_D24_6:
			case btn_sale_D25_6:case btn_sale_D26_6:case btn_sale_D27_6:case btn_sale_D28_6:case btn_sale_D29_6:case btn_sale_D30_6:
				// This is the highest index, so with six groups the valid results run from 0 to 5.
				return 5;
		
		}
		// Reached by every constant that is not a D button, including btn_sale_Null.
		return -1;
	}
	/**
	 * Returns the R.id value of the view a constant is shown on. For D buttons the result ignores
	 * the group: all six copies of one position return the same ID, so the group has to come from
	 * getGroupIndex. For example, btn_sale_D14_3 and btn_sale_D14 both give R.id.btn_sale_D14.
	 */
	public int getResourceId() {
		// Single-label cases return at once, so nothing falls through between them. In the D block
		// the stacked labels fall through on purpose to reach one shared return.
		switch(this) {
		case btn_sale_A1: return R.id.btn_sale_A1;
		case btn_sale_A2: return R.id.btn_sale_A2;
		case btn_sale_A3: return R.id.btn_sale_A3;
		case btn_sale_A4: return R.id.btn_sale_A4;
		case btn_sale_A5: return R.id.btn_sale_A5;
		case btn_sale_A6: return R.id.btn_sale_A6;
		case btn_sale_A7: return R.id.btn_sale_A7;
		case btn_sale_A8: return R.id.btn_sale_A8;
		case btn_sale_A9: return R.id.btn_sale_A9;
		case btn_sale_AA: return R.id.btn_sale_AA;
		case btn_sale_AB: return R.id.btn_sale_AB;
		// The B cases start at B3, so B1 and B2 reach the default.
		case btn_sale_B3: return R.id.btn_sale_B3;
		case btn_sale_B4: return R.id.btn_sale_B4;
		case btn_sale_B5: return R.id.btn_sale_B5;
		case btn_sale_B6: return R.id.btn_sale_B6;
		case btn_sale_B7: return R.id.btn_sale_B7;
		case btn_sale_B8: return R.id.btn_sale_B8;
		case btn_sale_BA: return R.id.btn_sale_BA;
		case btn_sale_BB: return R.id.btn_sale_BB;
		case btn_sale_BC: return R.id.btn_sale_BC;
		case btn_sale_BD: return R.id.btn_sale_BD;
		case btn_sale_BE: return R.id.btn_sale_BE;
		case btn_sale_BF: return R.id.btn_sale_BF;
		case btn_sale_BG: return R.id.btn_sale_BG;
		case btn_sale_BH: return R.id.btn_sale_BH;
		
		// przyciski D wszystkich grup dzielą te same widoki
		case btn_sale_D1:case btn_sale_D1_2:case btn_sale_D1_3:case btn_sale_D1_4:case btn_sale_D1_5:case btn_sale_D1_6:return R.id.btn_sale_D1;
		case btn_sale_D2:case btn_sale_D2_2:case btn_sale_D2_3:case btn_sale_D2_4:case btn_sale_D2_5:case btn_sale_D2_6:return R.id.btn_sale_D2;
		case btn_sale_D3:case btn_sale_D3_2:case btn_sale_D3_3:case btn_sale_D3_4:case btn_sale_D3_5:case btn_sale_D3_6:return R.id.btn_sale_D3;
		case btn_sale_D4:case btn_sale_D4_2:case btn_sale_D4_3:case btn_sale_D4_4:case btn_sale_D4_5:case btn_sale_D4_6:return R.id.btn_sale_D4;
		case btn_sale_D5:case btn_sale_D5_2:case btn_sale_D5_3:case btn_sale_D5_4:case btn_sale_D5_5:case btn_sale_D5_6:return R.id.btn_sale_D5;
		case btn_sale_D6:case btn_sale_D6_2:case btn_sale_D6_3:case btn_sale_D6_4:case btn_sale_D6_5:case btn_sale_D6_6:return R.id.btn_sale_D6;
		// From position 7 the stems carry a leading zero, D07 to D09, and the view IDs use the
		// same spelling, such as R.id.btn_sale_D07.
		case btn_sale_D07:case btn_sale_D07_2:case btn_sale_D07_3:case btn_sale_D07_4:case btn_sale_D07_5:case btn_sale_D07_6:return R.id.btn_sale_D07;
		case btn_sale_D08:case btn_sale_D08_2:case btn_sale_D08_3:case btn_sale_D08_4:case btn_sale_D08_5:case btn_sale_D08_6:return R.id.btn_sale_D08;
		case btn_sale_D09:case btn_sale_D09_2:case btn_sale_D09_3:case btn_sale_D09_4:case btn_sale_D09_5:case btn_sale_D09_6:return R.id.btn_sale_D09;
		case btn_sale_D10:case btn_sale_D10_2:case btn_sale_D10_3:case btn_sale_D10_4:case btn_sale_D10_5:case btn_sale_D10_6:return R.id.btn_sale_D10;
		case btn_sale_D11:case btn_sale_D11_2:case btn_sale_D11_3:case btn_sale_D11_4:case btn_sale_D11_5:case btn_sale_D11_6:return R.id.btn_sale_D11;
		case btn_sale_D12:case btn_sale_D12_2:case btn_sale_D12_3:case btn_sale_D12_4:case btn_sale_D12_5:case btn_sale_D12_6:return R.id.btn_sale_D12;
		case btn_sale_D13:case btn_sale_D13_2:case btn_sale_D13_3:case btn_sale_D13_4:case btn_sale_D13_5:case btn_sale_D13_6:return R.id.btn_sale_D13;
		case btn_sale_D14:case btn_sale_D14_2:case btn_sale_D14_3:case btn_sale_D14_4:case btn_sale_D14_5:case btn_sale_D14_6:return R.id.btn_sale_D14;
		case btn_sale_D15:case btn_sale_D15_2:case btn_sale_D15_3:case btn_sale_D15_4:case btn_sale_D15_5:case btn_sale_D15_6:return R.id.btn_sale_D15;
		case btn_sale_D16:case btn_sale_D16_2:case btn_sale_D16_3:case btn_sale_D16_4:case btn_sale_D16_5:case btn_sale_D16_6:return R.id.btn_sale_D16;
		case btn_sale_D17:case btn_sale_D17_2:case btn_sale_D17_3:case btn_sale_D17_4:case btn_sale_D17_5:case btn_sale_D17_6:return R.id.btn_sale_D17;
		case btn_sale_D18:case btn_sale_D18_2:case btn_sale_D18_3:case btn_sale_D18_4:case btn_sale_D18_5:case btn_sale_D18_6:return R.id.btn_sale_D18;
		case btn_sale_D19:case btn_sale_D19_2:case btn_sale_D19_3:case btn_sale_D19_4:case btn_sale_D19_5:case btn_sale_D19_6:return R.id.btn_sale_D19;
		case btn_sale_D20:case btn_sale_D20_2:case btn_sale_D20_3:case btn_sale_D20_4:case btn_sale_D20_5:case btn_sale_D20_6:return R.id.btn_sale_D20;
		case btn_sale_D21:case btn_sale_D21_2:case btn_sale_D21_3:case btn_sale_D21_4:case btn_sale_D21_5:case btn_sale_D21_6:return R.id.btn_sale_D21;
		case btn_sale_D22:case btn_sale_D22_2:case btn_sale_D22_3:case btn_sale_D22_4:case btn_sale_D22_5:case btn_sale_D22_6:return R.id.btn_sale_D22;
		case btn_sale_D23:case btn_sale_D23_2:case btn_sale_D23_3:case btn_sale_D23_4:case btn_sale_D23_5:case btn_sale_D23_6:return R.id.btn_sale_D23;
		case btn_sale_D24:case btn_sale_D24_2:case btn_sale_D24_3:case btn_sale_D24_4:case btn_sale_D24_5:case btn_sale_D24_6:return R.id.btn_sale_D24;
		case btn_sale_D25:case btn_sale_D25_2:case btn_sale_D25_3:case btn_sale_D25_4:case btn_sale_D25_5:case btn_sale_D25_6:return R.id.btn_sale_D25;
		case btn_sale_D26:case btn_sale_D26_2:case btn_sale_D26_3:case btn_sale_D26_4:case btn_sale_D26_5:case btn_sale_D26_6:return R.id.btn_sale_D26;
		case btn_sale_D27:case btn_sale_D27_2:case btn_sale_D27_3:case btn_sale_D27_4:case btn_sale_D27_5:case btn_sale_D27_6:return R.id.btn_sale_D27;
		case btn_sale_D28:case btn_sale_D28_2:case btn_sale_D28_3:case btn_sale_D28_4:case btn_sale_D28_5:case btn_sale_D28_6:return R.id.btn_sale_D28;
		case btn_sale_D29:case btn_sale_D29_2:case btn_sale_D29_3:case btn_sale_D29_4:case btn_sale_D29_5:case btn_sale_D29_6:return R.id.btn_sale_D29;
		// Position 30 closes the D block. A seventh group would need its label added to each of
		// these thirty lines and a new block in getGroupIndex.
		case btn_sale_D30:case btn_sale_D30_2:case btn_sale_D30_3:case btn_sale_D30_4:case btn_sale_D30_5:case btn_sale_D30_6:return R.id.btn_sale_D30;
		
		// The S constant names differ from their sysb view ID names, so each pairing has to be
		// listed and cannot be built from name().
		case btn_sale_S01: return R.id.btn_sale_sysb_01;
		case btn_sale_S02: return R.id.btn_sale_sysb_02;
		case btn_sale_S03: return R.id.btn_sale_sysb_03;
		case btn_sale_S04: return R.id.btn_sale_sysb_04;
		case btn_sale_S05: return R.id.btn_sale_sysb_05;
		case btn_sale_S06: return R.id.btn_sale_sysb_06;
		case btn_sale_S07: return R.id.btn_sale_sysb_07;
		case btn_sale_S08: return R.id.btn_sale_sysb_08;
		case btn_sale_S09: return R.id.btn_sale_sysb_09;
		case btn_sale_S10: return R.id.btn_sale_sysb_10;
		case btn_sale_S11: return R.id.btn_sale_sysb_11;
		case btn_sale_S12: return R.id.btn_sale_sysb_12;
		case btn_sale_S13: return R.id.btn_sale_sysb_13;
		case btn_sale_S14: return R.id.btn_sale_sysb_14;
		case btn_sale_S15: return R.id.btn_sale_sysb_15;
		case btn_sale_S16: return R.id.btn_sale_sysb_16;
		case btn_sale_S17: return R.id.btn_sale_sysb_17;
		case btn_sale_S18: return R.id.btn_sale_sysb_18;
		case btn_sale_S19: return R.id.btn_sale_sysb_19;
		case btn_sale_S20: return R.id.btn_sale_sysb_20;
		case btn_sale_S21: return R.id.btn_sale_sysb_21;
		case btn_sale_S22: return R.id.btn_sale_sysb_22;
		case btn_sale_S23: return R.id.btn_sale_sysb_23;
		case btn_sale_S24: return R.id.btn_sale_sysb_24;
		case btn_sale_S25: return R.id.btn_sale_sysb_25;
		case btn_sale_S26: return R.id.btn_sale_sysb_26;
		case btn_sale_S27: return R.id.btn_sale_sysb_27;
		case btn_sale_S28: return R.id.btn_sale_sysb_28;
		case btn_sale_S29: return R.id.btn_sale_sysb_29;
		case btn_sale_S30: return R.id.btn_sale_sysb_30;
		case btn_sale_S31: return R.id.btn_sale_sysb_31;
		case btn_sale_S32: return R.id.btn_sale_sysb_32;
		case btn_sale_S33: return R.id.btn_sale_sysb_33;
		case btn_sale_S34: return R.id.btn_sale_sysb_34;
		case btn_sale_S35: return R.id.btn_sale_sysb_35;
		case btn_sale_S36: return R.id.btn_sale_sysb_36;
		case btn_sale_S37: return R.id.btn_sale_sysb_37;
		case btn_sale_S38: return R.id.btn_sale_sysb_38;
		case btn_sale_S39: return R.id.btn_sale_sysb_39;
		case btn_sale_S40: return R.id.btn_sale_sysb_40;
		case btn_sale_S41: return R.id.btn_sale_sysb_41;
		case btn_sale_S42: return R.id.btn_sale_sysb_42;
		case btn_sale_S43: return R.id.btn_sale_sysb_43;
		case btn_sale_S44: return R.id.btn_sale_sysb_44;
		case btn_sale_S45: return R.id.btn_sale_sysb_45;
		case btn_sale_S46: return R.id.btn_sale_sysb_46;
		case btn_sale_S47: return R.id.btn_sale_sysb_47;
		case btn_sale_S48: return R.id.btn_sale_sysb_48;
		case btn_sale_S49: return R.id.btn_sale_sysb_49;
		case btn_sale_S50: return R.id.btn_sale_sysb_50;
		case btn_sale_S51: return R.id.btn_sale_sysb_51;
		case btn_sale_S52: return R.id.btn_sale_sysb_52;
		case btn_sale_S53: return R.id.btn_sale_sysb_53;
		case btn_sale_S54: return R.id.btn_sale_sysb_54;
		case btn_sale_S55: return R.id.btn_sale_sysb_55;
		// Each k17 constant returns the view ID that has its own name.
		case btn_k17_Di0: return R.id.btn_k17_Di0;
		case btn_k17_Di1: return R.id.btn_k17_Di1;
		case btn_k17_Di2: return R.id.btn_k17_Di2;
		case btn_k17_Di3: return R.id.btn_k17_Di3;
		case btn_k17_Di4: return R.id.btn_k17_Di4;
		case btn_k17_Di5: return R.id.btn_k17_Di5;
		case btn_k17_Di6: return R.id.btn_k17_Di6;
		case btn_k17_Di7: return R.id.btn_k17_Di7;
		case btn_k17_Di8: return R.id.btn_k17_Di8;
		case btn_k17_Di9: return R.id.btn_k17_Di9;
		case btn_k17_DiD: return R.id.btn_k17_DiD;
		// Table constants return btn_sale_T IDs despite their btn_table_ names.
		case btn_table_T1: return R.id.btn_sale_T1;
		case btn_table_T2: return R.id.btn_sale_T2;
		case btn_table_T3: return R.id.btn_sale_T3;
		case btn_table_T4: return R.id.btn_sale_T4;
		case btn_table_T5: return R.id.btn_sale_T5;
		case btn_table_T6: return R.id.btn_sale_T6;
		
		
		
		
		

		// Catches btn_sale_Null, btn_sale_B1, btn_sale_B2 and any constant added later without a
		// case. Android's generated resource IDs are never 0, so a 0 result always means that no
		// view is mapped.
		default: return 0;
		}
	}
}
