/*
 * Gson-mapped holder for a foreign address under AdresZagr and a Polish one under AdresPol; both
 * start null and neither setter clears the other, so both can be set at once.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({ "all" })
public class TAdres1 {
  @SerializedName("AdresZagr")
  protected TAdresZagraniczny adresZagr;

  @SerializedName("AdresPol")
  protected TAdresPolski1 adresPol;

  public TAdres1() {
    super();
  }

  public TAdresPolski1 getAdresPol() {
    return adresPol;
  }

  public TAdresZagraniczny getAdresZagr() {
    return adresZagr;
  }

  public void setAdresPol(TAdresPolski1 value) {
    this.adresPol = value;
  }

  public void setAdresZagr(TAdresZagraniczny value) {
    this.adresZagr = value;
  }
}
