// Publisher helper (quant library): settings of Quantizer: colour count (at least 2) and dither
// strength (0 = none, 1 = full error diffusion). The mode is recorded; the palette is always made
// by median cut.
package com.ixtafen.quant;

public final class QuantizeConfig {
    final int mode;
    final int colorCount;
    final float dither;

    private QuantizeConfig(Builder builder) {
        mode = builder.mode;
        colorCount = Math.max(2, builder.colorCount);
        dither = Math.max(0f, Math.min(1f, builder.dither));
    }

    public static final class Builder {
        private int mode;
        private int colorCount = 16;
        private float dither;

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setColorCount(int colorCount) {
            this.colorCount = colorCount;
            return this;
        }

        public Builder setDither(float dither) {
            this.dither = dither;
            return this;
        }

        public QuantizeConfig build() {
            return new QuantizeConfig(this);
        }
    }
}
