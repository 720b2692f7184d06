package com.nornezo.video;

/**
 * A frame size. Sizes taller than 720 lines are premium; unstable marks a size the device may not
 * keep up with.
 */
public final class Resolution {
    public int width, height;
    public boolean premium, unstable;

    public Resolution() {
    }

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
        premium = height > 720;
    }

    /**
     * Reads "WxH"; anything else gives an empty resolution.
     */
    public static Resolution parse(String text) {
        String[] parts = text == null ? new String[0] : text.trim().split("x");
        try {
            return parts.length == 2 ? new Resolution(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])) : new Resolution();
        } catch (NumberFormatException e) {
            return new Resolution();
        }
    }

    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Resolution && ((Resolution) o).width == width && ((Resolution) o).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
