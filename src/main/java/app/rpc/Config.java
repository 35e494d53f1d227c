/*
 * Builds the client configuration from a DrsResponse: groups, fractions and coupon settings are
 * parsed through TokenStore, and the periods and mcuid come from nested diagnostic, configuration
 * and ean_list objects. Failures in those nested parts are swallowed, leaving the affected fields
 * null.
 */
package app.rpc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.storage.DrsResponse;
import app.storage.TokenStore;

public class Config {
private Group[] groups;
private Coupon coupon;
private Integer sendPeriod;
private Integer fetchPeriod;
private Integer eanFetchPeriod;
private String mcuId;
private boolean deactivate;
private String deactivationMessage;
private String name;
private Fraction[] fractions;

public Config(DrsResponse response) {
	List<Group> list=new ArrayList<Group>();
	JSONArray items=response.getArray("groups");
	// A group that fails to parse is skipped, so three entries with one bad one give two groups.
	for(int i=0;i<items.length();++i) {
		try {
			list.add(TokenStore.parseFractionGroup(items.getJSONObject(i)));
			}
		catch(Exception discard) {
			}
		}
	setGroups(list.toArray(new Group[]{}));
	setCoupon(TokenStore.parseSettings(response.getObject("coupon")));

	JSONObject obj=response.getObject("diagnostic");
	// A missing diagnostic object or a bad send_period leaves sendPeriod null.
	if(obj!=null) {
		try {
			setSendPeriod(obj.getInt("send_period"));
			}
		catch(Exception discard) {
			}
		}

	obj=response.getObject("configuration");
	if(obj!=null) {
		// Both reads share one try: if fetch_period fails, mcuid is not read and both stay null;
		// if only mcuid fails, fetchPeriod is still set.
		try {
			setFetchPeriod(obj.getInt("fetch_period"));
			setMcuId(obj.getString("mcuid"));
			}
		catch(Exception discard) {
			}
		}
		
	obj=response.getObject("ean_list");
	if(obj!=null) {
		try {
				setEanFetchPeriod(obj.getInt("fetch_period"));
			}
		catch(Exception discard) {
			}
		}
		
	setDeactivate(response.getBoolean("deactivate"));
	setDeactivationMessage(response.getString("deactivation_message"));
	setName(response.getString("name"));
	JSONArray itemlist=response.getArray("fractions");
	// Unlike groups, this array keeps the response length, and an entry that fails to parse stays
	// null at its index.
	Fraction[] objlist=new Fraction[itemlist.length()];	
	for(int i=0;i<itemlist.length();++i) {
		try {
			objlist[i]=TokenStore.parseFraction(itemlist.getJSONObject(i));
			}
		catch(Exception discard) {
			}
		}	
	fractions=objlist;
	}

public Coupon getCoupon() { return coupon; }
public Integer getFetchPeriod() { return fetchPeriod; }
public String getMcuId() { return mcuId; }
public String getDeactivationMessage() { return deactivationMessage; }
public Integer getSendPeriod() { return sendPeriod; }
public Group[] getGroups() { return groups; }
public Fraction[] getFractions() { return fractions; }
public String getName() { return name; }
public boolean isDeactivate() { return deactivate; }

public void setCoupon(Coupon option) { coupon=option; }
public void setFetchPeriod(Integer value) { fetchPeriod=value; }
public void setMcuId(String value) { mcuId=value; }
public void setDeactivate(boolean value) { deactivate=value; }
public void setDeactivationMessage(String msg) { deactivationMessage=msg; }
public void setSendPeriod(Integer value) { sendPeriod=value; }
public void setEanFetchPeriod(Integer value) { eanFetchPeriod=value; }
public void setGroups(Group[] option) { groups=option; }
public void setName(String value) { name=value; }
}
