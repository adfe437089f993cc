package bg.api.lima.utils;

/**
 * Hands out mutually contrasting colours in turn, starting over after the last one.
 */
public class ContrastingColorPalette {

    private static final int[] COLORS = {
            0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFF8E24AA, 0xFFFB8C00,
            0xFF00897B, 0xFF6D4C41, 0xFFD81B60, 0xFF3949AB, 0xFF7CB342
    };
    private int next = 0;

    /** The next ARGB colour of the palette. */
    public int getNextColor() {
        return COLORS[next++ % COLORS.length];
    }
}
