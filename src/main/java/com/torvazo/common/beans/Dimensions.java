/*
 * A mutable width-by-height pair, built directly or from a ThumbSize resolved against Resources,
 * with value equality on both sides.
 */
package com.torvazo.common.beans;

import android.content.res.Resources;

import com.torvazo.common.chooser.ThumbSize;

public class Dimensions {
    private int width;
    private int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Dimensions(Resources res, ThumbSize ts) {
        width = ts.getWidth(res);
        height = ts.getHeight(res);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Scales and rounds each side separately into a new object and leaves this one unchanged. For
     * example, 101x50 scaled by 0.5 gives 51x25, because Math.round turns 50.5 into 51.
     */
    public Dimensions scale(float wf, float hf) {
        return new Dimensions(Math.round(width * wf), Math.round(height * hf));
    }

    public Dimensions scaleUniform(float f) {
        return scale(f, f);
    }

    @Override
    public boolean equals(Object o) {
        boolean eq;
        if (this == o) {
            eq = true;
        } else if (!(o instanceof Dimensions)) {
            eq = false;
        } else {
            Dimensions that = (Dimensions) o;
            eq = this.width == that.width && this.height == that.height;
        }
        return eq;
    }

    @Override
    public int hashCode() {
        // Swapped sides hash differently: 2x3 gives 2*31+3 = 65, while 3x2 gives 3*31+2 = 95.
        return this.width * 31 + this.height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
