/*
 * Prints messages to standard output after mapping Cyrillic letters to one-byte codes: А..я
 * (1040–1103) become 192–255, so Ж (1046) becomes 198, ё becomes 0xB8 and Ё 0xA8; any other
 * character above 255 becomes a space, and null is printed unchanged.
 */
package unnamed;

public final class Log {
    private Log() {
    }

    public static void log(String message) {
        System.out.println(normalize(message));
    }

    private static String normalize(String message) {
        if (message == null) {
            return message;
        }

        final StringBuffer result = new StringBuffer();

        char ch;

        for (int i = 0; i < message.length(); ++i) {
            ch = message.charAt(i);

            if (ch == 1105) {
                ch = 0xb8;
            } else if (ch == 1025) {
                ch = 0xa8;
            } else if (ch >= 1040 && ch <= 1103) {
                ch = (char) (ch - 1040 + 192);
            }

            if (ch > 255) {
                ch = ' ';
            }

            result.append(ch);
        }

        return result.toString();
    }
}
