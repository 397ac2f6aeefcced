/*
 * Input filter that keeps only those inserted characters that each, on its own, fully match the
 * given pattern. Following the InputFilter contract, it returns null to accept the input
 * unchanged, or the kept characters as the replacement text.
 */
package app.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternInputFilter extends InputFilterBase {

    private final InputFilter delegate;

    public PatternInputFilter(final Pattern pattern) {
        this.delegate = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd,
                                       Spanned dest, int destStart, int destEnd) {
                // One matcher is reused for every character through reset.
                Matcher matcher = pattern.matcher("");
                StringBuilder builder = new StringBuilder();
                for (int i = sourceStart; i < sourceEnd; i++) {
                    char c = source.charAt(i);
                    // Each character is tested alone with matches(), so the pattern must describe
                    // a single character: with [0-9], input "a1b2" yields "12".
                    if (matcher.reset("" + c).matches())
                        builder.append(c);
                }
                // Equal length means nothing was dropped; null keeps the original source, spans
                // included.
                if (builder.length() == sourceEnd - sourceStart)
                    return null;
                else
                    return builder.toString();
            }
        };
    }


    @Override
    public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {
        return delegate.filter(source, sourceStart, sourceEnd, dest, destStart, destEnd);
    }
}
