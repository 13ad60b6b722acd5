/*
 * Keeps the active colour table and fills it from named schemes in the /schemes.txt resource.
 * loadSchemes parses the text into one array per scheme, each a copy of defaultColors with the
 * listed entries overridden, then applyScheme copies the chosen one into colors, which getColor
 * reads with an optional byte reordering. applyScheme reads schemeNames, so loadSchemes must run
 * first; until then colors holds zeros.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import ru.calravo.mobile.AppMain;

public final class Colors {
	/**
	 * Цвета индексированные по номеру
	 */
	private static final int[] colors;

	/**
	 * Массив цветов по умолчанию
	 */
	private static final int[] defaultColors = new int[]{
		0xFE6245, 0xC90000, 0xB3B3B3, 0x82888C, 0xE0EAF2,
		0xCD312E, 0xCD312E, 0xFEA2A2, 0xE0EAF2, 0x82888C,
		0xF7F7F7, 0xF7F7F7, 0xF7F7F7, 0xF7F7F7, 0xD9D9D9,
		0xD9D9D9, 0x555555, 0xE03633, 0xF5514F, 0xF5514F,
		0xCA2F2C, 0xC90000, 0xFEA2A2, 0xFFFFFF, 0xF7F7F7,
		0xF7F7F7, 0xF7F7F7, 0xF7F7F7, 0xD9D9D9, 0x858585,
		0xE93936, 0xF5413F, 0xF5413F, 0xCD312E, 0xC90000,
		0xFFFFFF, 0xFFFFFF, 0xB3B3B3, 0x555555, 0xFFFFFF,
		0xCB312C, 0xFFFFFF, 0xFFFFFF, 0xC90000, 0xE5E5E5,
		0xE5E5E5, 0x858585, 0xC90000, 0xC90000, 0xFFFFFF,
		0xFFFFFF, 0xFFFFFF, 0xB3B3B3, 0xCB312C, 0xB3B3B3,
		0xFFFFFF, 0x1E6EC1, 0xFFFFFF, 0xFFFFFF, 0xECF7FF,
		0xB3B3B3, 0xC90000, 0xC90000, 0xA9A9A9, 0x5E5E5E,
		0x7D7C7D, 0x7C7C7C, 0x5F5F5F, 0x565656, 0xFFFFFF,
		0xB1B1B1, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
		0xD30E0A, 0x000000, 0x000000, 0xE5E5E5, 0xE0E0E0,
		0xFF0000FF, 0xFFFF0000, 0x858585
	};

	/**
	 * Схемы
	 */
	private static int[][] schemes;

	/**
	 * Названия схем
	 */
	private static String[] schemeNames;

	/**
	 * Selects getColor's byte order: 0 returns entries as stored, 1 rotates the channels, 2 swaps
	 * red and blue, and any other value acts as 0.
	 */
	public static int colorMode = 0;

	static {
		colors = new int[defaultColors.length];
	}

	public static void loadSchemes() {
		Vector schemeVector = new Vector();
		Vector names = new Vector();
		InputStream in;

		try {
			if ((in = Colors.class.getResourceAsStream("/schemes.txt")) != null) {
				String schemesData;

				Log.log(schemesData = StringUtils.readUtf8Text(in));
				parseSchemes(StringUtils.stripCarriageReturns(schemesData), names,
						schemeVector);
			}
		} catch (Exception e) {
		}

		// Whatever was parsed before an exception is kept, and with no resource both arrays end up
		// empty.
		schemes = new int[schemeVector.size()][];
		schemeVector.copyInto(schemes);

		schemeNames = new String[names.size()];
		names.copyInto(schemeNames);

		applyScheme(AppMain.colorSchemeIndex);
	}

	/**
	 * State machine: mode 0 waits, 1 reads a [name], 2 a decimal index, 3 waits for a '0', 4 for
	 * the first hex digit, 5 reads hex, and 6 skips a # or ; comment to the newline. In 5 =
	 * 0x00FF00, the '0' of 0x enters mode 4, 'x' is skipped, and 00FF00 is stored at index 5.
	 */
	private static void parseSchemes(final String schemesData,
						  final Vector names,
						  final Vector schemeVector) {
		int parserMode = 0;
		int startIndex = 0;
		int colorIndex = 0;
		String name = null;
		int[] scheme = null;

		// One step past the end reads as a newline, so a last line without one is finished too.
		for (int i = 0; i <= schemesData.length(); ++i) {
			char ch = i < schemesData.length() ? schemesData.charAt(i) : '\n';

			switch (parserMode) {
				case 0:
					if (ch == '[') {
						// A scheme is stored only when the next [ or the end of the text arrives,
						// and only if its name is non-empty.
						if (name != null) {
							names.addElement(name);
							schemeVector.addElement(scheme);
						}
						startIndex = i + 1;
						scheme = new int[defaultColors.length];
						System.arraycopy(defaultColors, 0, scheme, 0,
								scheme.length);
						parserMode = 1;
					} else if (ch == '#' || ch == ';') {
						parserMode = 6;
					} else if (ch >= '0' && ch <= '9') {
						startIndex = i;
						parserMode = 2;
					}
					break;
				case 1:
					if (ch == ']') {
						// A blank name becomes null, so the entries after it are parsed but that
						// scheme is dropped.
						if ((name = schemesData.substring(startIndex, i)
								.trim()).length() == 0) {
							name = null;
						}
						startIndex = i + 1;
						parserMode = 0;
					}
					break;
				case 2:
					if (ch >= '0' && ch <= '9') {
						break;
					} else {
						colorIndex = Integer.parseInt(schemesData
								.substring(startIndex, i).trim());
						parserMode = 3;
					}
					break;
				case 3:
					if (ch == '0') {
						parserMode = 4;
					}
					break;
				case 4:
					ch = Character.toUpperCase(ch);

					if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F')) {
						startIndex = i;
						parserMode = 5;
					}
					break;
				case 5:
					ch = Character.toUpperCase(ch);

					if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F')) {
						break;
					} else {
						// Indexes at or past the table length are ignored, leaving the default
						// value.
						if (colorIndex < scheme.length) {
							// Read as a long, so eight digits with a high top byte fit.
							scheme[colorIndex] = (int) Long.parseLong(
									schemesData.substring(startIndex, i).trim(),
									16);
						}
						parserMode = 0;
					}
					break;
				case 6: // Comment until newline
					if (ch == '\n') {
						parserMode = 0;
					}
					break;
				default:
					break;
			}
		}

		if (name != null) {
			names.addElement(name);
			schemeVector.addElement(scheme);
		}
	}

	/**
	 * Mode 1 maps 0x123456 to 0x561234 and mode 2 maps it to 0x563412; both drop the top byte. An
	 * id outside the table returns 0xFEEFFE from the catch.
	 */
	public static int getColor(int id) {
		try {
			int color = colors[id];

			switch (colorMode) {
				case 0:
					return color;
				case 1:
					return (color >> 8 & 0xff) + ((color & 0xff0000) >> 8)
							+ ((color & 0xff) << 16);
				case 2:
					return ((color & 0xff) << 16) + ((color >> 16 & 0xff))
							+ (color & 0xff00);
				default:
					return color;
			}
		} catch (Exception e) {
			return 0xFEEFFE;
		}
	}

	public static void applyScheme(int index) {
		if (index >= schemeNames.length) {
			index = 0;
		}

		if (schemes.length > 0) {
			System.arraycopy(schemes[index], 0, colors, 0, colors.length);
		} else {
			System.arraycopy(defaultColors, 0, colors, 0, colors.length);
		}
	}

	public static String[] getSchemeNames() {
		// Returns null rather than an empty array when no scheme was loaded.
		return schemeNames != null && schemeNames.length > 0 ? schemeNames
				: null;
	}
}
