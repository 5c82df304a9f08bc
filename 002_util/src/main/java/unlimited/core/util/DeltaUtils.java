package unlimited.core.util;

public class DeltaUtils {

  public static final int MASK = 15;
  public static final int HALF_BYTE = 4;
  private static final String HEX_VAL = "0123456789ABCDEF";
  
  public static String hexString(byte buf[]) {
    StringBuffer s = new StringBuffer();
    for (int i=0;i<buf.length;i++){
      s.append(HEX_VAL.charAt((buf[i]>>HALF_BYTE)&MASK));
      s.append(HEX_VAL.charAt(buf[i]&MASK));
    }
    return s.toString(); 
  }
  
  // Hex of buf[start..end), end exclusive
  public static String hexString(byte buf[], int start, int end) {
    StringBuffer s = new StringBuffer();
    for (int i=start;i<end;i++){
      s.append(HEX_VAL.charAt((buf[i]>>HALF_BYTE)&MASK));
      s.append(HEX_VAL.charAt(buf[i]&MASK));
    }
    return s.toString(); 
  }
}
