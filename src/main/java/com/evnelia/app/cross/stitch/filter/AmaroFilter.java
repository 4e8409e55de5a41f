/*
 * Fragment shader scales red, green and blue by 1.08, 1.04 and 0.94, then adds 0.04 and clamps
 * each channel to 0..1.
 */
package com.evnelia.app.cross.stitch.filter;

import android.content.Context;

/**
 * Brighter, warmer and slightly faded colours.
 */
public class AmaroFilter extends LookupFilter {
    public AmaroFilter(Context context) {
        // Grey 0.5 comes out (0.58, 0.56, 0.51); no lookup textures are asked for.
        super("precision lowp float;\n varying highp vec2 textureCoordinate;\n uniform sampler2D inputImageTexture;\n \n void main()\n {\n     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n     texel = texel * vec3(1.08, 1.04, 0.94) + 0.04;\n     gl_FragColor = vec4(clamp(texel, 0.0, 1.0), 1.0);\n }", 0);
    }
}
