/*
 * TextView that shrinks its text size to fit its bounds, between a minimum and a maximum size in
 * pixels, using a binary search. When even the minimum size is too tall, it cuts the text and adds
 * an ellipsis at the end or in the middle. Text set from outside is kept as originalText, and the
 * size is restored before an immediate resize. Text the view sets on itself is marked in
 * resizedText, so the next onTextChanged ignores it. Size and limit changes set needsResize, and
 * onLayout does the resize when bounds change or that flag is set.
 */
package com.drataro.upnpcontroller.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.LayoutCompat;

import resources.StyleableIds;

public class AutoResizeTextView extends LuminTextView {
    public OnResizeListener resizeListener;
    /**
     * Set by size changes, text changes and limit setters, and checked by onLayout. It is cleared
     * only when resizeText passes its preconditions, so a skipped resize is retried on a later
     * layout.
     */
    public boolean needsResize = false;
    /**
     * Pixel size before any shrinking. It is restored on each external text change, and resizeText
     * does nothing while it is zero.
     */
    public float originalTextSize;
    public float maxTextSize = 128.0f;
    public float minTextSize = 12.0f;
    public final float defaultMultiplier = 1.0f;
    public float lineSpacingMultiplier = 1.0f;
    public float lineSpacingAdd = 0.0f;
    public final float defaultHeightFactor = 1.15f;
    /**
     * Multiplier applied to every measured layout height; values below 1 are replaced with
     * defaultHeightFactor.
     */
    public float heightFactor = 1.15f;
    /**
     * Full text as last set from outside. Every measurement uses it rather than the possibly
     * shortened text on screen.
     */
    public CharSequence originalText;
    /**
     * Text this view set on itself; the next matching onTextChanged is ignored once and this is
     * cleared.
     */
    public CharSequence resizedText;
    public boolean addEllipsis = true;
    /**
     * Last available content width in pixels, used by centerText when getWidth is still 0.
     */
    public int lastWidth = -1;
    /**
     * True when a finite max line count is set. resizeText's own super.setMaxLines call leaves it
     * unchanged.
     */
    public boolean hasMaxLines;
    public final Context context2;
    public boolean needsCentering = false;
    public boolean midEllipsis = false;

    public interface OnResizeListener {
        void onTextResized(TextView textView, float oldSize, float newSize);
    }

