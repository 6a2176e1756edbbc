/*
 * Text view that trims its text to a line limit and appends a styled, upper-cased expand label.
 * The label is preceded by an ellipsis when text was cut. setText stores the full text, parsed as
 * HTML, and marks it stale, as do changes to the line limit or mode. onDraw then rebuilds the
 * shown text through resetText. resetText picks one of two strategies: the end strategy adds the
 * label only when the text overflows, while the always strategy adds it every time, on its own
 * line when the text fits. The programmaticChange flag stops resetText's own setText call from
 * overwriting the stored full text.
 */
package tv.vhx.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.content.ContextCompat;
import tv.vhx.R;
import tv.vhx.util.ui.theme.ThemeManager;

public class EllipsizingTextView extends AppCompatTextView {

    /**
     * Static, so one suffix is shared by all instances. Each strategy rebuilds it through
     * setupEllipsis before measuring with it.
     */
    private static CharSequence ELLIPSIS;

    /**
     * Matches any trailing run of these punctuation marks, including the ellipsis character. For
     * example, "Hello world..." is stripped to "Hello world".
     */
    private static final Pattern DEFAULT_END_PUNCTUATION = Pattern.compile("[\\.!?,;:…]*$", Pattern.DOTALL);

    /*
     * Members
     */
    private EllipsizeStrategy mEllipsizeStrategy;
    private EllipsizeAlwaysStrategy ellipsizeAlwaysStrategy = new EllipsizeAlwaysStrategy();
    private EllipsizeEndStrategy ellipsizeEndStrategy = new EllipsizeEndStrategy();
    private boolean ellipsizeAlways = false;
    /**
     * Result of the last resetText: whether the shown text counts as ellipsized.
     */
    private boolean isEllipsized;
    /**
     * Set by anything that can change the trimmed result, and cleared only by resetText.
     */
    private boolean isStale;
    /**
     * True only during resetText's own setText, so the trimmed text is never stored as the full
     * text.
     */
    private boolean programmaticChange;
    private CharSequence mFullText;
    private int mMaxLines;
    /**
     * These mirror the spacing passed to setLineSpacing, so working layouts measure lines the same
     * way the view does.
     */
    private float mLineSpacingMult = 1.0f;
    private float mLineAddVertPad = 0.0f;
    private Pattern mEndPunctPattern;




    /*
     * Initializers
     */
    public EllipsizingTextView(Context context) {
        this(context, null);
    }

