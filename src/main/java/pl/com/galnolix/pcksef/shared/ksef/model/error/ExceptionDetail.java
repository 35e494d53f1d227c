/*
 * Holds one error entry: an integer code, a description and a raw list of further details.
 * toString gives the code and description as two labelled lines.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.error;

import java.util.ArrayList;

public class ExceptionDetail {

  /**
   * Unlike the other fields it gets no default, so getDetails returns null until setDetails is
   * called. toString does not print it.
   */
  private ArrayList details;
    private int exceptionCode;
    private String exceptionDescription;

    public ExceptionDetail() {
        setExceptionCode(0);
        setExceptionDescription("");
    }

    public ArrayList getDetails() {
        return details;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    public String getExceptionDescription() {
        return exceptionDescription;
    }

    public void setDetails(ArrayList details) {
        this.details = details;
    }

    public void setExceptionCode(int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    public void setExceptionDescription(String exceptionDescription) {
        this.exceptionDescription = exceptionDescription;
    }

    @Override
    public String toString() {
        return "ExceptionCode: " + getExceptionCode() + "\n" +
                "ExceptionDescription: " + getExceptionDescription() + "\n";
    }

}
