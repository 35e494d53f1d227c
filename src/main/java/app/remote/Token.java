/*
 * Lock handle returned by acquire; releasing it unlocks the resource that issued it.
 */
package app.remote;

interface Token {
    void release() throws TokenException;
}
