/*
 * Holds a token and its tag array, set only in the constructor.
 */
package app.rpc;

public class Tokens {
private String[] tags;
private String token;

public String[] getTags() { return tags; }
public String getToken() { return token; }

public Tokens(String value,String[] list) {
	token=value;
	tags=list;
	}
}
