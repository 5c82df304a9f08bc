package unlimited.fc.report;

/***************************************************************************
 * The server's account of the transfers a client made.
 **************************************************************************/
public class TransferReport {

}
