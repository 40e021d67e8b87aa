package com.meldetec.library.extensions.augmentedreality;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

import app.gl.matrix.GlMatrixUtils;
import arview.RenderState;

/**
 * The six faces of a panorama cube around the camera: 0 front, 1 right, 2 back, 3 left, 4 top,
 * 5 bottom, as PanoCard orders them. Looking along -Z is the front at yaw 0; the camera's offset
 * to north (RenderState opacity, set by JGARView.setOffsetNorth) turns the cube about the
 * vertical axis. Every method runs on the GL thread.
 */
class TextureSet {
    /**
     * Four corners per face, seen from inside: top right, top left, bottom right, bottom left,
     * matching the renderer's texture coordinates (1,0), (0,0), (1,1), (0,1).
     */
    private static final float[] FACES = {
            // front (-Z)
            1, 1, -1, -1, 1, -1, 1, -1, -1, -1, -1, -1,
            // right (+X)
            1, 1, 1, 1, 1, -1, 1, -1, 1, 1, -1, -1,
            // back (+Z)
            -1, 1, 1, 1, 1, 1, -1, -1, 1, 1, -1, 1,
            // left (-X)
            -1, 1, -1, -1, 1, 1, -1, -1, -1, -1, -1, 1,
            // top (+Y), its bottom edge on the front's top edge
            1, 1, 1, -1, 1, 1, 1, 1, -1, -1, 1, -1,
            // bottom (-Y), its top edge on the front's bottom edge
            1, -1, -1, -1, -1, -1, 1, -1, 1, -1, -1, 1 };

    /**
     * Built once for the class and copied into each context's vertex buffer on the first draw
     * after creation or after d().
     */
    private static final FloatBuffer FACE_BUFFER = GlMatrixUtils.createFloatBuffer(FACES);

    /**
     * Texture id per face index. 0 marks a face with nothing loaded, which c skips.
     */
    private final int[] textures;
    /**
     * Stays 0 until the first draw in the current context.
     */
    private int vertexBuffer;
    private final float[] rotation;
    private final float[] mvp;

    TextureSet() {
        textures = new int[6];
        vertexBuffer = 0;
        rotation = new float[16];
        mvp = new float[16];
    }

    /**
     * Uploads one face, into its existing texture when it has one. A null bitmap leaves the face
     * empty.
     */
    void e(Bitmap bitmap, int face) {
        if (bitmap == null) {
            if (textures[face] != 0) {
                GLES20.glDeleteTextures(1, new int[] { textures[face] }, 0);
                textures[face] = 0;
            }
            return;
        }
        // The id is kept for later uploads, so replacing a face's bitmap reuses its texture
        // instead of making another.
        if (textures[face] == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textures[face] = ids[0];
        }
        GLES20.glBindTexture(3553, textures[face]);
        GLUtils.texImage2D(3553, 0, bitmap, 0);
        GLES20.glTexParameteri(3553, 10241, 9729);
        GLES20.glTexParameteri(3553, 10240, 9729);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        // Unbound again, as the renderer's texture cache holds it after prepareFrame.
        GLES20.glBindTexture(3553, 0);
    }

    /**
     * Draws the loaded faces with the plain program and the renderer's view-projection matrix,
     * turned by the north offset.
     */
    void c(RenderState camera, ARRenderer renderer) {
        // Filled once per context. d() sets the id back to 0 so that a new context fills it again.
        if (vertexBuffer == 0) {
            int[] ids = new int[1];
            GLES20.glGenBuffers(1, ids, 0);
            vertexBuffer = ids[0];
            GLES20.glBindBuffer(34962, vertexBuffer);
            // Size in bytes is floats times 4: 6 faces × 4 corners × 3 = 72 floats, so 288 bytes.
            GLES20.glBufferData(34962, FACE_BUFFER.capacity() * 4, FACE_BUFFER, 35044);
        }
        renderer.useProgram(0);
        // The cube turns clockwise seen from above, so its front lies at yaw = north offset.
        GlMatrixUtils.setRotateY(rotation, -camera.getOpacity());
        GlMatrixUtils.multiplyMatrices(renderer.getMatrix(0), rotation, mvp);
        renderer.uploadMatrix(mvp);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glBindBuffer(34962, vertexBuffer);
        // Faces with id 0 are skipped, so a partly loaded cube draws only the faces it has.
        for (int face = 0; face < textures.length; face++) {
            if (textures[face] == 0) continue;
            renderer.bindTexture(textures[face]);
            // 4 vertices of 3 floats per face, 48 bytes.
            GLES20.glVertexAttribPointer(0, 3, 5126, false, 12, face * 48);
            // The same six indices serve every face. Only the attribute offset set above moves to
            // that face's corners.
            GLES20.glDrawElements(4, 6, 5123, 0);
        }
    }

    /**
     * A new GL context has dropped the face textures and the vertex buffer; they are made again
     * on the next upload and draw.
     */
    void d() {
        // The ids are only forgotten, not deleted, since they went with the old context.
        for (int face = 0; face < textures.length; face++) {
            textures[face] = 0;
        }
        vertexBuffer = 0;
    }
}
