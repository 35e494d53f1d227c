/*
 * Declares access to a ProfileSession plus a refresh operation for implementers.
 */
package app.profile.api;

import app.bytes.ProfileSession;

public interface ProfileSource {
    void refresh();

    ProfileSession getSession();
}
