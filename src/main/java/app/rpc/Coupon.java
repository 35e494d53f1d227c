/*
 * Holds coupon limits: value limit, minimum and maximum value and maximum count; only maxCount can
 * be read back.
 */
package app.rpc;

public class Coupon {
private Integer valueLimit;
private Integer minValue;
private Integer maxValue;
private Integer maxCount;

public Integer getMaxCount() { return maxCount; }

public void setMaxValue(Integer option) { maxValue=option; }
public void setMinValue(Integer option) { minValue=option; }
public void setValueLimit(Integer option) { valueLimit=option; }
public void setMaxCount(Integer option) { maxCount=option; }
}