    public EllipsizingTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.textViewStyle);
    }

    public EllipsizingTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        int[] attrsArray = new int[]{
                android.R.attr.maxLines,
        };

        TypedArray ta = context.obtainStyledAttributes(attributeSet, attrsArray, defStyle, 0);
        // A missing maxLines falls back to MAX_VALUE, meaning no limit, which turns trimming off
        // in resetText.
        setMaxLines(ta.getInt(0, Integer.MAX_VALUE));
        ta.recycle();

        setEndPunctuationPattern(DEFAULT_END_PUNCTUATION);
    }




    /*
     * Logic
     */

    private int getEllipsisColor() {
        // Uses the theme's secondary text color, falling back to the grey color resource.
        return ThemeManager.INSTANCE.getAttributeColor(getContext(), R.attr.secondaryTextColor, ContextCompat.getColor(getContext(), R.color.grey));
    }

    /**
     * Builds the ellipsis suffix: the given prefix followed by the styled, upper-cased expand label.
     */
    private void setupEllipsis(String prefix) {
        // For a label L and prefix "… ", the result is "… " followed by L upper-cased. The 12 dip
        // size span and the color span cover only the label, never the prefix.
        ELLIPSIS = prefix + getContext().getString(R.string.item_details_description_expand_button).toUpperCase();
        SpannableString styled = new SpannableString(ELLIPSIS);
        styled.setSpan(new AbsoluteSizeSpan(12, true), prefix.length(), ELLIPSIS.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        styled.setSpan(new ForegroundColorSpan(getEllipsisColor()), prefix.length(), ELLIPSIS.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ELLIPSIS = styled;
    }

    public void setEndPunctuationPattern(Pattern pattern) {
        mEndPunctPattern = pattern;
    }

    public boolean isEllipsized() {
        return isEllipsized;
    }

    public int getMaxLines() {
        return mMaxLines;
    }

    public void setMaxLines(int maxLines) {
        // Also kept in mMaxLines, because the strategies read that field directly.
        super.setMaxLines(maxLines);
        mMaxLines = maxLines;
        isStale = true;
    }

    public boolean ellipsizingLastFullyVisibleLine() {
        // True when no line limit is set. getLinesCount then measures how many lines fit the
        // view's height instead of using mMaxLines.
        return mMaxLines == Integer.MAX_VALUE;
    }

    public boolean isEllipsizeAlways() {
        isStale = true;
        return ellipsizeAlways;
    }

    public void setEllipsizeAlways(boolean val) {
        ellipsizeAlways = val;
        isStale = true;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        mLineAddVertPad = add;
        mLineSpacingMult = mult;

        super.setLineSpacing(add, mult);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!programmaticChange) {
            // The full text is parsed as HTML, so tags become spans; null is stored as empty. The
            // view still receives the raw text here until the next draw replaces it.
            mFullText = Html.fromHtml(text == null ? "" : text.toString());
            isStale = true;
        }
        super.setText(text, type);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only marked stale when there is no line limit, since only then does the line count
        // depend on the view's size.
        if (ellipsizingLastFullyVisibleLine()) {
            isStale = true;
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        if (ellipsizingLastFullyVisibleLine()) {
            isStale = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isStale) {
            resetText();
        }
        super.onDraw(canvas);
    }

    public void resetText() {
        int maxLines = getMaxLines();
        CharSequence workingText = mFullText;
        boolean ellipsized = false;

        // A limit of 0 or no limit leaves the full text untouched, and ellipsized stays false.
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE) {
            if(ellipsizeAlways){
                workingText = ellipsizeAlwaysStrategy.processText(mFullText);
                ellipsized = true;
            }
            else{
                workingText = ellipsizeEndStrategy.processText(mFullText);
                // The end strategy reports ellipsized only when the full text overflows. The
                // always strategy counts as ellipsized even when it merely appended the label.
                ellipsized = !ellipsizeEndStrategy.isInLayout(mFullText);
            }
        }
        // Only a changed result is pushed to the view.
        if (!workingText.equals(getText())) {
            programmaticChange = true;
            // finally resets the flag even if setText throws, so later outside setText calls still
            // update the full text.
            try {
                setText(workingText);
            } finally {
                programmaticChange = false;
            }
        }
        isStale = false;
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
        }
    }

    /**
     * processText returns the full text when it fits the allowed lines, and the subclass's trimmed
     * version otherwise.
     */
    private abstract class EllipsizeStrategy {
        CharSequence processText(CharSequence fullText) {
            if (!isInLayout(fullText)) {
                return createEllipsizedText(fullText);
            } else {
                return fullText;
            }
        }

        protected abstract CharSequence createEllipsizedText(CharSequence fullText);

        boolean isInLayout(CharSequence fullText) {
            Layout layout = createWorkingLayout(fullText);
            return layout.getLineCount() <= getLinesCount();
        }

        Layout createWorkingLayout(CharSequence workingText) {
            // Measures at the content width, the measured width minus horizontal padding, with the
            // view's paint and line spacing.
            return new StaticLayout(workingText, getPaint(),
                    getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL,
                    mLineSpacingMult, mLineAddVertPad, false);
        }

        int getLinesCount() {
            if (ellipsizingLastFullyVisibleLine()) {
                int fullyVisibleLinesCount = getFullyVisibleLinesCount();
                if (fullyVisibleLinesCount == -1) {
                    return 1;
                } else {
                    return fullyVisibleLinesCount;
                }
            } else {
                return mMaxLines;
            }
        }

        int getFullyVisibleLinesCount() {
            // An empty layout still has one line, whose bottom gives a single line's height. For
            // example, 200 px of content height with 48 px lines allows 4 lines.
            Layout layout = createWorkingLayout("");
            int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
            int lineHeight = layout.getLineBottom(0);
            return height / lineHeight;
        }
    }

    private class EllipsizeEndStrategy extends EllipsizeStrategy {
        @Override
        protected CharSequence createEllipsizedText(CharSequence fullText) {
            if(mMaxLines == Integer.MAX_VALUE) return fullText;

            Layout layout = createWorkingLayout(fullText);
            if (layout.getLineCount() <= mMaxLines) {
                return fullText;
            }
            setupEllipsis(fullText.length() > 0 ? "\u2026 " : "");
            // lineEnd is the offset just past the last allowed line. endIndex counts characters to
            // drop, at least the suffix length and at most the whole text. Example: 300
            // characters, line end at 180 and a 10-character suffix drop 120 and keep 180.
            int lineEnd = layout.getLineEnd(mMaxLines - 1);
            int endIndex = fullText.length() - lineEnd;
            if (endIndex < ELLIPSIS.length()) {
                endIndex = ELLIPSIS.length();
            }
            if (endIndex > fullText.length()) {
                endIndex = fullText.length();
            }
            String trimmedText = TextUtils.substring(fullText, 0, fullText.length() - endIndex).trim();
            String punctStripped = stripEndPunctuation(trimmedText);
            // Drop trailing words until the text plus ellipsis fits
            while (!isInLayout(TextUtils.concat(punctStripped, ELLIPSIS))) {
                int lastSpace = trimmedText.lastIndexOf(' ');
                // With no space left the loop stops, keeping the last word even if text plus
                // suffix still exceed the limit.
                if (lastSpace == -1) {
                    break;
                }
                trimmedText = trimmedText.substring(0, lastSpace).trim();
                punctStripped = stripEndPunctuation(trimmedText);
            }

            String ellipsizedText = TextUtils.concat(punctStripped, ELLIPSIS).toString();
            SpannableStringBuilder dest = new SpannableStringBuilder(TextUtils.concat(punctStripped, ELLIPSIS));
            if(fullText instanceof Spanned){
                // Spans of the full text from offset 0, over the length of the result, are copied
                // onto it at the same offsets, so HTML styling survives the trim.
                TextUtils.copySpansFrom((Spanned)fullText, 0, ellipsizedText.length(), null, dest, 0);
            }
            return dest;
        }



        String stripEndPunctuation(CharSequence workingText) {
            Matcher matcher = mEndPunctPattern.matcher(workingText);
            // Removes trailing punctuation so the suffix does not follow a stray comma or period.
            return matcher.replaceFirst("");
        }
    }

    private class EllipsizeAlwaysStrategy extends EllipsizeEndStrategy { //also inherits stripEndPunctuation() and isInLayout()

        @Override
        CharSequence processText(CharSequence fullText) {
            // Skips the fit check, so the label is appended even when the text fits.
            return createEllipsizedText(fullText);
        }

        protected CharSequence createEllipsizedText(CharSequence fullText) {
            if(mMaxLines == Integer.MAX_VALUE) return fullText;

            Layout layout = createWorkingLayout(fullText);
            // An endIndex of 0 cuts nothing. It stays 0 for empty text and for text shorter than
            // the limit.
            int endIndex = 0;
            int originalLength = fullText.length();
            if (originalLength == 0) {
                setupEllipsis("");
            }
            else if (layout.getLineCount() >= mMaxLines) {
                // Uses >=, so text that exactly fills mMaxLines is still treated as cut: it gets
                // the "… " prefix and is trimmed to make room for the label.
                setupEllipsis("\u2026 ");
                int lineEnd = layout.getLineEnd(mMaxLines - 1);
                endIndex = fullText.length() - lineEnd;
                if (endIndex < ELLIPSIS.length()) {
                    endIndex = ELLIPSIS.length();
                }
                if (endIndex > originalLength) {
                    endIndex = originalLength;
                }
            }
            else {
                // Text fits: put the expand label on its own line
                setupEllipsis("\n");
            }

            // With endIndex 0 the whole text is kept. Words are then dropped as in the end
            // strategy if the text plus label, including a label on its own line, would exceed
            // mMaxLines.
            String trimmedText = TextUtils.substring(fullText, 0, originalLength - endIndex).trim();
            String punctStripped = stripEndPunctuation(trimmedText);
            while (!isInLayout(TextUtils.concat(punctStripped, ELLIPSIS))) {
                int lastSpace = trimmedText.lastIndexOf(' ');
                if (lastSpace == -1) {
                    break;
                }
                trimmedText = trimmedText.substring(0, lastSpace).trim();
                punctStripped = stripEndPunctuation(trimmedText);
            }

            String ellipsizedText = TextUtils.concat(punctStripped, ELLIPSIS).toString();
            SpannableStringBuilder dest = new SpannableStringBuilder(TextUtils.concat(punctStripped, ELLIPSIS));
            if(fullText instanceof Spanned){
                TextUtils.copySpansFrom((Spanned)fullText, 0, ellipsizedText.length(), null, dest, 0);
            }
            return dest;
        }
    }

}
