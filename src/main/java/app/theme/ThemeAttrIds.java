/*
 * Holds fixed tables of int ids, each an int array, together with int constants that name one
 * position in one of those arrays, so a slot can be read as
 * attrs40From01010034[attrs40From01010034Index32]. Everything is static and final and assigned
 * once when the class initializes; there are no methods and no call order to respect. A position
 * constant only means something against the array whose name it begins with, and its value equals
 * the number at the end of its own name. Adding, removing or reordering ids in an array shifts
 * every later slot, so the array's name and all its position constants must change with it.
 */
package app.theme;

/**
 * Attribute id sets, and the position of single attributes within those sets.
 * Each set is named after its size and its first attribute id; each position
 * constant is named after its set and the index it holds.
 */
public final class ThemeAttrIds {
	/**
	 * Value 32 matches the trailing number of its name, as every position constant here does.
	 * Traced: attrs40From01010034 runs from 0x01010034 at slot 0 to 0x7f040503 at slot 39, and
	 * slot 32 holds 0x7f04027d. As a static final int with a constant initializer, this value is
	 * copied into each class that reads it when that class is compiled, so a changed value only
	 * reaches callers after they are recompiled.
	 */
	public static final int attrs40From01010034Index32 = 0x00000020;
	/**
	 * Worked example: counting through attrs17From0101000e gives 0x0101000e, 0x7f04010e,
	 * 0x7f04010f, 0x7f040124, 0x7f040213 and 0x7f040220 in slots 0 to 5, so slot 6 holds
	 * 0x7f04023a.
	 */
	public static final int attrs17From0101000eIndex6 = 0x00000006;
	/**
	 * Slot 4 of attrs9From0101020d holds 0x7f0401dd; slots 1 to 4 run through four consecutive
	 * ids, 0x7f0401da to 0x7f0401dd.
	 */
	public static final int attrs9From0101020dIndex4 = 0x00000004;
	/**
	 * A position is not an offset from the first id. In attrs10From7f0401bc, slot 7 holds
	 * 0x7f0401c4, which is the first id plus 8, because the set steps from 0x7f0401c0 at slot 4
	 * straight to 0x7f0401c2 at slot 5.
	 */
	public static final int attrs10From7f0401bcIndex7 = 0x00000007;
	/**
	 * Slot 13 of attrs62From0101000e holds 0x7f040135: slots 0 to 2 are 0x0101000e, 0x0101009a and
	 * 0x01010150, and slots 3 to 13 run one by one from 0x7f04012b to 0x7f040135.
	 */
	public static final int attrs62From0101000eIndex13 = 0x0000000d;
	public static final int attrs40From01010034Index33 = 0x00000021;
	public static final int attrs17From0101000eIndex7 = 0x00000007;
	public static final int attrs9From0101020dIndex5 = 0x00000005;
	public static final int attrs10From7f0401bcIndex8 = 0x00000008;
	public static final int attrs62From0101000eIndex14 = 0x0000000e;
	public static final int attrs40From01010034Index34 = 0x00000022;
	public static final int attrs17From0101000eIndex8 = 0x00000008;
	public static final int attrs9From0101020dIndex6 = 0x00000006;
	public static final int attrs10From7f0401bcIndex9 = 0x00000009;
	public static final int attrs62From0101000eIndex15 = 0x0000000f;
	public static final int attrs40From01010034Index35 = 0x00000023;
	public static final int attrs17From0101000eIndex9 = 0x00000009;
	public static final int attrs9From0101020dIndex7 = 0x00000007;
	/**
	 * Slot 16 of attrs62From0101000e holds 0x7f0401c9, the third of the six consecutive ids
	 * 0x7f0401c7 to 0x7f0401cc that fill slots 14 to 19.
	 */
	public static final int attrs62From0101000eIndex16 = 0x00000010;
	/**
	 * Slot 37 of attrs40From01010034 holds 0x7f040484. The same id sits at slot 15 of
	 * attrs17From0101000e, so a position constant is only correct against the set named in it;
	 * since these are plain ints, the compiler cannot catch a constant used with the wrong array.
	 */
	public static final int attrs40From01010034Index37 = 0x00000025;
	public static final int attrs17From0101000eIndex10 = 0x0000000a;
	public static final int attrs9From0101020dIndex8 = 0x00000008;
	public static final int attrs62From0101000eIndex17 = 0x00000011;
	public static final int attrs40From01010034Index38 = 0x00000026;
	public static final int attrs17From0101000eIndex11 = 0x0000000b;
	public static final int attrs62From0101000eIndex18 = 0x00000012;
	/**
	 * Slot 0 of any set holds the id spelled in that set's name, here 0x01010440, which is why
	 * every constant ending in Index0 has the value 0.
	 */
	public static final int attrs12From01010440Index0 = 0x00000000;
	public static final int attrs40From01010034Index39 = 0x00000027;
	public static final int attrs17From0101000eIndex12 = 0x0000000c;
	/**
	 * Two sets start with 0x010101b7: attrs10From010101b7 and attrs20From010101b7. Their first
	 * four ids match, so Index0 to Index3 of either pick the same ids, but at slot 4 the ten-id
	 * set holds 0x7f04036a and the twenty-id set holds 0x010101e5; this constant belongs to the
	 * ten-id set.
	 */
	public static final int attrs10From010101b7Index0 = 0x00000000;
	public static final int attrs62From0101000eIndex19 = 0x00000013;
	public static final int attrs12From01010440Index1 = 0x00000001;
	public static final int attrs17From0101000eIndex15 = 0x0000000f;
	public static final int attrs10From010101b7Index1 = 0x00000001;
	/**
	 * The constants for attrs8From0101011f run from Index0 to Index7 and so reach all eight of its
	 * slots; Index7 selects 0x7f0403f8.
	 */
	public static final int attrs8From0101011fIndex0 = 0x00000000;
	public static final int attrs62From0101000eIndex20 = 0x00000014;
	public static final int attrs12From01010440Index2 = 0x00000002;
	/**
	 * Constants Index0 through Index6 for attrs7From7f040160 reach every one of its seven slots.
	 */
	public static final int attrs7From7f040160Index0 = 0x00000000;
	public static final int attrs17From0101000eIndex16 = 0x00000010;
	public static final int attrs10From010101b7Index2 = 0x00000002;
	public static final int attrs8From0101011fIndex1 = 0x00000001;
	public static final int attrs62From0101000eIndex21 = 0x00000015;
	public static final int attrs12From01010440Index3 = 0x00000003;
	public static final int attrs7From7f040160Index1 = 0x00000001;
	public static final int attrs10From010101b7Index3 = 0x00000003;
	public static final int attrs8From0101011fIndex2 = 0x00000002;
	public static final int attrs62From0101000eIndex22 = 0x00000016;
	public static final int attrs12From01010440Index4 = 0x00000004;
	public static final int attrs7From7f040160Index2 = 0x00000002;
	/**
	 * The only valid position in the one-id set attrs1From7f040119. The two-id set
	 * attrs2From7f040119 begins with the same id, so its Index0 picks the same value, while its
	 * slot 1 holds 0x7f04011a.
	 */
	public static final int attrs1From7f040119Index0 = 0x00000000;
	public static final int attrs10From010101b7Index4 = 0x00000004;
	public static final int attrs8From0101011fIndex3 = 0x00000003;
	public static final int attrs62From0101000eIndex23 = 0x00000017;
	public static final int attrs12From01010440Index5 = 0x00000005;
	public static final int attrs7From7f040160Index3 = 0x00000003;
	public static final int attrs10From010101b7Index5 = 0x00000005;
	public static final int attrs8From0101011fIndex4 = 0x00000004;
	public static final int attrs62From0101000eIndex24 = 0x00000018;
	public static final int attrs12From01010440Index6 = 0x00000006;
	public static final int attrs7From7f040160Index4 = 0x00000004;
	/**
	 * Both slots of attrs2From7f04037a have constants: Index0 gives 0x7f04037a and Index1 gives
	 * 0x7f0403d1.
	 */
	public static final int attrs2From7f04037aIndex0 = 0x00000000;
	public static final int attrs10From010101b7Index6 = 0x00000006;
	public static final int attrs8From0101011fIndex5 = 0x00000005;
	public static final int attrs62From0101000eIndex25 = 0x00000019;
	public static final int attrs12From01010440Index7 = 0x00000007;
	public static final int attrs7From7f040160Index5 = 0x00000005;
	public static final int attrs2From7f04037aIndex1 = 0x00000001;
	public static final int attrs10From010101b7Index7 = 0x00000007;
	public static final int attrs8From0101011fIndex6 = 0x00000006;
	public static final int attrs62From0101000eIndex26 = 0x0000001a;
	public static final int attrs12From01010440Index8 = 0x00000008;
	public static final int attrs7From7f040160Index6 = 0x00000006;
	public static final int attrs10From010101b7Index8 = 0x00000008;
	public static final int attrs8From0101011fIndex7 = 0x00000007;
	public static final int attrs62From0101000eIndex27 = 0x0000001b;
	public static final int attrs12From01010440Index9 = 0x00000009;
	public static final int attrs10From010101b7Index9 = 0x00000009;
	public static final int attrs62From0101000eIndex28 = 0x0000001c;
	public static final int attrs12From01010440Index10 = 0x0000000a;
	public static final int attrs17From7f04018bIndex0 = 0x00000000;
	public static final int attrs62From0101000eIndex29 = 0x0000001d;
	public static final int attrs17From7f04018bIndex1 = 0x00000001;
	/**
	 * attrs3From01010109 has a constant for each of its three slots, holding 0x01010109,
	 * 0x01010200 and 0x7f040263.
	 */
	public static final int attrs3From01010109Index0 = 0x00000000;
	public static final int attrs62From0101000eIndex30 = 0x0000001e;
	public static final int attrs17From7f04018bIndex2 = 0x00000002;
	public static final int attrs3From01010109Index1 = 0x00000001;
	/**
	 * Slot 1 of attrs2From7f04014e holds 0x7f04053e, which is also the single id of
	 * attrs1From7f04053e, so attrs2From7f04014eIndex1 and attrs1From7f04053eIndex0 reach the same
	 * id through different arrays.
	 */
	public static final int attrs2From7f04014eIndex0 = 0x00000000;
	public static final int attrs62From0101000eIndex31 = 0x0000001f;
	public static final int attrs17From7f04018bIndex3 = 0x00000003;
	public static final int attrs3From01010109Index2 = 0x00000002;
	public static final int attrs2From7f04014eIndex1 = 0x00000001;
	public static final int attrs62From0101000eIndex32 = 0x00000020;
	public static final int attrs40From01010034Index0 = 0x00000000;
	public static final int attrs17From7f04018bIndex4 = 0x00000004;
	public static final int attrs62From0101000eIndex33 = 0x00000021;
	public static final int attrs40From01010034Index1 = 0x00000001;
	public static final int attrs17From7f04018bIndex5 = 0x00000005;
	public static final int attrs1From7f04053eIndex0 = 0x00000000;
	public static final int attrs62From0101000eIndex34 = 0x00000022;
	public static final int attrs40From01010034Index2 = 0x00000002;
	public static final int attrs17From7f04018bIndex6 = 0x00000006;
	public static final int attrs62From0101000eIndex35 = 0x00000023;
	public static final int attrs40From01010034Index3 = 0x00000003;
	public static final int attrs17From7f04018bIndex7 = 0x00000007;
	/**
	 * The pair 0x7f04047c, 0x7f04047f that makes up attrs2From7f04047c also appears inside larger
	 * sets at other positions: slots 35 and 36 of attrs40From01010034, 52 and 53 of
	 * attrs62From0101000e, and 10 and 11 of attrs12From01010440.
	 */
	public static final int attrs2From7f04047cIndex0 = 0x00000000;
	public static final int attrs16From01010095Index0 = 0x00000000;
	public static final int attrs62From0101000eIndex36 = 0x00000024;
	public static final int attrs40From01010034Index4 = 0x00000004;
	public static final int attrs17From7f04018bIndex8 = 0x00000008;
	public static final int attrs2From7f04047cIndex1 = 0x00000001;
	public static final int attrs16From01010095Index1 = 0x00000001;
	public static final int attrs62From0101000eIndex37 = 0x00000025;
	public static final int attrs40From01010034Index5 = 0x00000005;
	public static final int attrs17From7f04018bIndex9 = 0x00000009;
	public static final int attrs16From01010095Index2 = 0x00000002;
	public static final int attrs62From0101000eIndex38 = 0x00000026;
	public static final int attrs40From01010034Index6 = 0x00000006;
	public static final int attrs17From7f04018bIndex10 = 0x0000000a;
	public static final int attrs2From0101057fIndex0 = 0x00000000;
	public static final int attrs16From01010095Index3 = 0x00000003;
	public static final int attrs62From0101000eIndex39 = 0x00000027;
	public static final int attrs40From01010034Index7 = 0x00000007;
	public static final int attrs17From7f04018bIndex11 = 0x0000000b;
	public static final int attrs2From0101057fIndex1 = 0x00000001;
	public static final int attrs16From01010095Index4 = 0x00000004;
	public static final int attrs62From0101000eIndex40 = 0x00000028;
	public static final int attrs40From01010034Index8 = 0x00000008;
	public static final int attrs17From7f04018bIndex12 = 0x0000000c;
	public static final int attrs16From01010095Index5 = 0x00000005;
	public static final int attrs62From0101000eIndex41 = 0x00000029;
	public static final int attrs40From01010034Index9 = 0x00000009;
	public static final int attrs17From7f04018bIndex13 = 0x0000000d;
	public static final int attrs20From010101b7Index0 = 0x00000000;
	/**
	 * Two three-id sets start with 0x01010034, so their names add their second id after Then.
	 * Index0 of either selects 0x01010034, but Index1 selects 0x0101057f here and 0x7f04021e in
	 * attrs3From01010034Then7f04021e.
	 */
	public static final int attrs3From01010034Then0101057fIndex0 = 0x00000000;
	public static final int attrs16From01010095Index6 = 0x00000006;
	public static final int attrs62From0101000eIndex42 = 0x0000002a;
	public static final int attrs40From01010034Index10 = 0x0000000a;
	public static final int attrs17From7f04018bIndex14 = 0x0000000e;
	public static final int attrs20From010101b7Index1 = 0x00000001;
	public static final int attrs3From01010034Then0101057fIndex1 = 0x00000001;
	public static final int attrs16From01010095Index7 = 0x00000007;
	public static final int attrs62From0101000eIndex43 = 0x0000002b;
	public static final int attrs40From01010034Index11 = 0x0000000b;
	public static final int attrs17From7f04018bIndex15 = 0x0000000f;
	public static final int attrs20From010101b7Index2 = 0x00000002;
	public static final int attrs3From01010034Then0101057fIndex2 = 0x00000002;
	public static final int attrs16From01010095Index8 = 0x00000008;
	public static final int attrs62From0101000eIndex44 = 0x0000002c;
	public static final int attrs40From01010034Index12 = 0x0000000c;
	public static final int attrs17From7f04018bIndex16 = 0x00000010;
	public static final int attrs20From010101b7Index3 = 0x00000003;
	public static final int attrs16From01010095Index9 = 0x00000009;
	public static final int attrs62From0101000eIndex45 = 0x0000002d;
	public static final int attrs40From01010034Index13 = 0x0000000d;
	public static final int attrs20From010101b7Index4 = 0x00000004;
	public static final int attrs16From01010095Index10 = 0x0000000a;
	public static final int attrs62From0101000eIndex46 = 0x0000002e;
	public static final int attrs40From01010034Index14 = 0x0000000e;
	public static final int attrs2From7f040392Index0 = 0x00000000;
	public static final int attrs20From010101b7Index5 = 0x00000005;
	/**
	 * Slot 12 of attrs16From01010095 holds 0x7f040258, the first id there that begins 0x7f04;
	 * slots 0 to 11 hold its twelve ids that begin 0x0101. Index14, further down, selects
	 * 0x7f0404e4.
	 */
	public static final int attrs16From01010095Index12 = 0x0000000c;
	public static final int attrs62From0101000eIndex47 = 0x0000002f;
	public static final int attrs40From01010034Index15 = 0x0000000f;
	public static final int attrs2From7f040392Index1 = 0x00000001;
	public static final int attrs20From010101b7Index6 = 0x00000006;
	public static final int attrs16From01010095Index14 = 0x0000000e;
	public static final int attrs62From0101000eIndex48 = 0x00000030;
	public static final int attrs40From01010034Index16 = 0x00000010;
	public static final int attrs20From010101b7Index7 = 0x00000007;
	public static final int attrs62From0101000eIndex49 = 0x00000031;
	/**
	 * Three sets start with 0x010100d4, of sizes 3, 8 and 21. This constant and its Index1 to
	 * Index7 siblings address the eight-id set attrs8From010100d4.
	 */
	public static final int attrs8From010100d4Index0 = 0x00000000;
	public static final int attrs40From01010034Index17 = 0x00000011;
	public static final int attrs20From010101b7Index8 = 0x00000008;
	public static final int attrs1From7f040500Index0 = 0x00000000;
	public static final int attrs62From0101000eIndex50 = 0x00000032;
	public static final int attrs8From010100d4Index1 = 0x00000001;
	public static final int attrs40From01010034Index18 = 0x00000012;
	public static final int attrs20From010101b7Index9 = 0x00000009;
	public static final int attrs62From0101000eIndex51 = 0x00000033;
	public static final int attrs8From010100d4Index2 = 0x00000002;
	public static final int attrs40From01010034Index19 = 0x00000013;
	public static final int attrs20From010101b7Index10 = 0x0000000a;
	/**
	 * Declaration order among these constants has no effect: each is an independent compile-time
	 * value, so slot 0 of attrs62From0101000e can be declared after slot 51.
	 */
	public static final int attrs62From0101000eIndex0 = 0x00000000;
	public static final int attrs62From0101000eIndex54 = 0x00000036;
	public static final int attrs8From010100d4Index3 = 0x00000003;
	public static final int attrs40From01010034Index20 = 0x00000014;
	public static final int attrs20From010101b7Index11 = 0x0000000b;
	public static final int attrs62From0101000eIndex1 = 0x00000001;
	public static final int attrs62From0101000eIndex55 = 0x00000037;
	public static final int attrs8From010100d4Index4 = 0x00000004;
	public static final int attrs40From01010034Index21 = 0x00000015;
	public static final int attrs20From010101b7Index12 = 0x0000000c;
	public static final int attrs62From0101000eIndex2 = 0x00000002;
	public static final int attrs62From0101000eIndex56 = 0x00000038;
	public static final int attrs8From010100d4Index5 = 0x00000005;
	public static final int attrs40From01010034Index22 = 0x00000016;
	public static final int attrs20From010101b7Index13 = 0x0000000d;
	public static final int attrs1From7f040120Index0 = 0x00000000;
	public static final int attrs62From0101000eIndex3 = 0x00000003;
	public static final int attrs62From0101000eIndex57 = 0x00000039;
	public static final int attrs8From010100d4Index6 = 0x00000006;
	public static final int attrs40From01010034Index23 = 0x00000017;
	public static final int attrs2From7f040119Index0 = 0x00000000;
	public static final int attrs20From010101b7Index14 = 0x0000000e;
	public static final int attrs62From0101000eIndex4 = 0x00000004;
	public static final int attrs62From0101000eIndex58 = 0x0000003a;
	public static final int attrs8From010100d4Index7 = 0x00000007;
	public static final int attrs40From01010034Index24 = 0x00000018;
	public static final int attrs2From7f040119Index1 = 0x00000001;
	public static final int attrs20From010101b7Index15 = 0x0000000f;
	public static final int attrs62From0101000eIndex5 = 0x00000005;
	public static final int attrs62From0101000eIndex59 = 0x0000003b;
	public static final int attrs40From01010034Index25 = 0x00000019;
	/**
	 * Slot 18 of attrs20From010101b7 holds 0x7f0404ad, and slot 19, its last, holds 0x7f0404ae;
	 * that same pair makes up the whole of attrs2From7f0404ad.
	 */
	public static final int attrs20From010101b7Index18 = 0x00000012;
	public static final int attrs10From7f0401bcIndex0 = 0x00000000;
	public static final int attrs62From0101000eIndex6 = 0x00000006;
	public static final int attrs62From0101000eIndex60 = 0x0000003c;
	public static final int attrs40From01010034Index26 = 0x0000001a;
	public static final int attrs17From0101000eIndex0 = 0x00000000;
	public static final int attrs20From010101b7Index19 = 0x00000013;
	public static final int attrs10From7f0401bcIndex1 = 0x00000001;
	public static final int attrs62From0101000eIndex7 = 0x00000007;
	public static final int attrs62From0101000eIndex61 = 0x0000003d;
	public static final int attrs2From7f0403caIndex0 = 0x00000000;
	public static final int attrs40From01010034Index27 = 0x0000001b;
	public static final int attrs17From0101000eIndex1 = 0x00000001;
	public static final int attrs10From7f0401bcIndex2 = 0x00000002;
	public static final int attrs62From0101000eIndex8 = 0x00000008;
	public static final int attrs2From7f0403caIndex1 = 0x00000001;
	public static final int attrs40From01010034Index28 = 0x0000001c;
	public static final int attrs17From0101000eIndex2 = 0x00000002;
	public static final int attrs10From7f0401bcIndex3 = 0x00000003;
	public static final int attrs62From0101000eIndex9 = 0x00000009;
	public static final int attrs3From01010034Then7f04021eIndex0 = 0x00000000;
	public static final int attrs40From01010034Index29 = 0x0000001d;
	public static final int attrs17From0101000eIndex3 = 0x00000003;
	public static final int attrs9From0101020dIndex1 = 0x00000001;
	public static final int attrs10From7f0401bcIndex4 = 0x00000004;
	public static final int attrs62From0101000eIndex10 = 0x0000000a;
	public static final int attrs3From01010034Then7f04021eIndex1 = 0x00000001;
	public static final int attrs40From01010034Index30 = 0x0000001e;
	public static final int attrs17From0101000eIndex4 = 0x00000004;
	public static final int attrs9From0101020dIndex2 = 0x00000002;
	public static final int attrs10From7f0401bcIndex5 = 0x00000005;
	public static final int attrs62From0101000eIndex11 = 0x0000000b;
	public static final int attrs3From01010034Then7f04021eIndex2 = 0x00000002;
	public static final int attrs40From01010034Index31 = 0x0000001f;
	public static final int attrs17From0101000eIndex5 = 0x00000005;
	public static final int attrs9From0101020dIndex3 = 0x00000003;
	public static final int attrs10From7f0401bcIndex6 = 0x00000006;
	public static final int attrs62From0101000eIndex12 = 0x0000000c;

