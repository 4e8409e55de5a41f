/*
 * Fragment shader turns each pixel into its Rec. 601 luma, then smoothsteps that between 0.05 and
 * 0.95.
 */
package com.evnelia.app.cross.stitch.filter;

import android.content.Context;

/**
 * Black and white with a little more contrast.
 */
public class InkwellFilter extends LookupFilter {
    public InkwellFilter(Context context) {
        // Luma up to 0.05 goes black and from 0.95 white; pure red (0.299) comes out about 0.19.
        super("precision lowp float;\n varying highp vec2 textureCoordinate;\n uniform sampler2D inputImageTexture;\n \n void main()\n {\n     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n     texel = vec3(smoothstep(0.05, 0.95, dot(texel, vec3(0.299, 0.587, 0.114))));\n     gl_FragColor = vec4(clamp(texel, 0.0, 1.0), 1.0);\n }", 0);
    }
}
