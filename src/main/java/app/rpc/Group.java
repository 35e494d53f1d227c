/*
 * Named group of fractions, filled through setters; the name and the array are null until set.
 */
package app.rpc;

public class Group {
private Fraction[] fractions=null;
private String name=null;

public Fraction[] getFractions() { return fractions; }
public String getName() { return name; }

public void setFractions(Fraction[] options) { fractions=options; }
public void setName(String option) { name=option; }
}
