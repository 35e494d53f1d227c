/*
 * Gson-mapped bean with five byte fields written under the keys P_16, P_17, P_18, P_18A and P_23,
 * and three nested objects under Zwolnienie, NoweSrodkiTransportu and PMarzy; setters store values
 * as given, with no range check.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({ "all" })
public class TAdnotacje {
  // A byte field is never null and starts at 0, so under Gson's default settings it is written
  // even when never set, while a nested object left null is omitted.
  @SerializedName("P_16")
  protected byte p_16;

  @SerializedName("P_17")
  protected byte p_17;

  @SerializedName("P_18")
  protected byte p_18;

  @SerializedName("P_18A")
  protected byte p_18A;

  @SerializedName("Zwolnienie")
  protected TZwolnienie zwolnienie;

  @SerializedName("NoweSrodkiTransportu")
  protected TNoweSrodkiTransportu noweSrodkiTransportu;

  @SerializedName("P_23")
  protected byte p_23;

  // The Java name pMarzy does not affect the key; the annotation fixes it as PMarzy.
  @SerializedName("PMarzy")
  protected TPMarzy pMarzy;

  public TAdnotacje() {
    super();
  }

  public TNoweSrodkiTransportu getNoweSrodkiTransportu() {
    return noweSrodkiTransportu;
  }

  public TPMarzy getPMarzy() {
    return pMarzy;
  }

  public byte getP_16() {
    return p_16;
  }

  public byte getP_17() {
    return p_17;
  }

  public byte getP_18() {
    return p_18;
  }

  public byte getP_18A() {
    return p_18A;
  }

  public byte getP_23() {
    return p_23;
  }

  public TZwolnienie getZwolnienie() {
    return zwolnienie;
  }

  public void setNoweSrodkiTransportu(TNoweSrodkiTransportu value) {
    this.noweSrodkiTransportu = value;
  }

  public void setPMarzy(TPMarzy value) {
    this.pMarzy = value;
  }

  public void setP_16(byte value) {
    this.p_16 = value;
  }

  public void setP_17(byte value) {
    this.p_17 = value;
  }

  public void setP_18(byte value) {
    this.p_18 = value;
  }

  public void setP_18A(byte value) {
    this.p_18A = value;
  }

  public void setP_23(byte value) {
    this.p_23 = value;
  }

  public void setZwolnienie(TZwolnienie value) {
    this.zwolnienie = value;
  }
}
