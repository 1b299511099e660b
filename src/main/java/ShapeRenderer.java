/*
 * Draws animated line effects and ellipse outlines with MIDP Graphics, computing positions in
 * 16.16 fixed point through the private helpers at the end. drawDottedLine and drawThickLine each
 * paint one frame of an animation chosen by a step or frame counter that the caller advances. The
 * segments field sets the dot count and lineCount sets the edge offsets. Each dot is a one-pixel
 * drawLine, and converting back to pixels with fromFixed rounds toward negative infinity.
 */
import javax.microedition.lcdui.Graphics;

public final class ShapeRenderer {
    int lineSteps;
    /**
     * Number of gaps between dots in drawDottedLine; segments + 1 dots are plotted.
     */
    int segments;
    /**
     * Range of pixel offsets for the edge lines in drawThickLine; at 1, one edge line is drawn on
     * each side.
     */
    int lineCount = 1;

    public ShapeRenderer() {}

    public ShapeRenderer(int type, int lineSteps, int segments, int width, int height, int color) {
        this.lineSteps = lineSteps;
        this.segments = segments;
    }

    // Dotted line that grows from (fromX, fromY) toward (toX, toY) while step <= totalSteps,
    // then shrinks back onto (toX, toY) as step runs on to 2 * totalSteps.
    final void drawDottedLine(Graphics g, int fromX, int fromY, int toX, int toY,
                         int red, int green, int blue, int step, int totalSteps) {
        g.setColor(red, green, blue);
        int dx = fromX - toX;
        int dy = fromY - toY;
        int dxFixed = toFixed(dx);
        int dyFixed = toFixed(dy);
        // Per-step travel, negative because dx runs from target to start: from (0, 0) to (100, 0)
        // with totalSteps 10 gives stepX = -10.
        int stepX = fixedDivide(dxFixed, toFixed(totalSteps));
        int stepY = fixedDivide(dyFixed, toFixed(totalSteps));

        if (step <= totalSteps) {
            // Growing phase, example continued: step 5 and segments 5 give spanX = -50 and
            // dotStepX = -10, so dots land at x = 0, 10, ..., 50.
            int spanX = fixedMultiply(stepX, toFixed(step));
            int spanY = fixedMultiply(stepY, toFixed(step));
            int dotStepX = fixedDivide(spanX, toFixed(this.segments));
            int dotStepY = fixedDivide(spanY, toFixed(this.segments));

            for (int i = 0; i <= this.segments; ++i) {
                int dotX = fixedMultiply(dotStepX, toFixed(i));
                int dotY = fixedMultiply(dotStepY, toFixed(i));
                int offsetX = fromFixed(dotX);
                int offsetY = fromFixed(dotY);
                g.drawLine(fromX - offsetX, fromY - offsetY,
                          fromX - offsetX, fromY - offsetY);
            }
            return;
        }

        // Shrinking phase: step 15 gives remaining 5, so dots land at 100 - 50 + 10i, x = 50 to
        // 100, keeping the far end on the target; at step 20 every dot sits on the target, and a
        // larger step makes remaining negative and puts the dots past it.
        int remaining = totalSteps * 2 - step;
        int spanX = fixedMultiply(stepX, toFixed(remaining));
        int spanY = fixedMultiply(stepY, toFixed(remaining));
        int dotStepX = fixedDivide(spanX, toFixed(this.segments));
        int dotStepY = fixedDivide(spanY, toFixed(this.segments));

        for (int i = 0; i <= this.segments; ++i) {
            int dotX = fixedMultiply(dotStepX, toFixed(i));
            int dotY = fixedMultiply(dotStepY, toFixed(i));
            int offsetX = fromFixed(dotX);
            int offsetY = fromFixed(dotY);
            int spanOffsetX = fromFixed(spanX);
            int spanOffsetY = fromFixed(spanY);
            g.drawLine(toX + spanOffsetX - offsetX, toY + spanOffsetY - offsetY,
                      toX + spanOffsetX - offsetX, toY + spanOffsetY - offsetY);
        }
    }

    static void drawEllipseOutline(Graphics g, int centerX, int centerY, int red, int green, int blue, int radius) {
        g.setColor(red, green, blue);

        for (int x = -radius; x <= radius; ++x) {
            // The column half-height is sqrt(r*r - x*x), scaled by 3/4, so the outline is r wide
            // and 3r/4 tall on each side; radius 8 at x = 0 gives 8 * 3 / 4 = 6.
            int xComp = radius * radius - x * x;
            // Shifting r*r left by 16 stays within int range only for a radius up to 181.
            int yComp = toFixed(xComp);
            int ySqrt = fixedSqrt(yComp);
            int yHalf = fromFixed(ySqrt);
            int yScaled = yHalf * 3 / 4;
            g.drawLine(centerX + x, centerY + yScaled, centerX + x, centerY + yScaled);
            g.drawLine(centerX + x, centerY - yScaled, centerX + x, centerY - yScaled);
        }
    }