	/**
	 * Every non-empty set below lists its ids in strictly ascending order, and every id is below
	 * 0x80000000, so signed int comparison gives the same order. That order is what makes
	 * Arrays.binarySearch valid on these arrays; for example, searching attrs40From01010034 for
	 * 0x7f04027d returns 32. An edit must keep the order, then update the size in the name and
	 * every position constant of the set.
	 */
	public static final int[] attrs29From7f040105 = new int[] {
			0x7f040105, 0x7f04010c, 0x7f04010d, 0x7f0401ad, 0x7f0401ae, 0x7f0401af, 0x7f0401b0, 0x7f0401b1,
			0x7f0401b2, 0x7f0401d7, 0x7f0401f0, 0x7f0401f1, 0x7f040213, 0x7f04026c, 0x7f040272, 0x7f040278,
			0x7f040279, 0x7f04027c, 0x7f040360, 0x7f040371, 0x7f0403e1, 0x7f040418, 0x7f040446, 0x7f04045a,
			0x7f04045b, 0x7f0404b2, 0x7f0404b5, 0x7f040516, 0x7f040520
	};

	/**
	 * One-id set: index 0 is the only readable slot, and any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[] attrs1From010100b3 = new int[] {
			0x010100b3
	};

	public static final int[] attrs1From0101013f = new int[] {
			0x0101013f
	};

	/**
	 * Length-zero set. Reading any slot throws ArrayIndexOutOfBoundsException, a loop over it runs
	 * zero times, and Arrays.binarySearch on it returns -1 for every key.
	 */
	public static final int[] noAttrs = new int[0];

