package pl.com.galnolix.pcksef.shared.client.fa.schema;

// <xs:simpleType name="TGTU">
// <xs:restriction base="xs:string">
// <xs:enumeration value="GTU_01"/>
// <xs:enumeration value="GTU_02"/>
// <xs:enumeration value="GTU_03"/>
// <xs:enumeration value="GTU_04"/>
// <xs:enumeration value="GTU_05"/>
// <xs:enumeration value="GTU_06"/>
// <xs:enumeration value="GTU_07"/>
// <xs:enumeration value="GTU_08"/>
// <xs:enumeration value="GTU_09"/>
// <xs:enumeration value="GTU_10"/>
// <xs:enumeration value="GTU_11"/>
// <xs:enumeration value="GTU_12"/>
// <xs:enumeration value="GTU_13"/>
// </xs:restriction>
// </xs:simpleType>

public enum TGTU
{
	/**
	 * The constant names must match the schema strings exactly, because conversion relies on
	 * name() and valueOf.
	 */
	GTU_01, GTU_02, GTU_03, GTU_04, GTU_05, GTU_06, GTU_07, GTU_08, GTU_09,GTU_10, GTU_11, GTU_12, GTU_13;
	/**
	 * This throws IllegalArgumentException for an unknown string and NullPointerException for
	 * null, since it is valueOf.
	 */
	public static TGTU fromValue(String v)
	{
		return valueOf(v);
	}
	
	public String value()
	{
		return name();
	}
}
