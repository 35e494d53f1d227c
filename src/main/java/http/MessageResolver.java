/*
 * Turns an unsuccessful HttpResult into the message of an HttpException.
 */
package http;

public interface MessageResolver {
    String toMessage(HttpResult result);
}
