/*
 * Draws its text twice per frame: first as a dark gray rounded stroke, then filled in the view's
 * own colors on top, so the stroke shows only around the edges. Turning the stroke off gives one
 * ordinary draw.
 */
package jp.garvafen.keypad.originalview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text is drawn with an outline. setStrokeEnabled(false) draws it plain.
 */
public class OutlinedTextView extends TextView {

    private static final int STROKE_COLOR = Color.DKGRAY;
    private static final float STROKE_WIDTH_DP = 2f;

    private boolean strokeEnabled = true;
    // setTextColor inside onDraw must not ask for another draw
    private boolean drawing = false;

    public OutlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStrokeEnabled(boolean strokeEnabled) {
        this.strokeEnabled = strokeEnabled;
        invalidate();
    }

    @Override
    public void invalidate() {
        if (!drawing) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!strokeEnabled) {
            super.onDraw(canvas);
            return;
        }
        drawing = true;
        // The colors are saved first because setTextColor(STROKE_COLOR) replaces them. Restoring
        // the whole list keeps per-state colors such as pressed.
        ColorStateList textColors = getTextColors();
        TextPaint paint = getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The width is 2 dp converted to pixels, so at density 3.0 the stroke is 6 px, with half
        // of it outside each glyph.
        paint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
        setTextColor(STROKE_COLOR);
        super.onDraw(canvas);
        // The paint is the TextView's own, so it goes back to FILL before the second draw and
        // stays FILL afterwards.
        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColors);
        super.onDraw(canvas);
        drawing = false;
    }
}
