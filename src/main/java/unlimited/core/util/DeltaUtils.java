package unlimited.core.util;

import java.io.IOException;
import java.nio.file.Path;

import unlimited.fc.client.api.CancelHandler;

public class DeltaUtils {

  public static final int MASK = 15;
  public static final int HALF_BYTE = 4;
  private static final String HEX_VAL = "0123456789ABCDEF";
  
  public static String hexString(byte buf[]) {
    // Two characters per byte; an empty array gives "".
    StringBuffer s = new StringBuffer();
    for (int i=0;i<buf.length;i++){
      // The shift sign-extends a negative byte, and the mask keeps the high nibble: (byte) 0xAB >>
      // 4 & 15 is 0xA, so the byte gives "AB".
      s.append(HEX_VAL.charAt((buf[i]>>HALF_BYTE)&MASK));
      s.append(HEX_VAL.charAt(buf[i]&MASK));
    }
    return s.toString(); 
  }
  
  // Hex of buf[start..end), end exclusive
  public static String hexString(byte buf[], int start, int end) {
    StringBuffer s = new StringBuffer();
    // When start >= end, the result is "".
    for (int i=start;i<end;i++){
      s.append(HEX_VAL.charAt((buf[i]>>HALF_BYTE)&MASK));
      s.append(HEX_VAL.charAt(buf[i]&MASK));
    }
    return s.toString(); 
  }

  // Number of block signatures in an rdiff signature file
  public static int countSignatures(Path signatureFile) throws IOException {
    // The whole signature file is read to count its entries.
    return RsyncUtils.readSignatures(signatureFile).size();
  }

  // Delta file name beside file; cwd (the remote folder) only adds to the last name, its separators made '_'
  public static String deltaFileName(String file, String cwd) {
    // The replacement turns '/', '\' and ':' into '_', so "a/b:c" becomes "a_b_c".
    return RsyncUtils.deltaFileName(file, cwd.replaceAll("[/\\\\:]", "_"));
  }

  // Makes the delta of file against the signature file (block length from its
  // header, whatever the count given); compress: zlib stream with that level and strategy
  public static void createDeltas(Path file, Path signatureFile, Path deltasFile, int signatureCount,
      boolean compress, int compressionLevel, int compressionStrategy, CancelHandler handler) throws IOException {
    RsyncUtils.makeDeltasAsync(file, signatureFile, deltasFile, RsyncUtils.readSignatureBlockLength(signatureFile),
        compress, compressionLevel, compressionStrategy, handler);
  }
}
