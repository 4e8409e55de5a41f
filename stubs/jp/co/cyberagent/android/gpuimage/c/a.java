// Stand-in for the GPUImage renderer's filter base (obfuscated name): holds the vertex and fragment
// shader sources; the stand-in GPUImage draws nothing with them.
package jp.co.cyberagent.android.gpuimage.c;

public class a {
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n varying vec2 textureCoordinate;\n"
            + "void main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";

    protected final String vertexShader;
    protected final String fragmentShader;

    public a() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public a(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }
}
