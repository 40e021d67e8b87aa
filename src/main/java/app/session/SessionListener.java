package app.session;

/**
 * Owner of a User's session, kept by the User (set in ProjectManager.refreshSessionData).
 */
public interface SessionListener {
}