	/**
	 * Each of its ids except 0x7f040184 also appears in attrs29From7f040105, but at different
	 * positions after slot 1; for example, 0x7f04026c is slot 3 here and slot 13 there.
	 */
	public static final int[] attrs6From7f040105 = new int[] {
			0x7f040105, 0x7f04010c, 0x7f040184, 0x7f04026c, 0x7f0404b5, 0x7f040520
	};

	public static final int[] attrs2From7f04022a = new int[] {
			0x7f04022a, 0x7f040363
	};

	public static final int[] attrs8From010100f2 = new int[] {
			0x010100f2, 0x7f04014a, 0x7f04014b, 0x7f0403d6, 0x7f0403d7, 0x7f040415, 0x7f040488, 0x7f04048c
	};

	/**
	 * attrs6From0101011cAgain holds the same six ids in the same order as a separate array object,
	 * so == between the two is false while Arrays.equals is true.
	 */
	public static final int[] attrs6From0101011c = new int[] {
			0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d
	};

	public static final int[] attrs2From010100d0 = new int[] {
			0x010100d0, 0x01010199
	};

	public static final int[] attrs4From01010199 = new int[] {
			0x01010199, 0x01010449, 0x0101044a, 0x0101044b
	};

	/**
	 * Eight ids: three that begin 0x0101 in slots 0 to 2, then five that begin 0x7f04 in slots 3
	 * to 7. Because of the ascending order, ids of the first form come before those of the second
	 * in every mixed set.
	 */
	public static final int[] attrs8From010100d4 = new int[] {
			0x010100d4, 0x0101048f, 0x01010540, 0x7f040213, 0x7f04022b, 0x7f0403cd, 0x7f0403ce, 0x7f0404ab
	};

