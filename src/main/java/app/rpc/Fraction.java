/*
 * Holds a fraction's name with an optional count and code, which stay null until set.
 */
package app.rpc;

public class Fraction {
private String	name;
private Integer count=null;
private String code=null;

public String getName() { return name; }
public Integer getCount() { return count; }
public String getCode() { return code; }

public void setName(String option) { name=option; }
public void setCount(Integer option) { count=option; }
public void setCode(String option) { code=option; }
}
