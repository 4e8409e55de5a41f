// Stand-in for the GPUImage renderer (obfuscated name): the filter type the app's filters extend.
package jp.co.cyberagent.android.gpuimage.c;

public class a_2 extends a {
    public a_2(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