	public static final int[] attrs4From7f0404a5 = new int[] {
			0x7f0404a5, 0x7f0404a6, 0x7f0404a8, 0x7f0404a9
	};

	public static final int[] attrs2From7f0403ca = new int[] {
			0x7f0403ca, 0x7f0403cb
	};

	public static final int[] attrs4From01010119 = new int[] {
			0x01010119, 0x7f04049a, 0x7f040514, 0x7f040515
	};

	public static final int[] attrs4From01010142 = new int[] {
			0x01010142, 0x7f040511, 0x7f040512, 0x7f040513
	};

	/**
	 * Named with Then0101016d because attrs7From01010034Then010100d5 also has seven ids starting
	 * with 0x01010034; the second id tells the two apart.
	 */
	public static final int[] attrs7From01010034Then0101016d = new int[] {
			0x01010034, 0x0101016d, 0x0101016e, 0x0101016f, 0x01010170, 0x01010392, 0x01010393
	};

	public static final int[] attrs21From01010034 = new int[] {
			0x01010034, 0x7f0400ff, 0x7f040100, 0x7f040101, 0x7f040102, 0x7f040103, 0x7f0401fc, 0x7f0401fd,
			0x7f0401fe, 0x7f0401ff, 0x7f040201, 0x7f040202, 0x7f040203, 0x7f040204, 0x7f040242, 0x7f040258,
			0x7f040261, 0x7f04038a, 0x7f0403d0, 0x7f0404e4, 0x7f040502
	};

