/*
 * Draws each laid-out line itself instead of letting TextView draw it. Last lines of paragraphs
 * are drawn as they are. Other lines are trimmed and drawn one character at a time with equal
 * extra gaps, so they reach the content width. TextView's own drawing is used only while no layout
 * exists.
 */
package com.galvevo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that spreads every line but the last of a paragraph over the full width.
 */
public class JustifyTextView extends TextView {

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // Colour and drawable state are set by hand, because TextView's own drawing, which would
        // set them, is skipped.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        String text = getText().toString();
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        for (int i = 0; i < layout.getLineCount(); i++) {
            String line = text.substring(layout.getLineStart(i), layout.getLineEnd(i));
            boolean last = i == layout.getLineCount() - 1 || line.endsWith("\n");
            line = last ? line.replace("\n", "") : line.trim();
            float x = getCompoundPaddingLeft();
            float y = getExtendedPaddingTop() + layout.getLineBaseline(i);
            // Lines of one character are drawn plainly, because the gap divides by the length
            // minus one.
            if (last || line.length() < 2) {
                canvas.drawText(line, x, y, paint);
                continue;
            }
            // Example: width 300 and a line "abcd" measuring 200 give a gap of 100 / 3, about 33.3
            // px, after each character.
            float gap = (width - paint.measureText(line)) / (line.length() - 1);
            for (int c = 0; c < line.length(); c++) {
                String ch = String.valueOf(line.charAt(c));
                canvas.drawText(ch, x, y, paint);
                x += paint.measureText(ch) + gap;
            }
        }
    }
}
