// Stand-in for the GPUImage renderer's filter base (obfuscated name): made from vertex and fragment
// shader sources, which the stand-in GPUImage does not draw.
package jp.co.cyberagent.android.gpuimage.c;

public class a {
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n varying vec2 textureCoordinate;\n"
            + "void main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";

    public a(String vertexShader, String fragmentShader) {
    }
}
