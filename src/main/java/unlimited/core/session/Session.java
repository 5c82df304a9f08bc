package unlimited.core.session;

/***************************************************************************
 * A session with a file-transfer server; for a transfer it serves as the
 * SessionHost that knows the server's service version.
 **************************************************************************/
public interface Session extends SessionHost {

}
