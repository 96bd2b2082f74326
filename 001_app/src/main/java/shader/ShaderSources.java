package shader;

/**
 * Shaders for the alpha video: a frame holds the color in its left half and the alpha mask in its
 * right half. The main pass writes the color with zero alpha, the alt pass writes only the alpha
 * taken from the mask's red channel; drawn with additive blending they give one RGBA picture.
 */
public final class ShaderSources {
    private ShaderSources() {
    }

    public static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
                    + "uniform mat4 uSTMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = uMVPMatrix * aPosition;\n"
                    + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
                    + "}\n";

    public static final String FRAGMENT_SHADER_MAIN =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = vec4(texture2D(sTexture, vTextureCoord).rgb, 0.0);\n"
                    + "}\n";

    public static final String FRAGMENT_SHADER_ALT =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = vec4(0.0, 0.0, 0.0, texture2D(sTexture, vTextureCoord).r);\n"
                    + "}\n";
}