    public AutoResizeTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        context2 = context;
        initTextSize();
        setAttributeSet(attrs);
    }

    public AutoResizeTextView(@NonNull Context context, @Nullable AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        context2 = context;
        initTextSize();
        setAttributeSet(attr);
    }

    /**
     * Limits default to the inflated size: 24px gives a maximum of 24 and a minimum of 12. A
     * maxLines of Integer.MAX_VALUE counts as no limit.
     */
    private void initTextSize() {
        originalTextSize = getTextSize();
        maxTextSize = originalTextSize;
        minTextSize = originalTextSize / 2;
        setEllipsize(TextUtils.TruncateAt.END);
        int maxLines = getMaxLines();
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE) {
            hasMaxLines = true;
        }
    }

    @SuppressLint("PrivateResource")
    private void setAttributeSet(AttributeSet attrs) {
        TypedArray typedArray = context2.getTheme().obtainStyledAttributes(attrs, StyleableIds.AutoResizeTextView, 0, 0);
        try {
            maxTextSize = typedArray.getDimension(StyleableIds.AutoResizeTextView_max_text_size, maxTextSize);
            minTextSize = typedArray.getDimension(StyleableIds.AutoResizeTextView_min_text_size, minTextSize);
            midEllipsis = typedArray.getBoolean(StyleableIds.AutoResizeTextView_mid_ellipse, false);
            lineSpacingAdd = typedArray.getDimension(StyleableIds.AutoResizeTextView_auto_scale_spacing_add, 0.f);
            lineSpacingMultiplier = typedArray.getFloat(StyleableIds.AutoResizeTextView_auto_scale_space_multiplier, defaultMultiplier);
            heightFactor = typedArray.getFloat(StyleableIds.AutoResizeTextView_auto_scale_height_factory, defaultHeightFactor);
            if(heightFactor < 1.0f){
                heightFactor = defaultHeightFactor;
            }
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * resizedText is set before setText, so the onTextChanged that setText triggers can recognise
     * this text as the view's own.
     */
    private void setTextByResize(CharSequence text) {
        resizedText = text;
        setText(resizedText);
    }

    /**
     * Returns early when the compound padding equals the plain padding. Otherwise it sets equal
     * left and right padding to centre the measured text. For example, width 300, compound
     * paddings 20 and 20, and a text width of 100.4 give (300 - 40 - 101) / 2 = 79.
     */
    public void centerText() {
        TextPaint originTextPaint = getPaint();
        TextPaint textPaint = new TextPaint(originTextPaint);
        textPaint.setTextSize(getTextSize());
        float textWidth = textPaint.measureText(getText().toString());
        int width = getWidth();
        width = width != 0 ? width : lastWidth;
        if (width <= 0) {
            // Not laid out yet; retry after the next resize
            needsCentering = true;
        } else {
            needsCentering = false;
            int paddingLeft = getCompoundPaddingLeft();
            int paddingRight = getCompoundPaddingRight();
            if (paddingLeft == getPaddingLeft() && paddingRight == getPaddingRight()) {
                return;
            }
            int offset = (width - paddingLeft - paddingRight - (int)(textWidth + 1.0f)) / 2;
            if (offset > 0) {
                setPadding(offset, getPaddingTop(), offset, getPaddingBottom());
            }
        }
    }

    /**
     * Measures with a copy of the paint, so the view's own paint keeps its size. For example, a
     * 40px layout with factor 1.15 gives 46.
     */
    public final int measureHeight(CharSequence text, TextPaint originalTextPaint, int width,float textSize) {
        TextPaint textPaint = new TextPaint(originalTextPaint);
        textPaint.setTextSize(textSize);
        StaticLayout staticLayout = LayoutCompat.createStaticLayout(text,
                textPaint,
                width,
                Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier,
                lineSpacingAdd,
                true);
        float factor = heightFactor;
        if(factor < 1.0f){
            factor = defaultHeightFactor;
        }
        return (int) ((float) staticLayout.getHeight() * factor);
    }

    public final int measureLineCount(CharSequence text, TextPaint originalTextPaint, int width, float textSize) {
        TextPaint textPaint = new TextPaint(originalTextPaint);
        textPaint.setTextSize(textSize);
        StaticLayout staticLayout = LayoutCompat.createStaticLayout(text,
                textPaint,
                width,
                Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier,
                lineSpacingAdd,
                true);
        return staticLayout.getLineCount();
    }

    public final int measureTextWidth(CharSequence text, TextPaint originalTextPaint, float textSize) {
        Paint textPaint = new TextPaint(originalTextPaint);
        textPaint.setTextSize(textSize);
        return (int)textPaint.measureText(text.toString());
    }

    public void restoreTextSize() {
        if (originalTextSize > 0.f) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        }
    }

    /**
     * Falls back to the measured size before the first layout and subtracts compound paddings to
     * get the content area.
     */
    public void resizeToView() {
        int heightLimit = getHeight() > 0 ? getHeight() : getMeasuredHeight();
        int widthLimit = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        heightLimit -= getCompoundPaddingBottom() + getCompoundPaddingTop();
        widthLimit -= getCompoundPaddingLeft() + getCompoundPaddingRight();
        resizeText(widthLimit, heightLimit);
    }

    public boolean getAddEllipsis() {
        return addEllipsis;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public CharSequence getOriginalText() {
        CharSequence charSequence;
        if (originalText != null) {
            charSequence = originalText;
        } else {
            charSequence = getText();
        }
        return charSequence;
    }

    /**
     * Does nothing for empty text, a width or height of zero or less, or a zero original size. The
     * search runs from minTextSize to maxTextSize.
     */
    public void resizeText(int width, int height) {
        CharSequence originText = getOriginalText();
        if (originText != null && originText.length() != 0
                && height > 0 && width > 0 && originalTextSize != 0.f) {
            lastWidth = width;
            TextPaint textPaint = getPaint();
            float start = textPaint.getTextSize();
            float low = minTextSize;
            float high = maxTextSize;
            boolean processEllipsis = false;
            // 0 here means no line limit.
            int maxLines = hasMaxLines ? getMaxLines() : 0;
            // Blank text with maxLines lines, used to cap the measured height
            String doubleLineCheckText = null;
            // Only 2 to 19 lines get filler text. For example, maxLines 3 gives " \n \n ", whose
            // height is the cap for the measured height.
            if (maxLines > 1 && maxLines < 20) {
                doubleLineCheckText = " ";
                for (int line = 1; line < maxLines; ++line) {
                    doubleLineCheckText = doubleLineCheckText + "\n ";
                }
            }
            // Binary search for the largest text size that fits
            if (maxLines == 1) {
                int searchRange = 1;
                // Stops after 29 tries or once the range is 1px or less. low only moves to sizes
                // that fit, so it ends as the largest tried size that fits, or the minimum. For
                // example, 12 to 24 tries 18 (fits, low 18), then 21 (too big, high 21), then
                // 19.5, and so on.
                while (searchRange < 30 && high - low > 1.0f){
                    float trySize = (low + high) / 2.0f;
                    int tryWidth = measureTextWidth(originText, textPaint, trySize);
                    int tryHeight = measureHeight(originText, textPaint, width, trySize);
                    // With a single line, the unwrapped width and the wrapped height must both
                    // fit.
                    if ((float) tryWidth > (float) width || (float) tryHeight > (float) height) {
                        high = trySize;
                    } else {
                        low = trySize;
                    }
                    ++searchRange;
                }
            } else {
                int searchRange = 1;
                while (searchRange < 30 && high - low > 1.0f){
                    float trySize = (low + high) / 2.0f;
                    int tryHeight = measureHeight(originText, textPaint, width, trySize);
                    // Capping at the filler height means lines beyond maxLines do not count
                    // against the size; they are cut off below.
                    if (doubleLineCheckText != null) {
                        int singleLineHeight = measureHeight(doubleLineCheckText, textPaint, width, trySize);
                        if (tryHeight > singleLineHeight) {
                            tryHeight = singleLineHeight;
                        }
                    }
                    if (tryHeight > height) {
                        high = trySize;
                    } else {
                        low = trySize;
                    }
                    ++searchRange;
                }
            }
            // Height at the chosen size, which decides whether the ellipsis branch is needed.
            int tryHeight = measureHeight(originText, textPaint, width, low);
            // Without a limit, the line count at the chosen size becomes the max lines.
            // super.setMaxLines is used so hasMaxLines stays false.
            if (!hasMaxLines) {
                int lineCount = measureLineCount(originText, textPaint, width, low);
                if (lineCount <= 0) {
                    lineCount = Integer.MAX_VALUE;
                }
                super.setMaxLines(lineCount);
            }

            // The ellipsis branch runs only when addEllipsis is on, the size fell to the minimum,
            // and the text is still too tall.
            if (!addEllipsis || low != minTextSize || tryHeight <= height){
                // Cut the text after the last allowed line
                if (getMaxLines() > 0) {
                    TextPaint tmpTextPaint = new TextPaint(textPaint);
                    tmpTextPaint.setTextSize(low);
                    StaticLayout layout = LayoutCompat.createStaticLayout(originText,
                            tmpTextPaint,
                            width,
                            Layout.Alignment.ALIGN_NORMAL,
                            lineSpacingMultiplier,
                            lineSpacingAdd,
                            true);
                    if (layout.getLineCount() > getMaxLines()) {
                        int lineStart = layout.getLineStart(getMaxLines());
                        if (originText.length() > lineStart) {
                            // Keeps the text up to the start of the first line beyond the limit
                            // and appends a newline with spaces.
                            setTextByResize(originText.subSequence(0, lineStart) + "\n   ");
                            processEllipsis = true;
                        }
                    }
                }
            } else {
                // Even the minimum size does not fit: add an ellipsis
                TextPaint tmpTextPaint = new TextPaint(textPaint);
                tmpTextPaint.setTextSize(low);
                StaticLayout tmpLayout = LayoutCompat.createStaticLayout(originText,
                        tmpTextPaint,
                        width,
                        Layout.Alignment.ALIGN_NORMAL,
                        lineSpacingMultiplier,
                        lineSpacingAdd,
                        false);
                if (tmpLayout.getLineCount() > 0) {
                    // The line before the one at the bottom edge of the available height is the
                    // last line kept. If that index is negative, the text is left unchanged.
                    int indexEnd = tmpLayout.getLineForVertical(height) - 1;
                    if (indexEnd >= 0) {
                        setTextByResize(originText);
                        int lineEnd;
                        float lineWidth;
                        if(!midEllipsis){
                            int lineStart = tmpLayout.getLineStart(indexEnd);
                            lineEnd = tmpLayout.getLineEnd(indexEnd);
                            lineWidth = tmpLayout.getLineWidth(indexEnd);
                            float dotsWidth = tmpTextPaint.measureText("...");
                            // Drops characters from the end of that line until the line plus "..."
                            // fits the width. If nothing is left, the result is the first
                            // character plus "...".
                            while (width < lineWidth + dotsWidth) {
                                --lineEnd;
                                lineWidth = tmpTextPaint.measureText(originText.subSequence(lineStart, lineEnd + 1).toString());
                                if (lineStart > lineEnd) {
                                    break;
                                }
                            }
                            if (lineEnd > 0) {
                                setTextByResize(originText.subSequence(0, lineEnd) + "...");
                                processEllipsis = true;
                            } else {
                                setTextByResize(originText.subSequence(0, 1) + "...");
                                processEllipsis = true;
                            }
                        } else {
                            // For a middle ellipsis, about half of the first line's length plus
                            // one is kept from each end. For example, lineEnd 20 and length 50
                            // give the first 11 characters, "...", and the last 11. The loop then
                            // alternately removes one from the end part and one from the start
                            // part. If it runs out before the text fits, only the first character
                            // plus "..." is shown.
                            lineEnd = tmpLayout.getLineEnd(0);
                            if(lineEnd < 1 || originText.length() < 2){
                                setTextByResize(originText.subSequence(0, 1) + "...");
                                processEllipsis = true;
                            } else {
                                int startPartIndex = (lineEnd / 2) + 1;
                                int endPartIndex = Math.max(originText.length() - startPartIndex, startPartIndex);
                                CharSequence str = originText.subSequence(0, startPartIndex) +
                                        "..." +
                                        originText.subSequence(endPartIndex, originText.length());
                                lineWidth = tmpTextPaint.measureText(str.toString());
                                // Alternately shorten the end and the start part until it fits
                                boolean flip = false;
                                while (width < lineWidth){
                                    if (flip) {
                                        startPartIndex--;
                                    } else {
                                        endPartIndex++;
                                    }
                                    flip = !flip;
                                    if(startPartIndex <= 0 || endPartIndex >= originText.length()){
                                        break;
                                    }
                                    str = originText.subSequence(0, startPartIndex) +
                                            "..." +
                                            originText.subSequence(endPartIndex, originText.length());
                                    lineWidth = tmpTextPaint.measureText(str.toString());
                                }
                                if (width < lineWidth) {
                                    setTextByResize(originText.subSequence(0, 1) + "...");
                                    processEllipsis = true;
                                } else {
                                    setTextByResize(str);
                                    processEllipsis = true;
                                }
                            }
                        }
                    }
                }
            }

            // With no truncation, the full original text is put back if the shown text differs
            // from it, such as after an earlier cut.
            if (!processEllipsis) {
                CharSequence charSequence = getText();
                String socurText;
                if(charSequence != null) {
                    socurText = charSequence.toString();
                } else {
                    socurText = null;
                }
                if(!TextUtils.equals(socurText,originText.toString())) {
                    setTextByResize(originText);

                }
            }
            if (needsCentering) {
                centerText();
            }
            // super.setTextSize is used so originalTextSize keeps the unshrunk size. The listener
            // receives the size before and after the resize.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
            setLineSpacing(lineSpacingAdd, lineSpacingMultiplier);
            OnResizeListener onResizeListener = resizeListener;
            if (onResizeListener != null) {
                onResizeListener.onTextResized(this, start, low);
            }

            needsResize = false;
        }
    }

    /**
     * The resize runs before super.onLayout, using the new bounds minus compound paddings.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || needsResize) {
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        // Ignore the change caused by our own resize
        if (resizedText == null || text == null || !resizedText.toString().equals(text.toString())) {
            originalText = text;
            needsResize = true;
            restoreTextSize();
            resizeToView();
        } else {
            resizedText = null;
        }
    }

    public void setAddEllipsis(boolean addEllipsis) {
        this.addEllipsis = addEllipsis;
    }

    @Override
    public void setLineSpacing(float add, float multiplier) {
        super.setLineSpacing(add, multiplier);
        lineSpacingMultiplier = multiplier;
        lineSpacingAdd = add;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        hasMaxLines = maxLines > 0 && maxLines != Integer.MAX_VALUE;
    }

    /**
     * The argument is in dp and is converted to pixels for maxTextSize. A relayout is requested so
     * the new limit takes effect.
     */
    public void setMaxTextSize(float minTextSize) {
        needsResize = true;
        this.maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                minTextSize,
                context2.getResources().getDisplayMetrics());
        requestLayout();
        invalidate();
    }

    /**
     * Same as setMaxTextSize, but the value is already in pixels.
     */
    public void setMaxTextSizePx(float minTextSize) {
        needsResize = true;
        this.maxTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Converts the dp argument to pixels and requests a relayout so the new minimum is used.
     */
    public void setMinTextSize(float minTextSize) {
        needsResize = true;
        this.minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                minTextSize,
                context2.getResources().getDisplayMetrics());
        requestLayout();
        invalidate();
    }

    public void setOnResizeListener(OnResizeListener onResizeListener) {
        this.resizeListener = onResizeListener;
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        originalTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        originalTextSize = getTextSize();
    }
}
