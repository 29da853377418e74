package session;

/**
 * A session that app.display.Registry starts, ends and creates; only the types are used.
 */
public class Session {

    /**
     * What a new session is created from.
     */
    public static class Request {
    }
}
