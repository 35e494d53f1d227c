/*
 * Gson-mapped address with a country code, two free-text lines and a GLN, each written under its
 * annotated key; all four start null and setters store values unchanged.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({ "all" })
public class TAdres {
  @SerializedName("KodKraju")
  protected TKodKraju kodKraju;

  @SerializedName("AdresL1")
  protected String adresL1;

  @SerializedName("AdresL2")
  protected String adresL2;

  // Read and written through getGLN and setGLN; the key is GLN in upper case.
  @SerializedName("GLN")
  protected String gln;

  public TAdres() {
    super();
  }

  public String getAdresL1() {
    return adresL1;
  }

  public String getAdresL2() {
    return adresL2;
  }

  public String getGLN() {
    return gln;
  }

  public TKodKraju getKodKraju() {
    return kodKraju;
  }

  public void setAdresL1(String value) {
    this.adresL1 = value;
  }

  public void setAdresL2(String value) {
    this.adresL2 = value;
  }

  public void setGLN(String value) {
    this.gln = value;
  }

  public void setKodKraju(TKodKraju value) {
    this.kodKraju = value;
  }
}
