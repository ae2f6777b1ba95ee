/*
 * Accepts a file name only when the whole regular expression matches it, ignoring case; the
 * directory argument is not consulted. getPattern lets callers reuse the same pattern to read
 * capture groups.
 */
package jp.obmenix.apps.toripo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class PatternFileFilter implements FilenameFilter {
    private Pattern pattern;

    public PatternFileFilter(String expr) {
        pattern = Pattern.compile(expr, Pattern.CASE_INSENSITIVE);
    }

    public Pattern getPattern() {
        return pattern;
    }

    @Override
    public boolean accept(File file, String s) {
        return pattern.matcher(s).matches();
    }
}