	/**
	 * The largest set, with 127 ids: two that begin 0x0101 in slots 0 and 1, then 125 that begin
	 * 0x7f04, from 0x7f040000 at slot 2 to 0x7f040554 at slot 126.
	 */
	public static final int[] attrs127From01010057 = new int[] {
			0x01010057, 0x010100ae, 0x7f040000, 0x7f040001, 0x7f040002, 0x7f040003, 0x7f040004, 0x7f040005,
			0x7f040006, 0x7f040007, 0x7f040008, 0x7f040009, 0x7f04000a, 0x7f04000b, 0x7f04000c, 0x7f04000e,
			0x7f04000f, 0x7f040010, 0x7f040011, 0x7f040012, 0x7f040013, 0x7f040014, 0x7f040015, 0x7f040016,
			0x7f040017, 0x7f040018, 0x7f040019, 0x7f04001a, 0x7f04001b, 0x7f04001c, 0x7f04001d, 0x7f04001e,
			0x7f04001f, 0x7f040020, 0x7f040024, 0x7f040026, 0x7f040027, 0x7f040028, 0x7f040029, 0x7f0400fe,
			0x7f040125, 0x7f040143, 0x7f040144, 0x7f040145, 0x7f040146, 0x7f040147, 0x7f04014c, 0x7f04014d,
			0x7f04015b, 0x7f040165, 0x7f04018f, 0x7f040190, 0x7f040191, 0x7f040192, 0x7f040193, 0x7f040194,
			0x7f040195, 0x7f04019c, 0x7f04019d, 0x7f0401a3, 0x7f0401ba, 0x7f0401e6, 0x7f0401eb, 0x7f0401ec,
			0x7f0401f2, 0x7f0401f4, 0x7f040206, 0x7f040207, 0x7f04020a, 0x7f04020b, 0x7f04020d, 0x7f040278,
			0x7f04035e, 0x7f0403d2, 0x7f0403d3, 0x7f0403d4, 0x7f0403d5, 0x7f0403d8, 0x7f0403d9, 0x7f0403da,
			0x7f0403db, 0x7f0403dc, 0x7f0403dd, 0x7f0403de, 0x7f0403df, 0x7f0403e0, 0x7f04042f, 0x7f040430,
			0x7f040431, 0x7f040445, 0x7f040447, 0x7f04045e, 0x7f040460, 0x7f040461, 0x7f040462, 0x7f040474,
			0x7f040477, 0x7f040479, 0x7f04047a, 0x7f040497, 0x7f040498, 0x7f0404c1, 0x7f0404ef, 0x7f0404f1,
			0x7f0404f2, 0x7f0404f3, 0x7f0404f5, 0x7f0404f6, 0x7f0404f7, 0x7f0404f8, 0x7f0404fb, 0x7f0404fd,
			0x7f040522, 0x7f040523, 0x7f040524, 0x7f040525, 0x7f040541, 0x7f04054b, 0x7f04054c, 0x7f04054d,
			0x7f04054e, 0x7f04054f, 0x7f040550, 0x7f040551, 0x7f040552, 0x7f040553, 0x7f040554
	};

	public static final int[] attrs7From7f040106 = new int[] {
			0x7f040106, 0x7f040111, 0x7f040114, 0x7f04027a, 0x7f0403fa, 0x7f04041c, 0x7f040540
	};

	/**
	 * attrs11From7f04010e and attrs12From7f04010e share their first two ids, 0x7f04010e and
	 * 0x7f040213, and differ from slot 2 on.
	 */
	public static final int[] attrs11From7f04010e = new int[] {
			0x7f04010e, 0x7f040213, 0x7f040235, 0x7f040236, 0x7f040237, 0x7f040238, 0x7f040239, 0x7f040273,
			0x7f040429, 0x7f04042b, 0x7f04042c
	};

	public static final int[] attrs12From7f04010e = new int[] {
			0x7f04010e, 0x7f040213, 0x7f040369, 0x7f04036c, 0x7f04036e, 0x7f04036f, 0x7f040372, 0x7f04037e,
			0x7f04037f, 0x7f040380, 0x7f040386, 0x7f040401
	};

	/**
	 * Addressed by attrs12From01010440Index0 to Index10; slot 11, the last, holds 0x7f04047f.
	 */
	public static final int[] attrs12From01010440 = new int[] {
			0x01010440, 0x7f04010e, 0x7f04011b, 0x7f04011c, 0x7f04011d, 0x7f04011e, 0x7f04011f, 0x7f040121,
			0x7f040122, 0x7f040123, 0x7f04047c, 0x7f04047f
	};

	public static final int[] attrs1From7f04002d = new int[] {
			0x7f04002d
	};

	public static final int[] attrs13From0101013f = new int[] {
			0x0101013f, 0x01010140, 0x7f040150, 0x7f040151, 0x7f040152, 0x7f040154, 0x7f040155, 0x7f040156,
			0x7f0401b3, 0x7f0401b4, 0x7f0401b5, 0x7f0401b6, 0x7f0401b7
	};

