/*
 * Name and value pair that HttpClient sets as a request property.
 */
package app.http;

public class HttpHeader {

	final String name;
	final String value;

	public HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

}
