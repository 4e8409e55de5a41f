/*
 * Fragment shader pushes colours 1.3 times away from their grey, stretches contrast 1.25 around
 * 0.5, then multiplies by one minus the squared distance from the centre.
 */
package com.evnelia.app.cross.stitch.filter;

import android.content.Context;

/**
 * Stronger saturation and contrast, darkened towards the corners.
 */
public class LomofiFilter extends LookupFilter {
    public LomofiFilter(Context context) {
        // At a corner the offset is (0.5, 0.5), so the factor is 1 - 0.5 = 0.5.
        super("precision lowp float;\n varying highp vec2 textureCoordinate;\n uniform sampler2D inputImageTexture;\n \n void main()\n {\n     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n     texel = mix(vec3(dot(texel, vec3(0.299, 0.587, 0.114))), texel, 1.3);\n     texel = (texel - 0.5) * 1.25 + 0.5;\n     vec2 tc = textureCoordinate - 0.5;\n     texel = texel * (1.0 - dot(tc, tc));\n     gl_FragColor = vec4(clamp(texel, 0.0, 1.0), 1.0);\n }", 0);
    }
}