	/**
	 * Forty ids addressed by the attrs40From01010034IndexN constants: Index0 gives 0x01010034,
	 * Index3 gives 0x0101011f and Index39 gives the last id, 0x7f040503.
	 */
	public static final int[] attrs40From01010034 = new int[] {
			0x01010034, 0x01010098, 0x010100ab, 0x0101011f, 0x0101014f, 0x010101e5, 0x7f040161, 0x7f040162,
			0x7f040164, 0x7f040166, 0x7f040167, 0x7f040168, 0x7f04016a, 0x7f04016b, 0x7f04016c, 0x7f04016d,
			0x7f04016e, 0x7f04016f, 0x7f040170, 0x7f040175, 0x7f040176, 0x7f040177, 0x7f040179, 0x7f04017d,
			0x7f04017e, 0x7f04017f, 0x7f040180, 0x7f040181, 0x7f040182, 0x7f040183, 0x7f040220, 0x7f040271,
			0x7f04027d, 0x7f040282, 0x7f04046a, 0x7f04047c, 0x7f04047f, 0x7f040484, 0x7f0404fe, 0x7f040503
	};

	/**
	 * Each of its seven slots has a constant: Index4 selects 0x7f04047b and Index6 the last id,
	 * 0x7f04048f.
	 */
	public static final int[] attrs7From7f040160 = new int[] {
			0x7f040160, 0x7f040171, 0x7f040172, 0x7f040173, 0x7f04047b, 0x7f04048d, 0x7f04048f
	};

	/**
	 * Constants Index0 to Index16 reach all seventeen slots; for example, Index10 selects
	 * 0x7f0403fd and Index16 the last id, 0x7f040521.
	 */
	public static final int[] attrs17From7f04018b = new int[] {
			0x7f04018b, 0x7f04018c, 0x7f0401b8, 0x7f04022c, 0x7f04022d, 0x7f04022e, 0x7f04022f, 0x7f040230,
			0x7f040231, 0x7f040232, 0x7f0403fd, 0x7f04046f, 0x7f040471, 0x7f0404ac, 0x7f040516, 0x7f040517,
			0x7f040521
	};

	public static final int[] attrs2From7f040392 = new int[] {
			0x7f040392, 0x7f040393
	};

	public static final int[] attrs3From010101a5 = new int[] {
			0x010101a5, 0x0101031f, 0x7f04002e
	};

	public static final int[] attrs4From01010107 = new int[] {
			0x01010107, 0x7f040148, 0x7f04014e, 0x7f04014f
	};

	public static final int[] attrs2From7f040383 = new int[] {
			0x7f040383, 0x7f0404aa
	};

	public static final int[] attrs7From010100b3 = new int[] {
			0x010100b3, 0x7f04038f, 0x7f040390, 0x7f040391, 0x7f0403be, 0x7f0403c7, 0x7f0403c8
	};

	public static final int[] attrs8From7f0400fb = new int[] {
			0x7f0400fb, 0x7f0400fc, 0x7f040115, 0x7f04018e, 0x7f040200, 0x7f040266, 0x7f040496, 0x7f040507
	};

	public static final int[] attrs5From7f040213 = new int[] {
			0x7f040213, 0x7f040233, 0x7f040271, 0x7f040484, 0x7f04048b
	};

	public static final int[] attrs2From7f040119 = new int[] {
			0x7f040119, 0x7f04011a
	};

	/**
	 * Shares its first id, 0x0101000e, with attrs62From0101000e and attrs6From0101000e, so only
	 * the size in the name tells these sets and their position constants apart.
	 */
	public static final int[] attrs17From0101000e = new int[] {
			0x0101000e, 0x7f04010e, 0x7f04010f, 0x7f040124, 0x7f040213, 0x7f040220, 0x7f04023a, 0x7f04023b,
			0x7f040271, 0x7f04027b, 0x7f0403fc, 0x7f040459, 0x7f04046a, 0x7f04047c, 0x7f04047f, 0x7f040484,
			0x7f04053d
	};

	/**
	 * Same first id as attrs2From7f040119 but length 1 instead of 2, so the two give different
	 * results wherever a loop or length check is involved.
	 */
	public static final int[] attrs1From7f040119 = new int[] {
			0x7f040119
	};

	public static final int[] attrs2From7f04037a = new int[] {
			0x7f04037a, 0x7f0403d1
	};

	public static final int[] attrs7From7f040259 = new int[] {
			0x7f040259, 0x7f04025a, 0x7f04025b, 0x7f04025c, 0x7f04025d, 0x7f04025e, 0x7f04025f
	};

	public static final int[] attrs10From01010532 = new int[] {
			0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f040257, 0x7f040260, 0x7f040261,
			0x7f040262, 0x7f04053b
	};

	public static final int[] attrs3From01010109 = new int[] {
			0x01010109, 0x01010200, 0x7f040263
	};

	public static final int[] attrs12From0101019d = new int[] {
			0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
			0x01010510, 0x01010511, 0x01010512, 0x01010513
	};

	public static final int[] attrs2From010101a5 = new int[] {
			0x010101a5, 0x01010514
	};

	public static final int[] attrs3From7f040429 = new int[] {
			0x7f040429, 0x7f04042b, 0x7f04042c
	};

	public static final int[] attrs9From010100af = new int[] {
			0x010100af, 0x010100c4, 0x01010126, 0x01010127, 0x01010128, 0x7f0401f1, 0x7f0401f3, 0x7f040400,
			0x7f040483
	};

	public static final int[] attrs4From010100b3 = new int[] {
			0x010100b3, 0x010100f4, 0x010100f5, 0x01010181
	};

	public static final int[] attrs2From010102ac = new int[] {
			0x010102ac, 0x010102ad
	};

	public static final int[] attrs4From7f040107 = new int[] {
			0x7f040107, 0x7f040108, 0x7f040109, 0x7f04010a
	};

	public static final int[] attrs5From7f0403e3 = new int[] {
			0x7f0403e3, 0x7f0403e4, 0x7f0403e5, 0x7f0403e6, 0x7f0403e7
	};

	/**
	 * Twenty ids: five that begin 0x0101 in slots 0 to 4 and fifteen that begin 0x7f04 in slots 5
	 * to 19, so Index5 selects 0x7f04010e.
	 */
	public static final int[] attrs20From010101b7 = new int[] {
			0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba, 0x010101e5, 0x7f04010e, 0x7f04010f, 0x7f0401c1,
			0x7f040213, 0x7f04027c, 0x7f04027e, 0x7f04027f, 0x7f040280, 0x7f040283, 0x7f040284, 0x7f04046a,
			0x7f04047c, 0x7f04047f, 0x7f0404ad, 0x7f0404ae
	};

