package unlimited.fc.config;

/***************************************************************************
 * The settings of a file-transfer server that a client may read.
 **************************************************************************/
public class ServerConfigList {

}
