package zenmefen.util;

import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Wildcard matching for the type, method and signature patterns of connectors.
 */
public class RegexpMatcher {

    /**
     * Signature patterns turned into regular expressions once, since trapped methods match on
     * every call.
     */
    private static Hashtable compiled = new Hashtable();

    /**
     * Turns a '*' wildcard pattern into a gnu regexp: each '*' becomes ".*" and every other
     * character stays, so a plain name comes out unchanged.
     */
    public static String makeGNUReg(String s) {
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '*') {
                res.append(".*");
            } else {
                res.append(c);
            }
        }
        return res.toString();
    }

    /**
     * Matches a method signature such as "int a.B.foo(int, java.lang.String)" against a pattern
     * such as "* a.B.*(*)": '*' stands for any text, every other character for itself, and spaces
     * after commas are ignored on both sides.
     */
    public static boolean matches(String pattern, String subject) {
        Pattern compiledPattern = (Pattern) compiled.get(pattern);
        if (compiledPattern == null) {
            String[] parts = normalize(pattern).split("\\*", -1);
            StringBuffer regexp = new StringBuffer();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    regexp.append(".*");
                }
                if (parts[i].length() > 0) {
                    regexp.append(Pattern.quote(parts[i]));
                }
            }
            compiledPattern = Pattern.compile(regexp.toString());
            compiled.put(pattern, compiledPattern);
        }
        return compiledPattern.matcher(normalize(subject)).matches();
    }

    protected static String normalize(String s) {
        return s.trim().replaceAll("\\s*,\\s*", ",");
    }
}
