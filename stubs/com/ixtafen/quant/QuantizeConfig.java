// Publisher helper (quant library): settings of Quantizer: colour count (at least 2) and dither
// strength (0 = none, 1 = full error diffusion). The mode is accepted; the palette is always made
// by median cut.
package com.ixtafen.quant;

public final class QuantizeConfig {
    final int colorCount;
    final float dither;

    private QuantizeConfig(Builder builder) {
        colorCount = Math.max(2, builder.colorCount);
        dither = Math.max(0f, Math.min(1f, builder.dither));
    }

    public static final class Builder {
        private int colorCount = 16;
        private float dither;

        public Builder setMode(int mode) {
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
