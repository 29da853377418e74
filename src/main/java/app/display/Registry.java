package app.display;

import session.Session;

/**
 * Callback for the start and end of a {@link Session} and for creating one
 * from a {@link Session.Request}.
 */
public interface Registry {

    /**
     * Called when a session starts.
     */
    void register(Session session);

    /**
     * Called when a session ends.
     */
    void unregister(Session session);

    Session createSession(Session.Request request);
}
