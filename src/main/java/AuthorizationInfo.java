/**
 * Result of an authorization attempt, written by AuthorizationForm, which sets changed when it
 * records an outcome.
 */
public class AuthorizationInfo {
	protected boolean authorized   = false;
	protected boolean isAdmin      = false;
	protected boolean changed      = false;
	protected boolean isDemoState  = false;
	protected int     retryCount   = 0;
	protected String  denialReason = null;
	protected String  login;
}
