package de.dradatec.appstow;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * Version of TextView which truncates every single line on its own with ellipsis.
 */
public final class EllipsizedLinesTextView extends TextView {
    public CharSequence comparisonText = "";

    public EllipsizedLinesTextView (Context context, AttributeSet attrs) {
        super(context, attrs);

        // This stops wrapping, so each source line stays one display line that ellipsizeLines can
        // cut on its own.
        setHorizontallyScrolling(true);
    }

    public final void ellipsizeLines() {
        // At this point this can be zero when the TextView is not displayed, yet.
        if (this.getWidth() <= 0) {
            // The untruncated text is shown for now; onSizeChanged runs this again once a width is
            // known.
            setText(comparisonText, BufferType.SPANNABLE);
            return;
        }

        // Maximum text width as in: view width without padding
        final float maximumWidth = Math.max(0, this.getWidth() - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight());

        final String fulltext = comparisonText.toString();

        // Keep text with changed lines
        final SpannableStringBuilder resultingText = new SpannableStringBuilder();

        // Using "<=" keeps the empty last line after a trailing "\n", so that line break is not
        // lost.
        for(int index = 0; index <= fulltext.length();) { //-- process line after line
            // Get current line
            final int end = fulltext.indexOf("\n", index);

            // Cutting from comparisonText rather than fulltext keeps any spans on the line.
            CharSequence line = comparisonText.subSequence(index, end >= 0 ? end : fulltext.length());

            // Empty lines are never measured and are copied unchanged.
            if (line.length() != 0 && getPaint().measureText(line.toString()) > maximumWidth) { //-- line longer then maximumWidth?
                // We have to ellipsize the line

                final float ellipsisWidth = getPaint().measureText("…");
                // When the view is no wider than the ellipsis, the whole line becomes just the
                // ellipsis.
                if (maximumWidth <= ellipsisWidth) {
                    // If we cannot even fit the rounded ellipsis, we keep at least that
                    line = "…";

                } else {
                    // Usable maximum width: max width minus ellipsis size
                    final float usableMaximumWidth = maximumWidth - ellipsisWidth;

                    // This is our offset while cropping the text until it fits into maximumWidth
                    int breakOffset = 0;
                    // We are using grapheme cluster boundaries, because those are the smallest units
                    // in which splitting text is safe, straight codepoints for example would not
                    // be.
                    final BreakIterator breakIterator = BreakIterator.getCharacterInstance(Locale.ROOT);
                    breakIterator.setText(line.toString());
                    breakIterator.first();
                    // breakOffset ends at the last grapheme boundary whose prefix still fits. If
                    // even the first cluster is too wide, it stays 0 and only "…" remains.
                    for (int nextBreakOffset =  breakIterator.next(); nextBreakOffset != BreakIterator.DONE; nextBreakOffset = breakIterator.next()) {
                        CharSequence portion = line.subSequence(0, nextBreakOffset);
                        if (getPaint().measureText(portion.toString()) > usableMaximumWidth) {
                            break;
                        }
                        breakOffset = nextBreakOffset;
                    }

                    // Keep text until first char that was out of bounds
                    SpannableStringBuilder truncated = new SpannableStringBuilder(line.subSequence(0, breakOffset));
                    final int ellipsisOffset = truncated.length();
                    truncated.append("…");

                    // The ellipsis takes the colour of the first character that was cut.
                    // breakOffset is below the line length here because the full line did not fit.
                    if (line instanceof Spanned) {
                        // We do not want any empty spans, or failures for any other reason
                        // Its better to return cropped text without formatting rather than crashing.
                        final int spanSearchOffset = Math.min(breakOffset, line.length() - 1);
                        // Fetch all foreground color spans in the current crop area
                        for (final ForegroundColorSpan span : ((Spanned) line).getSpans(spanSearchOffset, spanSearchOffset + 1, ForegroundColorSpan.class)) {
                            // Apply found color span to crop text
                            truncated.setSpan(new ForegroundColorSpan(span.getForegroundColor()), ellipsisOffset, truncated.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // Set this as our current displayed line
                    line = truncated;
                }
            }

            // Append cropped line - and keep line breaks
            resultingText.append(line);
            // There are lines left?
            if (end >= 0) {
                // Keep line break!
                resultingText.append("\n");
            } else {
                // OK - there are no lines left
                break;
            }

            // Find start of the next line
            index = end + 1;
        }

        setText(resultingText, BufferType.SPANNABLE);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Truncation depends only on width, so a change in height alone needs no new pass.
        if(w != oldw) {
            this.ellipsizeLines();
        }
    }

    public void setComparisonText(CharSequence comparisonText) {
        if (comparisonText == null) {
            comparisonText = "";
        }

        this.comparisonText = comparisonText;

        // Accessibility gets the full text, not the truncated one.
        setContentDescription(comparisonText);

        this.ellipsizeLines();
    }
}
