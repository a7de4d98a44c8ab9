package com.tortetor.card360.Util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * フォーマットのユーティリティ
 *
 */
public class ObjCStringFormat {

    /**
     * フォーマットストリング
     *
     * @param fmt               フォーマット
     * @param args              パラメータ
     * @return                  フォーマットストリング
     */
    public static String stringWithFormat(final String fmt, final Object... args) {
        // Converts an Objective-C style format. %@ prints the argument's string form, %% prints
        // '%', and other specifiers go to printf with 'i' read as 'd' and the length modifiers l and h
        // dropped ("%lld" prints a long as "%d" does). For example, "%@ has %i" with "A", 3 gives "A has 3".
        if (fmt == null) {
            return null;
        }
// Android上での％ｉは、ほとんど％ｄと同じ動作に思える。
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        int argIndex = 0;
        // Characters are read in pairs, so the loop stops one short. The last character is printed
        // after the loop if it was not consumed.
        final int searchMaxCount = fmt.length() - 1;
        int i = 0;
        while (i < searchMaxCount) {
            final char c1 = fmt.charAt(i);
            final char c2 = fmt.charAt(i + 1);
            if (c1 == '%') {
                if (c2 == '%') {
                    pw.print(c1);
                    i += 2;
                    continue;
                }
                if (c2 == '@') {
                    pw.print(args[argIndex]);
                    i += 2;
                } else {
                    final int startPos = i;
                    // Each specifier except %% takes the next argument in order. Every other '%'
                    // must be followed by a recognized conversion character, or endPos is -1 and
                    // substring throws. Having fewer arguments than specifiers also throws.
                    final int endPos = searchSpecifier(fmt, startPos);
                    final int gapCount = endPos - startPos + 1;
                    final String formatString = fmt.substring(startPos, endPos + 1).replace('i', 'd').replaceAll("[lh]", "");
                    pw.printf(formatString, args[argIndex]);
                    i += gapCount;
                }

                argIndex++;
            } else {
                pw.print(c1);
                i++;
            }
        }
        if (i == fmt.length() - 1) {
            pw.print(fmt.charAt(fmt.length() - 1));
        }
        return sw.toString();
    }

    /**
     * Returns the index of the first conversion character at or after startPos, so flags and
     * widths such as those in "%05.2f" stay in the substring.
     */
    private static int searchSpecifier(final String fmt, final int startPos) {
        for (int i = startPos; i < fmt.length(); i++) {
            final char c = fmt.charAt(i);
            if (c == 'd' || c == 'D' || c == 'u' || c == 'U' || c == 'x'
                            || c == 'X' || c == 'o' || c == 'O' || c == 'f'
                            || c == 'F' || c == 'e' || c == 'E' || c == 'g'
                            || c == 'G' || c == 'c' || c == 'C' || c == 's'
                            || c == 'S' || c == 'P' || c == 'a' || c == 'A' || c == 'i')
                return i;
        }
        return -1;
    }
}