	public static final int[] attrs3From7f04015f = new int[] {
			0x7f04015f, 0x7f04047b, 0x7f04048f
	};

	public static final int[] attrs9From0101020d = new int[] {
			0x0101020d, 0x7f0401da, 0x7f0401db, 0x7f0401dc, 0x7f0401dd, 0x7f04045f, 0x7f040555, 0x7f040556,
			0x7f040557
	};

	/**
	 * Ten ids; slot 9, the last, holds 0x7f040380, which is also slot 9 of attrs12From7f04010e.
	 */
	public static final int[] attrs10From010101b7 = new int[] {
			0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba, 0x7f04036a, 0x7f040373, 0x7f040374, 0x7f04037b,
			0x7f04037c, 0x7f040380
	};

	public static final int[] attrs10From010101e5 = new int[] {
			0x010101e5, 0x7f040153, 0x7f040161, 0x7f040163, 0x7f04046a, 0x7f04047c, 0x7f04047f, 0x7f0404a7,
			0x7f0404ad, 0x7f0404ae
	};

	public static final int[] attrs2From7f04014e = new int[] {
			0x7f04014e, 0x7f04053e
	};

	public static final int[] attrs1From7f04053e = new int[] {
			0x7f04053e
	};

	public static final int[] attrs2From7f04047c = new int[] {
			0x7f04047c, 0x7f04047f
	};

	public static final int[] attrs2From0101057f = new int[] {
			0x0101057f, 0x7f0403d0
	};

	/**
	 * Arrays.binarySearch on this set for 0x0101057f returns 1, matching
	 * attrs3From01010034Then0101057fIndex1. For an id that falls between slots, such as
	 * 0x01010100, it returns -2, the negated insertion point minus one.
	 */
	public static final int[] attrs3From01010034Then0101057f = new int[] {
			0x01010034, 0x0101057f, 0x7f0403d0
	};

	public static final int[] attrs6From0101000e = new int[] {
			0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 0x010101df, 0x010101e0
	};

	/**
	 * Twenty-three ids: thirteen that begin 0x0101 in slots 0 to 12 and ten that begin 0x7f04 in
	 * slots 13 to 22.
	 */
	public static final int[] attrs23From01010002 = new int[] {
			0x01010002, 0x0101000e, 0x010100d0, 0x01010106, 0x01010194, 0x010101de, 0x010101df, 0x010101e1,
			0x010101e2, 0x010101e3, 0x010101e4, 0x010101e5, 0x0101026f, 0x7f04000d, 0x7f040021, 0x7f040023,
			0x7f04002f, 0x7f0401ac, 0x7f040283, 0x7f040284, 0x7f04041d, 0x7f040482, 0x7f040527
	};

	public static final int[] attrs9From010100ae = new int[] {
			0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e, 0x0101012f, 0x01010130, 0x01010131, 0x7f040458,
			0x7f0404b0
	};

	/**
	 * Both this set and attrs8From010100d4 hold 0x010100d4 at slot 0 and 0x7f040213 at slot 3, but
	 * they differ at slots 1 and 2, so attrs8From010100d4Index1 and Index2 select the wrong ids
	 * here.
	 */
	public static final int[] attrs21From010100d4 = new int[] {
			0x010100d4, 0x010100dd, 0x0101011f, 0x7f040213, 0x7f04026b, 0x7f040369, 0x7f04036b, 0x7f04036d,
			0x7f04036e, 0x7f04036f, 0x7f040370, 0x7f040373, 0x7f040374, 0x7f040375, 0x7f040376, 0x7f040377,
			0x7f040378, 0x7f040379, 0x7f04037d, 0x7f040380, 0x7f040401
	};

	public static final int[] attrs3From01010176 = new int[] {
			0x01010176, 0x010102c9, 0x7f040426
	};

	public static final int[] attrs1From7f0404a4 = new int[] {
			0x7f0404a4
	};

	public static final int[] attrs2From7f040428 = new int[] {
			0x7f040428, 0x7f04042e
	};

	public static final int[] attrs12From010100c4 = new int[] {
			0x010100c4, 0x010100eb, 0x010100f1, 0x7f04023c, 0x7f04023d, 0x7f04023e, 0x7f04023f, 0x7f040240,
			0x7f04038e, 0x7f040468, 0x7f040495, 0x7f04049d
	};

	public static final int[] attrs1From7f040365 = new int[] {
			0x7f040365
	};

	public static final int[] attrs1From7f040120 = new int[] {
			0x7f040120
	};

	public static final int[] attrs17From010100da = new int[] {
			0x010100da, 0x0101011f, 0x01010220, 0x01010264, 0x7f04017d, 0x7f0401a4, 0x7f0401df, 0x7f040267,
			0x7f04035d, 0x7f04038b, 0x7f04045c, 0x7f04045d, 0x7f040472, 0x7f040473, 0x7f0404b1, 0x7f0404b9,
			0x7f040543
	};

	/**
	 * Addressed by the attrs10From7f0401bcIndexN constants, which reach every slot from 0 to 9.
	 */
	public static final int[] attrs10From7f0401bc = new int[] {
			0x7f0401bc, 0x7f0401bd, 0x7f0401be, 0x7f0401bf, 0x7f0401c0, 0x7f0401c2, 0x7f0401c3, 0x7f0401c4,
			0x7f0401c5, 0x7f0401c6
	};

	public static final int[] attrs2From7f0404ad = new int[] {
			0x7f0404ad, 0x7f0404ae
	};

	public static final int[] attrs18From01010024 = new int[] {
			0x01010024, 0x01010146, 0x010102de, 0x010102df, 0x7f040268, 0x7f040269, 0x7f040384, 0x7f040385,
			0x7f040508, 0x7f040509, 0x7f04050a, 0x7f04050e, 0x7f04050f, 0x7f040510, 0x7f04052d, 0x7f04052e,
			0x7f04052f, 0x7f040530
	};

	public static final int[] attrs3From7f040492 = new int[] {
			0x7f040492, 0x7f040493, 0x7f040494
	};

	public static final int[] attrs8From0101011f = new int[] {
			0x0101011f, 0x7f040022, 0x7f0400f3, 0x7f04010b, 0x7f04010e, 0x7f04010f, 0x7f040213, 0x7f0403f8
	};

	public static final int[] attrs5From010100b2 = new int[] {
			0x010100b2, 0x01010176, 0x0101017b, 0x01010262, 0x7f040446
	};

	/**
	 * A second array with the ids of attrs6From0101011c in the same order; the Again suffix
	 * separates two sets that would otherwise share one name.
	 */
	public static final int[] attrs6From0101011cAgain = new int[] {
			0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d
	};

