/*
 * Fragment shader stretches contrast 1.15 times around 0.5, then scales red by 0.94 and blue by
 * 1.08 and clamps.
 */
package com.evnelia.app.cross.stitch.filter;

import android.content.Context;

/**
 * Cooler colours with more contrast.
 */
public class HudsonFilter extends LookupFilter {
    public HudsonFilter(Context context) {
        // Grey 0.8 becomes 0.845, then (0.794, 0.845, 0.913); alpha is forced to 1.
        super("precision lowp float;\n varying highp vec2 textureCoordinate;\n uniform sampler2D inputImageTexture;\n \n void main()\n {\n     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n     texel = (texel - 0.5) * 1.15 + 0.5;\n     texel = texel * vec3(0.94, 1.0, 1.08);\n     gl_FragColor = vec4(clamp(texel, 0.0, 1.0), 1.0);\n }", 0);
    }
}
