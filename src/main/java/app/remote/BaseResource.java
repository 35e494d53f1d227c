/*
 * Base for resources that one client at a time locks with a token before using them. acquire hands
 * out a new token only while none is held, and subclasses call checkHandle to confirm that a
 * handle carries that same token. release unlocks the resource and then reloads its state through
 * the subclass's load. Subclasses set the name and type through setNameAndType, and callers read
 * them back as new String objects.
 */
package app.remote;

import java.util.ArrayList;

abstract public class BaseResource implements Resource {
    private String type = "";
    private String label = "";
    private String name = "";
    /**
     * Null while the resource is free. While it is locked, this holds the one outstanding token,
     * and every lock check compares against it by identity.
     */
    private Token token = null;
    private ArrayList<ResourceHandle> handles = new ArrayList<ResourceHandle>();

    protected abstract void load();

    public String getType() {
        return new String(type);
    }

    public boolean isLocked() {
        return token != null;
    }

    @Override
    public void close() {
    }

    @Override
    public String getName() {
        return new String(name);
    }

    @Override
    public Resource duplicate() {
        return this;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void release(Token token) throws TokenException {
        // The token's own release throws WRONG_TOKEN unless it is the one currently held, so load
        // runs only after a successful unlock.
        token.release();
        load();
    }

    @Override
    public void reset() {

    }

    @Override
    public Token acquire() throws TokenException {
        if (token != null) {
            throw new TokenException(TokenException.TokenError.RESOURCE_LOCKED);
        } else {
            // A token from an earlier lock, or from another resource, fails this identity check on
            // release.
            token = new Token() {
                public void release() throws TokenException {
                    if (BaseResource.this.token != this)
                        throw new TokenException(TokenException.TokenError.WRONG_TOKEN);

                    BaseResource.this.token = null;
                }
            };

            return token;
        }
    }

    /**
     * Subclass operations must pass this check first. It throws NONE_TOKEN when the resource is
     * unlocked and WRONG_TOKEN when the handle's token is not the current one.
     */
    protected void checkHandle(ResourceHandle handle) throws TokenException {
        if (token == null) {
            throw new TokenException(TokenException.TokenError.NONE_TOKEN);
        }

        if (token != handle.getToken()) {
            throw new TokenException(TokenException.TokenError.WRONG_TOKEN);
        }
    }

    protected void setNameAndType(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
