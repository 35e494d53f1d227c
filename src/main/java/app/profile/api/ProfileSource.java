package app.profile.api;

import app.session.ProfileSession;

/**
 * Supplies a profile session that refresh() can reload.
 */
public interface ProfileSource {
    void refresh();

    ProfileSession getSession();
}
