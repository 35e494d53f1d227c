/*
 * Declares a protocol for a row-and-column target that takes labels and codes, sends fractions,
 * product batches, commands and requests, and reports status. Nested enums and holder classes
 * carry its coupon kinds, transmission states, replies, envelopes and listed items.
 */
package app.rpc;

import java.util.ArrayList;

import app.db.DatabaseException;
import app.rules.ActionType;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;

public interface Protocol {
enum CouponType {
	tbpKupon("Kupon"),
	tbpWorek("Worek");

	private String label;
	CouponType(String name) {
		label=name;
		}

	/**
	 * Matches labels case-insensitively and falls back to tbpKupon for null or unknown labels;
	 * "worek" gives tbpWorek and "x" gives tbpKupon.
	 */
	public static CouponType fromLabel(String name) {
		CouponType[] values=CouponType.values();
		for(int i=0;i<values.length;++i)
			if(values[i].label.equalsIgnoreCase(name))
				return values[i];
		return CouponType.tbpKupon;
		}

	public String getLabel() { return label; }
	}

enum State {
	Nieznany(0),
	Wyslany(1),
	Wyslany_i_Sprawdzony(2);

	private int code;
	State(int code) {
		this.code=code;
		}

	/**
	 * Only the exact strings "1" and "2" map to Wyslany and Wyslany_i_Sprawdzony; null or any
	 * other value, such as "3" or " 1", gives Nieznany.
	 */
	public static State fromString(String value) {
		State result=Nieznany;
		if(value!=null) {
			if(value.equalsIgnoreCase("1"))
				result=Wyslany;
			if(value.equalsIgnoreCase("2"))
				result=Wyslany_i_Sprawdzony;
			}
		return result;
		}

	public int getCode() { return code; }
	}

class Reply {
    public Integer count;
	public String text;
	}

class Envelope {
	public CouponType type;
    public String payload;
	}

/**
 * Fields start with non-null defaults: empty strings, state Nieznany, zero price, status
 * Zalozenie, the value of DateUtils.now() at construction and an empty product array.
 */
class Item {
	public String barcode="";
	public State state=State.Nieznany;
	public boolean selected=false;
	public String title="";
	public int	position=0;
	public int	quantity=0;
	public Decimal price=Amounts.ZERO;
	public boolean locked=false;
	public boolean archived=false;
	public String comment="";
	public String note="";
	public ActionType status=ActionType.Zalozenie;
	public CalendarDate payload=DateUtils.now();
	public Product[] products=new Product[0];
	}

/* Zadawanie rozmiaru. */
void setSize(int rows,int cols);
/* Ustawianie etykiety. */
void setLabels(String[] labels);
void setEnvelope(Envelope params);
void reset();
Envelope getEnvelope();
/* Usuwanie zasobow. */
void close();
boolean isInRange(int row,int col);
void resize(int rows,int cols);
/* Umieszczanie etykiety. */
void putLabel(int row,int col,String value) ;
/* Zapisywanie samego kodu; dokument pozostaje niezamknięty. */
void putCode(int row,int col,String value);
/* Wysyłanie frakcji. */
void sendFractions(Fraction[] fraction) throws Exception;
void sendProducts(Product[] batch,boolean last) throws Exception;
/* Wysyłanie polecenia. */
void sendCommand(String value);
void addParameter(String name,String value);
void sendRequest(String params) throws Exception;
String encode(String list);
void flush();
CalendarDate getSigner() throws DateException;
void setSigner(CalendarDate date);
ArrayList<Item> listItems(boolean list);
/* Ustawienie statusu transmisji. */
void setState(int idx,int qty,Protocol.State value) ;
void configure(int x,int y,String cap,boolean stl,boolean sit);
/* Pobieranie aktualnego statusu. */
String getStatus()throws DatabaseException ;
int getCode()throws DatabaseException ;
Protocol.Reply query(Fraction value)throws DatabaseException  ;
}
