/*
 * Static OpenGL ES 2.0 helpers for compiling shaders, linking programs, building direct buffers
 * for vertex and index data, and working on 4x4 matrices stored column-major in float[16]. The
 * matrix routines write into caller-owned arrays rather than allocating new ones. The rotate,
 * scale and translate helpers post-multiply the given matrix in place, so the new transform
 * applies to points before the existing ones. The set helpers fill a matrix completely, and
 * transformPoint projects a point through a finished matrix. The methods share the static scratch
 * array, so calls from more than one thread are not isolated from each other.
 */
package app.gl.matrix;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public abstract class GlMatrixUtils {

    // zona de trabajo: guarda la rotación calculada y los valores originales de la matriz
    private static float[] scratchMatrix = new float[32];

    /**
     * Carga el shader en memoria
     * @param type tipo del shader
     * @param shaderCode código a compilar
     * @return identificador del shader compilado
     */
    public static int compileShader(int type, String shaderCode) {

        if (shaderCode == null) return 0;

        final int[] compileStatus = new int[1];
        final int shader = GLES20.glCreateShader(type);

        // compila el shader a partir del código indicado
        GLES20.glShaderSource(shader, shaderCode);
        // The compile log is never read; a failure is reported only through the 0 return value.
        GLES20.glCompileShader(shader);

        // recupera el estado de compilación
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // borra el shader si hubo problema de compilación
        if (compileStatus[0] == 0) {
            // The failed shader object is freed here so the caller holds nothing. 0 is never a
            // valid shader name in GL, so it serves as the error value.
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }


    /**
     * Crea un buffer nativo para el envío de vértices/coordenadas/normales a OpenGL
     * @param vertData Array de floats con los datos
     * @return buffer
     */
    public static FloatBuffer createFloatBuffer(float[] vertData) {
        // Each float takes 4 bytes and native byte order is what GL expects. Casting through
        // Buffer calls Buffer.position(0), whose result is cast back, so GL reads the data from
        // the start. An array of 3 floats gives a 12-byte buffer.
        return (FloatBuffer) ((Buffer) ByteBuffer.allocateDirect(vertData.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertData))
                .position(0);
    }

    /**
     * Crea un buffer nativo para el envío de vértices/coordenadas/normales a OpenGL
     * @param indexData Array de shorts con los datos
     * @return buffer
     */
    public static ShortBuffer createShortBuffer(short[] indexData) {
        // Same scheme as createFloatBuffer with 2 bytes per short, so 6 indices take 12 bytes.
        return (ShortBuffer) ((Buffer) ByteBuffer.allocateDirect( indexData.length * 2 )
                .order( ByteOrder.nativeOrder() )
                .asShortBuffer()
                .put( indexData ))
                .position( 0 );
    }


    /**
     * Enlaza el programa indicado
     * @param program id del programa a enlazar
     * @return flag indicando si se ha enlazado (true: ok )
     */
    public static boolean linkProgram(int program) {

        final int[] linkStatus = new int[1];
        GLES20.glLinkProgram(program);

        // obtiene el estado del enlazado
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

        // On failure the program is not deleted; the caller owns it either way.
        return (linkStatus[0] != 0);
    }

    /**
     * Crea la matriz identidad
     * @param matrix la matriz
     */
    public static void loadIdentity(float[] matrix) {
        // Copies 16 floats, so the target needs at least 16 elements.
        System.arraycopy(identityMatrix, 0, matrix, 0, 16);
    }

    private static float[] identityMatrix = new float[] {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f };

    public static void multiplyMatrices(float[] lhsMatrix, float[] rhsMatrix, float[] resMatrix) {
        // Computes res = lhs × rhs. The result array should not be one of the inputs, because
        // multiplyMM may overwrite inputs while reading them.
        Matrix.multiplyMM( resMatrix, 0, lhsMatrix, 0, rhsMatrix, 0 );
    }

    /**
     * Aplica a la matriz una rotación alrededor del eje (x, y, z),
     * dados el coseno y el seno del ángulo
     */
    public static void rotateAroundAxis(float[] matrix, float angleCos, float angleSin, float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        // An axis of length 1 is left as it is. A zero-length axis yields non-finite values
        // through 1/0.
        if (length != 1.0f) {
            float recipLen = 1.0f / length;
            x *= recipLen;
            y *= recipLen;
            z *= recipLen;
        }
        // nc is (1 − cos), the shared factor of the axis-angle rotation formula. For axis (0,0,1)
        // it leaves f00 = f11 = cos, f01 = −sin and f10 = sin, which is a plain Z rotation.
        float nc = 1.0f - angleCos;
        float xy = x * y;
        float yz = y * z;
        float zx = z * x;
        float xs = x * angleSin;
        float ys = y * angleSin;
        float zs = z * angleSin;
        float f00 = x * x * nc + angleCos;
        float f01 = xy * nc - zs;
        float f02 = zx * nc + ys;
        float f10 = xy * nc + zs;
        float f11 = y * y * nc + angleCos;
        float f12 = yz * nc - xs;
        float f20 = zx * nc - ys;
        float f21 = yz * nc + xs;
        float f22 = z * z * nc + angleCos;
        float t00 = f00;
        float t01 = f01;
        float t02 = f02;
        float t10 = f10;
        float t11 = f11;
        float t12 = f12;
        float t20 = f20;
        float t21 = f21;
        float t22 = f22;
        // The old upper-left 3x3 columns are read before any write, because each new entry needs
        // all three original columns.
        float temp00 = matrix[ 0];
        float temp01 = matrix[ 1];
        float temp02 = matrix[ 2];
        float temp10 = matrix[ 4];
        float temp11 = matrix[ 5];
        float temp12 = matrix[ 6];
        float temp20 = matrix[ 8];
        float temp21 = matrix[ 9];
        float temp22 = matrix[10];
        scratchMatrix[0] = t00;
        scratchMatrix[1] = t10;
        scratchMatrix[2] = t20;
        scratchMatrix[4] = t01;
        scratchMatrix[5] = t11;
        scratchMatrix[6] = t21;
        scratchMatrix[8] = t02;
        scratchMatrix[9] = t12;
        scratchMatrix[10] = t22;
        scratchMatrix[16] = temp00;
        scratchMatrix[17] = temp01;
        scratchMatrix[18] = temp02;
        scratchMatrix[20] = temp10;
        scratchMatrix[21] = temp11;
        scratchMatrix[22] = temp12;
        scratchMatrix[24] = temp20;
        scratchMatrix[25] = temp21;
        scratchMatrix[26] = temp22;
        // Each new column is the old columns weighted by one column of the rotation, giving matrix
        // × R. Entries 3, 7, 11 and the translation column are not touched, so the result equals
        // the full product only when entries 3, 7 and 11 are zero.
        matrix[ 0] = t00 * temp00 + t10 * temp10 + t20 * temp20;
        matrix[ 1] = t00 * temp01 + t10 * temp11 + t20 * temp21;
        matrix[ 2] = t00 * temp02 + t10 * temp12 + t20 * temp22;
        matrix[ 4] = t01 * temp00 + t11 * temp10 + t21 * temp20;
        matrix[ 5] = t01 * temp01 + t11 * temp11 + t21 * temp21;
        matrix[ 6] = t01 * temp02 + t11 * temp12 + t21 * temp22;
        matrix[ 8] = t02 * temp00 + t12 * temp10 + t22 * temp20;
        matrix[ 9] = t02 * temp01 + t12 * temp11 + t22 * temp21;
        matrix[10] = t02 * temp02 + t12 * temp12 + t22 * temp22;
    }

    /**
     * Post-multiplies by an X rotation. Column 1 becomes col1·cos + col2·sin and column 2 becomes
     * col2·cos − col1·sin; columns 0 and 3 stay as they are.
     */
    public static void rotateX(float[] matrix, float angleCos, float angleSin) {
        float temp00 = matrix[ 4];
        float temp01 = matrix[ 5];
        float temp02 = matrix[ 6];
        float temp10 = matrix[ 8];
        float temp11 = matrix[ 9];
        float temp12 = matrix[10];
        scratchMatrix[4] = temp00;
        scratchMatrix[5] = temp01;
        scratchMatrix[6] = temp02;
        scratchMatrix[8] = temp10;
        scratchMatrix[9] = temp11;
        scratchMatrix[10] = temp12;
        matrix[4] = temp00 * angleCos + temp10 * angleSin;
        matrix[5] = temp01 * angleCos + temp11 * angleSin;
        matrix[6] = temp02 * angleCos + temp12 * angleSin;
        matrix[8] = temp10 * angleCos - temp00 * angleSin;
        matrix[9] = temp11 * angleCos - temp01 * angleSin;
        matrix[10] = temp12 * angleCos - temp02 * angleSin;
    }

    /**
     * Post-multiplies by a Y rotation that matches setRotateYCosSin: column 0 mixes with column 2
     * through −sin and column 2 through +sin.
     */
    public static void rotateY(float[] matrix, float angleCos, float angleSin) {
        float temp00 = matrix[ 0];
        float temp01 = matrix[ 1];
        float temp02 = matrix[ 2];
        float temp20 = matrix[ 8];
        float temp21 = matrix[ 9];
        float temp22 = matrix[10];
        scratchMatrix[0] = temp00;
        scratchMatrix[1] = temp01;
        scratchMatrix[2] = temp02;
        scratchMatrix[8] = temp20;
        scratchMatrix[9] = temp21;
        scratchMatrix[10] = temp22;
        matrix[0] = temp00 * angleCos - temp20 * angleSin;
        matrix[1] = temp01 * angleCos - temp21 * angleSin;
        matrix[2] = temp02 * angleCos - temp22 * angleSin;
        matrix[8] = temp00 * angleSin + temp20 * angleCos;
        matrix[9] = temp01 * angleSin + temp21 * angleCos;
        matrix[10] = temp02 * angleSin + temp22 * angleCos;
    }

    /**
     * Scales the whole of columns 0, 1 and 2, all four rows, which equals matrix × diag(sx, sy,
     * sz, 1). The translation column is unchanged.
     */
    public static void scaleM(float[] matrix, float sx, float sy, float sz) {
        for (int i = 0; i < 4; i++) {
            matrix[i] *= sx;
            matrix[i + 4] *= sy;
            matrix[i + 8] *= sz;
        }
    }

    /**
     * Only the red, green and blue bytes are used and alpha is always 1. For 0xFF336699 the clear
     * color is (0.2, 0.4, 0.6, 1).
     */
    public static void setClearColor(int color) {
        GLES20.glClearColor(
                (color >>> 16 & 0xff) / 255f,
                (color >>> 8  & 0xff) / 255f,
                (color        & 0xff) / 255f,
                1f);
    }

    /**
     * Builds a perspective projection. With left −1, right 1, near 1 and far 10, x = 1, C = 11/−9
     * ≈ −1.22 and D = 20/−9 ≈ −2.22.
     */
    public static void frustumM(float left, float right, float bottom, float top, float near, float far, float[] matrix) {
        final float r_width  = 1.0f / (right - left);
        final float r_height = 1.0f / (top - bottom);
        final float r_depth  = 1.0f / (near - far);
        final float x = 2.0f * (near * r_width);
        final float y = 2.0f * (near * r_height);
        final float A = (right + left) * r_width;
        final float B = (top + bottom) * r_height;
        final float C = (far + near) * r_depth;
        final float D = 2.0f * (far * near * r_depth);
        matrix[0]  = x;
        matrix[5]  = y;
        matrix[8]  = A;
        matrix[9]  = B;
        matrix[10] = C;
        matrix[14] = D;
        // This −1 copies −z into w, which gives the perspective divide. Every other entry is set
        // explicitly, so the old contents of the matrix do not matter.
        matrix[11] = -1.0f;
        matrix[1]  = 0.0f;
        matrix[2]  = 0.0f;
        matrix[3]  = 0.0f;
        matrix[4]  = 0.0f;
        matrix[6]  = 0.0f;
        matrix[7]  = 0.0f;
        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[15] = 0.0f;
    }

    public static void setLookAt(final float eyeX, final float eyeY, final float eyeZ, final float at_x,
                                 final float at_y, final float at_z, final float up_x, final float up_y, final float up_z, final float[] matrix) {
        float sx;
        float sy;
        float sz;
        float ux;
        float uy;
        float uz;
        float fx;
        float fy;
        float fz;
        float rlf;
        float rlu;
        fx = at_x - eyeX;
        fy = at_y - eyeY;
        fz = at_z - eyeZ;
        // Forward vector from the eye to the target, normalized. An eye equal to the target makes
        // this length 0 and the result non-finite.
        rlf = 1.0f / (float) (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx *= rlf;
        fy *= rlf;
        fz *= rlf;
        // The side vector is forward × up, normalized. It is zero, and so non-finite after the
        // divide, when up is parallel to forward.
        sx = fy * up_z - fz * up_y;
        sy = fz * up_x - fx * up_z;
        sz = fx * up_y - fy * up_x;
        rlu = 1.0f / (float) (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        sx *= rlu;
        sy *= rlu;
        sz *= rlu;
        // The recomputed up vector is side × forward. It is already unit length, because side and
        // forward are unit and perpendicular.
        ux = sy * fz - sz * fy;
        uy = sz * fx - sx * fz;
        uz = sx * fy - sy * fx;
        matrix[0] = sx;
        matrix[1] = ux;
        matrix[2] = -fx;
        matrix[3] = 0.0f;
        matrix[4] = sy;
        matrix[5] = uy;
        matrix[6] = -fy;
        matrix[7] = 0.0f;
        matrix[8] = sz;
        matrix[9] = uz;
        matrix[10] = -fz;
        matrix[11] = 0.0f;
        // The translation is the eye position expressed along the side, up and negated forward
        // axes, so the eye maps to the origin.
        matrix[12] = sx * -eyeX - sy * eyeY - sz * eyeZ;
        matrix[13] = ux * -eyeX - uy * eyeY - uz * eyeZ;
        matrix[14] = fx * eyeX + fy * eyeY + fz * eyeZ;
        matrix[15] = 1.0f;
    }

    public static boolean setOrtho(float left, float right, float bottom, float top, float near, float far, float[] matrix) {
        // Degenerate bounds would divide by zero, so the method returns false and leaves the
        // matrix untouched.
        if (left == right || bottom == top || near == far)
            return false;
        final float r_width  = 1.0f / (right - left);
        final float r_height = 1.0f / (top - bottom);
        final float r_depth  = 1.0f / (far - near);
        // With left 0 and right 2, x = 1 and tx = −1, so 0 maps to −1 and 2 maps to 1.
        final float x =  2.0f * (r_width);
        final float y =  2.0f * (r_height);
        final float tx = -(right + left) * r_width;
        final float ty = -(top + bottom) * r_height;
        final float tz = -(far + near) * r_depth;
        matrix[0]  = x;
        matrix[5]  = y;
        // la coordenada z se escala por -2/(far-near) y se traslada con tz
        matrix[10] = -2.0f * r_depth;
        matrix[12] = tx;
        matrix[13] = ty;
        matrix[14] = tz;
        matrix[15] = 1.0f;
        matrix[1] = 0.0f;
        matrix[2] = 0.0f;
        matrix[3] = 0.0f;
        matrix[4] = 0.0f;
        matrix[6] = 0.0f;
        matrix[7] = 0.0f;
        matrix[8] = 0.0f;
        matrix[9] = 0.0f;
        matrix[11] = 0.0f;
        return true;
    }

    public static void setRotateYCosSin(float[] matrix, float angleCos, float angleSin) {
        // Starts from identity so that every entry outside the rotation block is reset.
        System.arraycopy(identityMatrix, 0, matrix, 0, 16);
        matrix[0] = angleCos;
        matrix[10] = angleCos;
        matrix[8] = angleSin;
        matrix[2] = -angleSin;
    }

    /**
     * Column 0 becomes (cos, sin) and column 1 becomes (−sin, cos), which rotates
     * counter-clockwise in the XY plane.
     */
    public static void setRotateZCosSin(float[] matrix, float angleCos, float angleSin) {
        System.arraycopy(identityMatrix, 0, matrix, 0, 16);
        matrix[0] = angleCos;
        matrix[5] = angleCos;
        matrix[1] = angleSin;
        matrix[4] = -angleSin;
    }

    /**
     * Takes radians and converts them to the cosine and sine that the CosSin variant expects.
     */
    public static void setRotateY(float[] matrix, float angleRads) {
        setRotateYCosSin(matrix, (float) Math.cos(angleRads), (float) Math.sin(angleRads));
    }

    public static void translateM(float[] matrix, float deltaX, float deltaY, float deltaZ) {
        // Adds the first three columns weighted by the deltas to the translation column, which
        // equals matrix × T for an affine matrix. From identity, the deltas (1,2,3) give entries
        // 12 to 14 of (1,2,3).
        for (int i = 0; i < 3; i++)
            matrix[12 + i] += matrix[i] * deltaX + matrix[4 + i] * deltaY + matrix[8 + i] * deltaZ;
    }

    public static PointF transformPoint(float[] source, float[] matrix) {

        final float x = source[0];
        final float y = source[1];
        final float z = source[2];

        // w comes from the fourth row, so a projection matrix makes the following divide a
        // perspective divide. A w of 0 gives infinite or NaN coordinates.
        float w = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15];
        float nx = matrix[0] * x + matrix[4] * y + matrix[8]  * z + matrix[12];
        float ny = matrix[1] * x + matrix[5] * y + matrix[9]  * z + matrix[13];

        // Only the projected x and y are returned; z is dropped. The source array must hold at
        // least 3 values.
        return new PointF(nx / w, ny / w);
    }
}
