package unlimited.core.session;

/***************************************************************************
 * Whatever knows which service version the other end of a transfer runs.
 **************************************************************************/
public interface SessionHost {

	/**
	 * Both ends of a transfer must be given alike versions.
	 */
	public ServiceVersion getServiceVersion();

}
