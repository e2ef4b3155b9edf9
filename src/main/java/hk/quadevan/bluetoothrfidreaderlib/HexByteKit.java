/*
 * Converts between byte arrays and hex text with two digits per byte, the form in which commands
 * and replies move between RfidReader and the links.
 */
package hk.quadevan.bluetoothrfidreaderlib;

/**
 * Turns bytes into upper-case hex text and back, as the frames travel between the library and the
 * reader.
 */
public class HexByteKit {

    /**
     * @return the upper-case hex of count bytes from offset, joined by the separator
     */
    public static String Byte2Hex(byte[] buffer, int offset, int count, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            if (i > offset)
                sb.append(separator);
            // Masking with 0xFF keeps a negative byte such as -1 at "FF" instead of sign-extended
            // digits.
            sb.append(String.format("%02X", buffer[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * @return the bytes of a hex text such as "AA0400EE"
     */
    public static byte[] Hex2Byte(String hex) {
        // An odd trailing digit is dropped, so "ABC" gives the single byte 0xAB; a pair that is
        // not hex makes parseInt throw NumberFormatException.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return b;
    }
}
