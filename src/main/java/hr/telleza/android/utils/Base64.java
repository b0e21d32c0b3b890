/*
 * Encodes bytes as Base64 text and decodes it back, using the standard 64-character alphabet with
 * '=' padding. Both directions run a small state machine: decoding packs four 6-bit values into
 * three bytes, and encoding spreads three bytes over four characters. Encoding can insert CRLF
 * line breaks or leave them out, and decoding skips CR and LF. Decoding returns null for malformed
 * input.
 */
package hr.telleza.android.utils;

import java.io.ByteArrayOutputStream;

public class Base64
{
  private static final String base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  /**
   * Decoding stops at the first '=' and then checks the padding. Any character other than the
   * alphabet, CR or LF gives null. The state counts which of the four characters in a group comes
   * next.
   */
  public static byte[] decode(String str) {
    byte[] dest = new byte[3];
    ByteArrayOutputStream bos = new ByteArrayOutputStream(str.length());

    int state = 1;
    int i;
    for (i = 0; i < str.length(); ++i) {
      int b;
      char c = str.charAt(i);
      if ((c >= 'A') && (c <= 'Z')) {
        b = (byte)(c - 'A');
      }
      else if ((c >= 'a') && (c <= 'z')) {
        b = (byte)(26 + (c - 'a'));
      }
      else if ((c >= '0') && (c <= '9')) {
        b = (byte)(52 + (c - '0'));
      }
      else if (c == '+') {
        b = 62;
      }
      else if (c == '/') {
        b = 63;
      }
      else if (c == '=') {
        break;
      }
      else {
        if ((c == '\r') || (c == '\n'))
          continue;
        return null;
      }

      switch (state)
      {
      case 1:
        dest[0] = (byte)(b << 2);
        break;
      case 2:
        dest[0] |= (byte)(b >>> 4);
        dest[1] = (byte)((b & 0xF) << 4);
        break;
      case 3:
        dest[1] |= (byte)(b >>> 2);
        dest[2] = (byte)((b & 0x3) << 6);
        break;
      case 4:
        dest[2] |= (byte)b;
        bos.write(dest, 0, 3);
      }

      // State cycles 1→2→3→4→1, and each completed group writes three bytes.
      state = (state < 4) ? state + 1 : 1;
    }
    // The loop broke early at '='. State 3 means two characters were read (one byte), so "==" must
    // follow. State 4 means three characters (two bytes), so one '=' must follow. For example,
    // "TQ==" writes one byte.
    if (i < str.length()) {
      switch (state) {
      case 3:
        bos.write(dest, 0, 1);
        if ((str.charAt(i) != '=') || (i + 1 >= str.length()) || (str.charAt(i + 1) != '='))
          return null;
        return bos.toByteArray();
      case 4:
        bos.write(dest, 0, 2);
        if (str.charAt(i) != '=')
          return null;
        return bos.toByteArray();
      }
      return null;
    }if (state == 1)
      return bos.toByteArray();
    return null;
  }

  public static String encode(byte[] bytes)
  {
    return encodeInternal(bytes, true);
  }

  public static String encodeNoWrap(byte[] bytes) {
    return encodeInternal(bytes, false);
  }

  /**
   * With insertNewLines, CRLF follows every 19 groups (76 characters), including after the last
   * group. Empty input gives "".
   */
  private static String encodeInternal(byte[] bytes, boolean insertNewLines) {
    char[] buf = new char[4];
    int state = 1;
    int i = 0;
    int carry = 0;
    // number of complete 4-char groups written so far
    int groups = 0;

    int ch = 0;

    StringBuffer dest = new StringBuffer((int)(bytes.length * 1.4D));

    for (i = 0; i < bytes.length; i++)
    {
      // Maps a signed byte to 0..255. For example, -1 gives (0x7F)+127+1 = 255.
      ch = (bytes[i] >= 0) ? bytes[i] : (bytes[i] & 0x7F) + 
        Byte.MAX_VALUE + 1;

      switch (state)
      {
      case 1:
        buf[0] = base64.charAt(ch >>> 2);
        // carry holds the low bits of the previous byte for the next character.
        carry = ch & 0x3;
        break;
      case 2:
        buf[1] = base64.charAt(carry << 4 | ch >>> 4);
        carry = ch & 0xF;
        break;
      case 3:
        buf[2] = base64.charAt(carry << 2 | ch >>> 6);
        buf[3] = base64.charAt(ch & 0x3F);
        dest.append(buf);

        groups++;
        if ((insertNewLines) && (groups % 19 == 0))
          dest.append("\r\n");
        break;
      default:
        break;
      }

      state = (state < 3) ? state + 1 : 1;
    }

    // Leftover bytes are padded. State 2 means one byte is pending and gets two characters plus
    // "==". State 3 means two bytes and gets three characters plus "=". The value 61 is the ASCII
    // code of '='.
    switch (state) {
    case 2:
      buf[1] = base64.charAt(carry << 4);
      buf[2] = 61;
      buf[3] = 61;
      dest.append(buf);
      break;
    case 3:
      buf[2] = base64.charAt(carry << 2);
      buf[3] = 61;
      dest.append(buf);
    }

    return dest.toString();
  }
}
