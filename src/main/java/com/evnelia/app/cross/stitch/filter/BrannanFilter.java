/*
 * A GPU image filter whose fragment shader chains five one-row lookup textures. Each colour
 * channel is first remapped through the process table and passed through a fixed 3×3 matrix. The
 * pixel is then blended with its blowout-table remap according to distance from the centre. After
 * that come the contrast-table remap, a half-strength mix with the luma table indexed by
 * brightness, and finally the screen-table remap. The constructor passes 5 as the extra-texture
 * count and decodes the five bitmaps in the same order that the shader's texture comments name
 * them.
 */
package com.evnelia.app.cross.stitch.filter;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.creative.cross.stitch.relaxing.game.cn.R;

public class BrannanFilter extends LookupFilter {
    public BrannanFilter(Context context) {
        // In the blend step, tc maps the coordinate to the range -1..1 and d is its squared
        // length. At the centre d = 0, so smoothstep gives 0 and the blowout sample is used fully.
        // At a corner d = 2, which clamps to 1, so the pixel is left as it was. The luma weights
        // .3/.59/.11 sum to 1, so a white pixel reads the luma table at x = 1.
        super("precision lowp float;\n varying highp vec2 textureCoordinate;\n \n uniform sampler2D inputImageTexture;\n uniform sampler2D inputImageTexture2;  //process\n uniform sampler2D inputImageTexture3;  //blowout\n uniform sampler2D inputImageTexture4;  //contrast\n uniform sampler2D inputImageTexture5;  //luma\n uniform sampler2D inputImageTexture6;  //screen\n \n mat3 saturateMatrix = mat3(\n                            1.105150,\n                            -0.044850,\n                            -0.046000,\n                            -0.088050,\n                            1.061950,\n                            -0.089200,\n                            -0.017100,\n                            -0.017100,\n                            1.132900);\n \n vec3 luma = vec3(.3, .59, .11);\n \n void main()\n {\n     \n     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n     \n     vec2 lookup;\n     lookup.y = 0.5;\n     lookup.x = texel.r;\n     texel.r = texture2D(inputImageTexture2, lookup).r;\n     lookup.x = texel.g;\n     texel.g = texture2D(inputImageTexture2, lookup).g;\n     lookup.x = texel.b;\n     texel.b = texture2D(inputImageTexture2, lookup).b;\n     \n     texel = saturateMatrix * texel;\n     \n     \n     vec2 tc = (2.0 * textureCoordinate) - 1.0;\n     float d = dot(tc, tc);\n     vec3 sampled;\n     lookup.y = 0.5;\n     lookup.x = texel.r;\n     sampled.r = texture2D(inputImageTexture3, lookup).r;\n     lookup.x = texel.g;\n     sampled.g = texture2D(inputImageTexture3, lookup).g;\n     lookup.x = texel.b;\n     sampled.b = texture2D(inputImageTexture3, lookup).b;\n     float value = smoothstep(0.0, 1.0, d);\n     texel = mix(sampled, texel, value);\n     \n     lookup.x = texel.r;\n     texel.r = texture2D(inputImageTexture4, lookup).r;\n     lookup.x = texel.g;\n     texel.g = texture2D(inputImageTexture4, lookup).g;\n     lookup.x = texel.b;\n     texel.b = texture2D(inputImageTexture4, lookup).b;\n     \n     \n     lookup.x = dot(texel, luma);\n     texel = mix(texture2D(inputImageTexture5, lookup).rgb, texel, .5);\n\n     lookup.x = texel.r;\n     texel.r = texture2D(inputImageTexture6, lookup).r;\n     lookup.x = texel.g;\n     texel.g = texture2D(inputImageTexture6, lookup).g;\n     lookup.x = texel.b;\n     texel.b = texture2D(inputImageTexture6, lookup).b;\n     \n     gl_FragColor = vec4(texel, 1.0);\n }", 5);
        this.bitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.brannan_process);
        this.bitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.brannan_blowout);
        this.bitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.brannan_contrast);
        this.bitmaps[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.brannan_luma);
        this.bitmaps[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.brannan_screen);
    }
}