	public static final int[] attrs1From01010199 = new int[] {
			0x01010199
	};

	public static final int[] attrs14From01010124 = new int[] {
			0x01010124, 0x01010125, 0x01010142, 0x7f040487, 0x7f040499, 0x7f0404bd, 0x7f0404be, 0x7f0404c2,
			0x7f04050b, 0x7f04050c, 0x7f04050d, 0x7f04052c, 0x7f040531, 0x7f040532
	};

	/**
	 * A separate array holding only 0x7f04053e, like attrs1From7f04053e. Code comparing the two
	 * must use Arrays.equals, because == is false for distinct arrays.
	 */
	public static final int[] attrs1From7f04053eAgain = new int[] {
			0x7f04053e
	};

	public static final int[] attrs3From01010002 = new int[] {
			0x01010002, 0x010100f2, 0x0101014f
	};

	/**
	 * Twenty-five ids: slots 0 to 21 run consecutively from 0x7f0404c6 to 0x7f0404db, then the set
	 * steps over 0x7f0404dc and ends with 0x7f0404dd, 0x7f0404de and 0x7f0404df.
	 */
	public static final int[] attrs25From7f0404c6 = new int[] {
			0x7f0404c6, 0x7f0404c7, 0x7f0404c8, 0x7f0404c9, 0x7f0404ca, 0x7f0404cb, 0x7f0404cc, 0x7f0404cd,
			0x7f0404ce, 0x7f0404cf, 0x7f0404d0, 0x7f0404d1, 0x7f0404d2, 0x7f0404d3, 0x7f0404d4, 0x7f0404d5,
			0x7f0404d6, 0x7f0404d7, 0x7f0404d8, 0x7f0404d9, 0x7f0404da, 0x7f0404db, 0x7f0404dd, 0x7f0404de,
			0x7f0404df
	};

	/**
	 * Addressed by the attrs16From01010095IndexN constants. Its last four ids, 0x7f040258,
	 * 0x7f040261, 0x7f0404e4 and 0x7f040502, all appear in attrs21From01010034 as well.
	 */
	public static final int[] attrs16From01010095 = new int[] {
			0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x0101009a, 0x0101009b, 0x01010161, 0x01010162,
			0x01010163, 0x01010164, 0x010103ac, 0x01010585, 0x7f040258, 0x7f040261, 0x7f0404e4, 0x7f040502
	};

	public static final int[] attrs1From7f040500 = new int[] {
			0x7f040500
	};

	/**
	 * Sixty-two ids written in rows of eight. The attrs62From0101000eIndexN constants cover slots
	 * 0 to 51 and 54 to 61; for example, Index54 selects 0x7f04049f and Index61 the last id,
	 * 0x7f0404b8.
	 */
	public static final int[] attrs62From0101000e = new int[] {
			0x0101000e, 0x0101009a, 0x01010150, 0x7f04012b, 0x7f04012c, 0x7f04012d, 0x7f04012e, 0x7f04012f,
			0x7f040130, 0x7f040131, 0x7f040132, 0x7f040133, 0x7f040134, 0x7f040135, 0x7f0401c7, 0x7f0401c8,
			0x7f0401c9, 0x7f0401ca, 0x7f0401cb, 0x7f0401cc, 0x7f040218, 0x7f040219, 0x7f04021a, 0x7f04021b,
			0x7f04021c, 0x7f04021d, 0x7f040223, 0x7f040224, 0x7f040225, 0x7f040226, 0x7f040227, 0x7f040228,
			0x7f040229, 0x7f04026d, 0x7f04026e, 0x7f04026f, 0x7f040270, 0x7f040274, 0x7f040275, 0x7f040276,
			0x7f040277, 0x7f040432, 0x7f040433, 0x7f040434, 0x7f040435, 0x7f040436, 0x7f040440, 0x7f040441,
			0x7f040442, 0x7f040455, 0x7f040456, 0x7f040457, 0x7f04047c, 0x7f04047f, 0x7f04049f, 0x7f0404a0,
			0x7f0404a1, 0x7f0404a2, 0x7f0404a3, 0x7f0404b6, 0x7f0404b7, 0x7f0404b8
	};

	/**
	 * Same size and first id as attrs3From01010034Then0101057f, told apart by the id after Then;
	 * slots 1 and 2 here hold 0x7f04021e and 0x7f04021f.
	 */
	public static final int[] attrs3From01010034Then7f04021e = new int[] {
			0x01010034, 0x7f04021e, 0x7f04021f
	};

	/**
	 * Thirty ids. Slots 5 to 10 hold 0x7f0401ad to 0x7f0401b2, the same six ids found at slots 3
	 * to 8 of attrs29From7f040105.
	 */
	public static final int[] attrs30From010100af = new int[] {
			0x010100af, 0x01010140, 0x7f040149, 0x7f040189, 0x7f04018a, 0x7f0401ad, 0x7f0401ae, 0x7f0401af,
			0x7f0401b0, 0x7f0401b1, 0x7f0401b2, 0x7f0403e1, 0x7f0403e2, 0x7f0403f9, 0x7f040401, 0x7f040416,
			0x7f040417, 0x7f040446, 0x7f0404b2, 0x7f0404b3, 0x7f0404b4, 0x7f040516, 0x7f040518, 0x7f040519,
			0x7f04051a, 0x7f04051b, 0x7f04051c, 0x7f04051d, 0x7f04051e, 0x7f04051f
	};

	/**
	 * Seven ids: six that begin 0x0101, then 0x7f04010e at slot 6. The Then part of its name
	 * separates it from attrs7From01010034Then0101016d.
	 */
	public static final int[] attrs7From01010034Then010100d5 = new int[] {
			0x01010034, 0x010100d5, 0x010100f6, 0x0101013f, 0x01010140, 0x0101014f, 0x7f04010e
	};

	/**
	 * Begins with 0x01010000, the lowest first id of any set here.
	 */
	public static final int[] attrs5From01010000 = new int[] {
			0x01010000, 0x010100da, 0x7f04042a, 0x7f04042d, 0x7f040505
	};

	public static final int[] attrs3From010100d4 = new int[] {
			0x010100d4, 0x7f04010e, 0x7f04010f
	};

	public static final int[] attrs1From010100c4 = new int[] {
			0x010100c4
	};

	/**
	 * Three ids, 0x010100d0, 0x010100f2 and 0x010100f3. Only the first is shared with
	 * attrs2From010100d0, whose slot 1 holds 0x01010199.
	 */
	public static final int[] attrs3From010100d0 = new int[] {
			0x010100d0, 0x010100f2, 0x010100f3
	};
}