    final void drawThickLine(Graphics g, int red, int green, int blue, int edgeRed, int edgeGreen, int edgeBlue,
                             int x1, int y1, int x2, int y2, int frame, int segCount) {
        int totalSpanX = x2 - x1;
        int totalSpanY = y2 - y1;
        // Frames count from 1: with segCount 4, frames 1 and 5 highlight segment 0 and frame 6
        // highlights segment 1.
        int currentSegment = (frame - 1) % segCount;
        int totalSpanXFixed = toFixed(totalSpanX);
        int totalSpanYFixed = toFixed(totalSpanY);
        int segmentSpanX = fixedDivide(totalSpanXFixed, toFixed(segCount));
        int segmentSpanY = fixedDivide(totalSpanYFixed, toFixed(segCount));
        int offsetX = fixedMultiply(segmentSpanX, toFixed(currentSegment));
        int offsetY = fixedMultiply(segmentSpanY, toFixed(currentSegment));
        // currentSpan is one segment's length in whole pixels, and currentOffset locates that
        // segment's start from (x1, y1).
        int currentSpanX = fromFixed(segmentSpanX);
        int currentSpanY = fromFixed(segmentSpanY);
        int currentOffsetX = fromFixed(offsetX);
        int currentOffsetY = fromFixed(offsetY);
        
        g.setColor(red, green, blue);
        // The whole line is drawn first in the main colour, so the highlight below paints over it.
        g.drawLine(x1, y1, x2, y2);
        
        // the current segment is redrawn with edge-coloured lines on both sides of it
        for (int i = 1; i <= this.lineCount; ++i) {
            // Steep lines get their edges shifted horizontally and flatter lines vertically, so
            // the edges sit beside the line rather than along it; equal spans count as steep.
            if (Math.abs(x2 - x1) <= Math.abs(y2 - y1)) {
                g.setColor(edgeRed, edgeGreen, edgeBlue);
                g.drawLine(x1 + currentOffsetX + i, y1 + currentOffsetY, 
                          x1 + currentOffsetX + currentSpanX + i, y1 + currentOffsetY + currentSpanY);
                g.setColor(red, green, blue);
                g.drawLine(x1 + currentOffsetX, y1 + currentOffsetY, 
                          x1 + currentOffsetX + currentSpanX, y1 + currentOffsetY + currentSpanY);
                g.setColor(edgeRed, edgeGreen, edgeBlue);
                g.drawLine(x1 + currentOffsetX - i, y1 + currentOffsetY, 
                          x1 + currentOffsetX + currentSpanX - i, y1 + currentOffsetY + currentSpanY);
            } else {
                g.setColor(edgeRed, edgeGreen, edgeBlue);
                g.drawLine(x1 + currentOffsetX, y1 + currentOffsetY + i, 
                          x1 + currentOffsetX + currentSpanX, y1 + currentOffsetY + currentSpanY + i);
                g.setColor(red, green, blue);
                g.drawLine(x1 + currentOffsetX, y1 + currentOffsetY, 
                          x1 + currentOffsetX + currentSpanX, y1 + currentOffsetY + currentSpanY);
                g.setColor(edgeRed, edgeGreen, edgeBlue);
                g.drawLine(x1 + currentOffsetX, y1 + currentOffsetY - i, 
                          x1 + currentOffsetX + currentSpanX, y1 + currentOffsetY + currentSpanY - i);
            }
        }
    }

    // 16.16 fixed-point helpers
    private static int fromFixed(int value) {
        // The arithmetic shift floors, so -0.5 becomes -1.
        return value >> 16;
    }

    private static int toFixed(int value) {
        return value << 16;
    }

    private static int fixedDivide(int a, int b) {
        // A zero divisor returns Integer.MAX_VALUE instead of throwing.
        if (b == 0) {
            return Integer.MAX_VALUE;
        }
        // Shifting by 32 and then by 16 gives (a << 16) / b with extra fraction bits during the
        // division: toFixed(-100) over toFixed(10) yields toFixed(-10).
        long result = ((long) a << 32) / b;
        return (int) (result >> 16);
    }

    private static int fixedMultiply(int a, int b) {
        // The 64-bit product carries 32 fraction bits, and the shift brings it back to 16.16: 2.0
        // times 1.5 gives 3.0.
        long result = (long) a * b;
        return (int) (result >> 16);
    }

    // Newton's method, eight iterations
    private static int fixedSqrt(int value) {
        // The first guess is (value + 1.0) / 2, since the addition binds before the shift; for
        // 25.0 the guesses run 13.0, about 7.46, 5.41 and 5.02, then settle at 5.0.
        int guess = value + 65536 >> 1;
        
        for (int i = 0; i < 8; ++i) {
            int quotient = fixedDivide(value, guess);
            int sum = guess + quotient;
            guess = sum >> 1;
        }
        
        return guess;
    }
}
