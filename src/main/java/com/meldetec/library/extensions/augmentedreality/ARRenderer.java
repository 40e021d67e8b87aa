/*
 * Renders an augmented-reality overlay of geo-positioned ARItem objects through OpenGL ES 2.0 and
 * picks which items are candidates, on screen and selected. Each onDrawFrame copies the shared
 * viewState into the camera snapshot, runs updateScene (tracking, then matrices), uploads pending
 * bitmaps or atlas changes, and draws through textureSet and memoryMonitor. Tracking queries the
 * textureLoader QuadTree around the camera, keeps items inside the bounding box and angular range,
 * sorts them, filters them by bearing into onScreenItems and can auto-select the nearest one. Item
 * lists are changed while holding the textureLoader monitor, and listener callbacks go to the main
 * thread through handler. onSurfaceCreated must build programs and buffers before frames draw, and
 * onSurfaceChanged supplies the viewport size that the projection needs.
 */
package com.meldetec.library.extensions.augmentedreality;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.view.animation.AnimationUtils;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.params.BitmapPool;
import app.params.ResourceIds;

import app.geo.BoundingBox;
import app.geo.MercatorConstants;
import app.geo.MercatorPoint;
import app.geo.PixelBounds;
import app.geo.QuadTree;
import app.geo.ScaledPoint;
import app.geo.TileKey;
import app.geo.TileRange;

import app.gl.matrix.AtlasEntry;
import app.gl.matrix.AtlasLoader;
import app.gl.matrix.GlMatrixUtils;

import arview.JGARViewListener;
import arview.RenderState;

/**
 * GLSurfaceView.Renderer callbacks run on the GL thread. The lists candidates, selectedItems and
 * the quadtree are guarded by the textureLoader monitor, and viewState by its own monitor.
 */
class ARRenderer
implements GLSurfaceView.Renderer {
    /**
     * Upper cap on the field of view in updateProjection, so zoom / viewScale never exceeds
     * MercatorConstants.pi radians.
     */
    private static final float constantNear = (float)MercatorConstants.pi;
    /**
     * Two triangles, 0-1-2 and 1-3-2, covering a four-vertex quad.
     */
    private static ShortBuffer indexBuffer = GlMatrixUtils.createShortBuffer(new short[]{0, 1, 2, 1, 3, 2});
    /**
     * One (u, v) pair per quad corner, in the vertex order used by indexBuffer; uploaded once into
     * bufferIds[1].
     */
    private static FloatBuffer texCoordBuffer = GlMatrixUtils.createFloatBuffer(new float[]{1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f});
    /**
     * Set by setTexture for a non-null atlas and consumed by updateTextureUpload, which releases
     * the current texture once.
     */
    private boolean atlasPending;
    private AtlasLoader atlas;
    private BitmapPool bitmapPool;
    /**
     * Cleared while a bitmap reload is queued; together with frameReady it gates notifyFrameReady.
     */
    private boolean bitmapsReady;
    /**
     * Id last passed to glBindTexture; bindTexture skips redundant binds, so this is reset to 0
     * per frame and on surface creation.
     */
    private int boundTexture;
    /**
     * Per-frame snapshot copied from viewState in onDrawFrame; tracking and matrix code read only
     * this copy.
     */
    private RenderState camera;
    private boolean candidates_changed;
    /**
     * Items that passed the range and bounding-box tests in the last tracking update; replaced by
     * a new list, not mutated in place, when it changes.
     */
    private ArrayList candidates;
    private boolean clearColorDirty;
    private int clearColor;
    /**
     * Index 0 holds the quad indices, index 1 the texture coordinates.
     */
    private int[] bufferIds;
    private int[] programIds;
    /**
     * -1 after createPrograms so the first useProgram call always issues glUseProgram.
     */
    private int currentProgram;
    /**
     * Matrix uniform of whichever program useProgram activated last; uploadMatrix writes here.
     */
    private int mvpLocation;
    private Context context;
    private float density;
    /**
     * Six slots once set; null slots are skipped or cleared by the loaders.
     */
    private File[] files;
    private boolean filesDirty;
    /**
     * Starts at 10000 and is recomputed in updateTracking whenever the camera reports a zoom
     * change.
     */
    private float farPlane;
    private Runnable candidatesRunnable;
    /**
     * Minimum milliseconds between frames; onDrawFrame sleeps off the remainder.
     */
    private long frameInterval;
    /**
     * Written by setters and hitTestScreen and read once per frame under its own lock into camera.
     */
    private final ViewState viewState;
    private Runnable identityRunnable;
    private Runnable selectionRunnable;
    private Runnable loaded_Runnable;
    private Handler handler;
    /**
     * Slots 0-1 are the regular program's matrix and sampler; slots 2-5 are the atlas program's
     * matrix, offset, size and sampler.
     */
    private int[] uniformLocations;
    private long lastFrameTime;
    /**
     * Slot 0 combined projection*view, 1 orthographic pixel matrix, 2 perspective, 3 view.
     */
    private float[][] matrices;
    private TextureSet textureSet;
    private MemoryMonitor memoryMonitor;
    private boolean multiSelect;
    private boolean needsFrameUpdate;
    private float marginYLimit;
    /**
     * Candidates whose bearing falls inside the visible angular range, in candidate order, so the
     * last entries are the nearest.
     */
    private ArrayList onScreenItems;
    private float marginY;
    private ArrayList selectedItems;
    private float marginXLimit;
    private float marginX;
    private ArrayList lockedItems;
    /**
     * Cached result of the last quadtree query, reused until the camera projection leaves
     * tileRange.
     */
    private ArrayList queryResultsBuffer;
    private boolean selectNearest;
    private boolean selectionDirty;
    private JGARView glView;
    private ArrayList selectable;
    private long sleptTime;
    private float projScaleX;
    /**
     * Area covered by queryResultsBuffer; set to -1 bounds at level 18 initially and by
     * setObjects.
     */
    private TileRange tileRange;
    private boolean trackingEnabled;
    private float projScaleY;
    private boolean frameReady;
    /**
     * Spatial index of the non-selected items, also used as the lock object for all item lists.
     */
    private final QuadTree textureLoader;
    private int mode;
    /**
     * True after a tap selected something; while set, updateTracking skips auto-selecting the
     * nearest item.
     */
    private boolean trackingDirty;
    /**
     * Ensures loaded_Runnable is posted only the first time a query returns results.
     */
    private boolean loadednotified;
    /**
     * Set by setScale so the next updateMatrices rebuilds the view matrix even without an
     * orientation change.
     */
    private boolean matrixDirty;
    private boolean viewValid;
    private float viewHeight;
    private float viewScale;
    private float viewWidth;
    private float zoom;

    /**
     * Tangent of half the view angle per half-size in pixels; e.g. offset pi/2 over width 1000
     * gives tan(pi/4) / 500.
     */
    private void updateProjectionScale() {
        this.projScaleX = (float)(Math.tan(this.viewState.getOffsetX() * 0.5) / (this.viewWidth * 0.5));
        this.projScaleY = (float)(Math.tan(this.viewState.getOffsetY() * 0.5) / (this.viewHeight * 0.5));
    }

    /**
     * Field of view is zoom / viewScale, capped at pi; e.g. zoom 1.2 with viewScale 1 gives 1.2
     * rad.
     */
    private void updateProjection() {
        float limit = constantNear;
        float fieldOfView = this.zoom / this.viewScale;
        if (fieldOfView > limit) {
            fieldOfView = limit;
        }
        // The full field of view goes to the longer side of the viewport
        if (this.viewHeight > this.viewWidth) {
            // Portrait 1080x1920 with fov 1.2: tan(0.6)=0.684, times 0.5625 is 0.385, atan is
            // 0.367, doubled gives offsetX 0.735 while offsetY stays 1.2.
            float offsetX = (float)Math.atan(Math.tan(0.5f * fieldOfView) * this.viewWidth / this.viewHeight) * 2.0f;
            this.viewState.setOffset(offsetX, fieldOfView);
        } else {
            float offsetY = (float)Math.atan(Math.tan(0.5f * fieldOfView) * this.viewHeight / this.viewWidth) * 2.0f;
            this.viewState.setOffset(fieldOfView, offsetY);
        }
        this.updateProjectionScale();
    }

    private void updateTracking() {
        // In mode 1 an item's distance is taken from scaledDistanceTo instead of the planar offset
        // times camera.scale.
        boolean geoselection = this.mode == 1;
        boolean changed = false;
        // Candidates are rebuilt only on a selection change or a camera id or zoom change; other
        // camera changes reuse the current list.
        boolean needs_tracking_update = this.selectionDirty || this.camera.isIdChanged() || this.camera.isZoomChanged();
        double angle = this.camera.getScaledRange();
        BoundingBox bb = this.camera.getMatrix();
        float focusHeading = this.camera.getYaw();
        // Angular width of the view along the rolled horizontal axis; halved later to a half-width
        // around the heading.
        float check_range = Math.abs(this.camera.getOffsetX() * this.camera.getCosRoll() - this.camera.getOffsetY() * this.camera.getSinRoll());
        if (needs_tracking_update) {
            // The quadtree is queried again only when the camera projection leaves the cached
            // tileRange.
            if (!this.tileRange.contains(this.camera.getProjection())) {
                this.tileRange.copyFrom(this.camera.getProjection());
                this.queryResultsBuffer.clear();
                this.queryResultsBuffer = this.textureLoader.query(new PixelBounds(this.camera.getProjection()), this.queryResultsBuffer);
            }
            if (this.queryResultsBuffer.size() != 0 && !this.loadednotified) {
                this.loadednotified = true;
                this.handler.post(this.loaded_Runnable);
            }
            if (this.camera.isZoomChanged()) {
                // Far plane is range divided by cosLatitude of the larger absolute latitude, plus
                // 10%; range 1000 with cosLatitude 0.5 gives 2200.
                MercatorPoint focusMercator = new MercatorPoint(bb.west, Math.max(Math.abs(bb.south), Math.abs(bb.north)));
                this.farPlane = (float)(this.camera.getRange() / focusMercator.cosLatitude()) * 1.1f;
            }
            this.candidates_changed = false;
            // Every old candidate is marked non-interactive; those that qualify again are set back
            // to interactive below, so the rest are the dropped ones.
            ArrayList previousCandidates = this.candidates;
            for (ARItem ei : (ArrayList<ARItem>) previousCandidates) {
                ei.interactive = false;
            }
            this.candidates = new ArrayList();
            MercatorPoint focusMercator2 = this.camera.position;
            // Squared distances are compared so rejected items need no square root.
            double square = angle * angle;
            if (this.queryResultsBuffer.size() > 0) {
                for (ARItem ei : (ArrayList<ARItem>) this.queryResultsBuffer) {
                    if (!bb.containsPoint(ei.getPosition())) continue;
                    double nx = ei.getPosition().x - focusMercator2.x;
                    double ny = ei.getPosition().y - focusMercator2.y;
                    double nsquare = nx * nx + ny * ny;
                    if (!(nsquare < square)) continue;
                    // Any item that passes the range test is unlocked here.
                    ei.locked = false;
                    double pr = Math.sqrt(nsquare);
                    double distance = pr * this.camera.scale;
                    // Items with isDirty() must lie within [minDistance, maxDistance]; e.g. limits
                    // 10..100 reject a distance of 150.
                    if (ei.isDirty() && (!(distance >= (double)ei.minDistance) || !(distance <= (double)ei.maxDistance))) continue;
                    // Relative distance within the query radius, in [0, 1); pr 50 with angle 200
                    // gives 0.25.
                    ei.scaleFactor = (float)(pr / angle);
                    if (geoselection) {
                        distance = focusMercator2.scaledDistanceTo(ei.getPosition());
                    }
                    ei.setDistance((float)distance);
                    // Screen position holds the raw planar offset from the camera.
                    ei.setScreenPosition((float)nx, (float)ny);
                    ei.interactive = true;
                    this.candidates.add(ei);
                }
            }
            boolean listChanged = previousCandidates.size() != this.candidates.size();
            // Dropped items are passed to memoryMonitor.b, and any that were visible are also
            // hidden and deselected, which marks the selection as changed.
            if (previousCandidates.size() > 0) {
                Object object = this.textureLoader;
                synchronized (object) {
                    for (ARItem ei : (ArrayList<ARItem>) previousCandidates) {
                        if (ei.interactive) continue;
                        this.memoryMonitor.b(ei, this);
                        listChanged = true;
                        if (!ei.isVisible()) continue;
                        ei.setVisible(false);
                        this.selectedItems.remove(ei);
                        changed = true;
                    }
                }
            }
            // With equal sizes and nothing dropped, both lists hold the same items, so only a
            // reordering from the new distances can require a re-sort.
            if (!listChanged) {
                // Candidates are kept sorted by descending distance
                float startDistance = 1.0E11f;
                Iterator iterator = previousCandidates.iterator();
                while (iterator.hasNext()) {
                    ARItem ei = (ARItem)iterator.next();
                    float distance = ei.getDistance();
                    if (!(startDistance < distance)) {
                        startDistance = distance;
                        continue;
                    }
                    listChanged = true;
                    break;
                }
            }
            // Keeping previousCandidates when nothing changed preserves its sorted order and
            // avoids a listener callback.
            if (listChanged) {
                Collections.sort(this.candidates);
                this.handler.post(this.candidatesRunnable);
            } else {
                this.candidates = previousCandidates;
            }
        } else {
            // With no tracking update this frame, only camera.isTiltChanged() is called.
            this.camera.isTiltChanged();
        }
        if (this.camera.isPositionChanged() || needs_tracking_update) {
            // Viewport extent along the rolled axis, converted from pixels by display density.
            float range_distance = Math.abs(this.viewWidth * this.camera.getCosRoll() + this.viewHeight * this.camera.getSinRoll()) / this.density;
            // The angle is passed as startDistance, check_range as the scale and the viewport
            // extent as endDistance.
            this.updateSelectionSpeeds((float)angle, check_range, range_distance);
        }
        if (this.camera.isOrientationChanged() || needs_tracking_update || this.camera.isPositionChanged()) {
            // check_range is halved in place; heading 0.1 with width 1.0 gives the range -0.4 to
            // 0.6.
            float startAngle = focusHeading - (check_range *= 0.5f);
            float endAngle = focusHeading + check_range;
            this.updateVisibleRange(startAngle, endAngle);
        }
        // After a selected item was dropped, the tap lock stays only if something is still
        // selected.
        if (this.trackingDirty && changed) {
            this.trackingDirty = this.selectedItems.size() > 0;
        }
        // Auto-selection replaces the selection with the single item nearest the heading, and
        // reports a change only when that differs from the current one.
        if (!this.trackingDirty && this.selectNearest) {
            ARItem closest = this.findClosestObject(focusHeading);
            if (closest != null) {
                changed = this.selectedItems.size() != 1 || !closest.equals(this.selectedItems.get(0));
                this.clearSelection();
                closest.setVisible(true);
                this.selectedItems.add(closest);
            } else {
                changed = this.selectedItems.size() != 0;
                this.clearSelection();
            }
        }
        if (changed) {
            this.handler.post(this.selectionRunnable);
        }
    }

    /**
     * Sizes each candidate. The scale interpolates from marginXLimit at scaleFactor 0 to
     * marginYLimit at scaleFactor 1, times distance, the view scale term and factorX. scaleLimit
     * interpolates marginY toward marginX by factorZ * scaleFactor. Locked items use scaleFactor 1
     * with startDistance in place of their own distance.
     */
    private void updateSelectionSpeeds(float startDistance, float selected_objects_scale, float endDistance) {
        // Angular width normalised by quarterPi and the camera scale.
        float final_scale_selected_objects_scale = (float)((double)selected_objects_scale / MercatorConstants.quarterPi / this.camera.getScale());
        float tanPIDiv4 = (float)Math.tan(MercatorConstants.quarterPi);
        float marginDiff = this.marginX - this.marginY;
        // Per-unit-distance scale at the near end, from marginXLimit over the viewport extent.
        float mx_scale = this.marginXLimit / endDistance * tanPIDiv4;
        // Difference between the far-end scale from marginYLimit and the near-end scale.
        float delta_mx_scale = this.marginYLimit / endDistance * tanPIDiv4 - mx_scale;
        for (ARItem ei : (ArrayList<ARItem>) this.candidates) {
            float factor;
            if (!ei.isLocked()) {
                float distance = ei.getDistance();
                float scaleFactor = ei.scaleFactor;
                ei.scale = distance * (delta_mx_scale * scaleFactor + mx_scale) * final_scale_selected_objects_scale * ei.factorX;
                // With the default margins 4 and 4, marginDiff is 0, so every scaleLimit is 4.
                factor = this.marginY + ei.factorZ * marginDiff * scaleFactor;
            } else {
                ei.scale = (mx_scale + delta_mx_scale) * startDistance * final_scale_selected_objects_scale * ei.factorX;
                factor = this.marginY + ei.factorZ * marginDiff;
            }
            ei.scaleLimit = factor;
        }
    }

    /**
     * A zero size leaves viewValid false and skips viewport and projection, so
     * updateProjectionScale never divides by a zero extent.
     */
    private void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.viewValid = width > 0 && height > 0;
        if (this.viewValid) {
            GLES20.glViewport((int)0, (int)0, width, height);
            // Pixel-space orthographic matrix with the origin at the bottom left.
            GlMatrixUtils.setOrtho(0.0f, this.viewWidth, 0.0f, this.viewHeight, -1.0f, 1.0f, this.matrices[1]);
            this.updateProjection();
        }
    }

    /**
     * With uiThread true, the release is queued on the GL thread and followed by notifyFrameReady
     * and a refresh. Otherwise it runs at once and updateResources notifies afterwards. frameReady
     * stays false until releaseCurrentTexture sets it.
     */
    private void updateTextureUpload(boolean uiThread) {
        if (this.atlasPending) {
            if (this.atlas != null) {
                this.frameReady = false;
                if (uiThread && this.glView != null) {
                    this.glView.queueEvent(new Runnable(){

                        @Override
                        public void run() {
                            ARRenderer.this.releaseCurrentTexture();
                            ARRenderer.this.notifyFrameReady();
                            ARRenderer.this.glView.refresh();
                        }
                    });
                } else {
                    this.releaseCurrentTexture();
                }
            }
            // The pending flag is cleared even when atlas is null.
            this.atlasPending = false;
        }
    }

    /**
     * Always 1, so images decode at full size and the size divisions in loadBitmapsFromFiles leave
     * the sizes unchanged.
     */
    private int computeSampleSize(BitmapFactory.Options options) {
        return 1;
    }

    /**
     * Same deferral pattern as updateTextureUpload, but reloads bitmaps from files and clears
     * bitmapsReady until they are loaded.
     */
    private void updateBitmapUpload(boolean uiThread) {
        if (this.filesDirty) {
            this.bitmapsReady = false;
            if (uiThread && this.glView != null) {
                this.glView.queueEvent(new Runnable(){

                    @Override
                    public void run() {
                        ARRenderer.this.loadTextures();
                        ARRenderer.this.notifyFrameReady();
                        ARRenderer.this.glView.refresh();
                    }
                });
            } else {
                this.loadTextures();
            }
            this.filesDirty = false;
        }
    }

    /**
     * Bitmaps are reloaded only in mode 0 with a textureSet. On the draw path (uiThread false) the
     * notification happens here, while the queued runnables notify for themselves.
     */
    private void updateResources(boolean uiThread) {
        if (this.mode == 0 && this.textureSet != null) {
            this.updateBitmapUpload(uiThread);
        }
        this.updateTextureUpload(uiThread);
        if (!uiThread) {
            this.notifyFrameReady();
        }
    }

    /**
     * Symmetric frustum; near 0.1 with offsetX pi/2 gives a half-width of 0.1 * tan(pi/4).
     */
    private void setPerspective(float offsetX, float offsetY, float near, float far) {
        float aspectear = near * (float)Math.tan(offsetX * 0.5);
        float top = near * (float)Math.tan(offsetY * 0.5);
        GlMatrixUtils.frustumM(- aspectear, aspectear, - top, top, near, far, this.matrices[2]);
    }

    /**
     * A 256x256 target needs at least 262144 bytes.
     */
    private boolean canReuseBitmap(Bitmap candidate, int width, int height) {
        if (candidate == null) {
            return false;
        }
        int byteCount = candidate.getAllocationByteCount();
        // A bitmap is reused only when its allocation is at least as large as the target at 4
        // bytes per pixel, ARGB_8888.
        return byteCount >= width * height * 4;
    }

    /**
     * Both programs share one fragment shader. Attribute slots 0 and 1 are bound before linking,
     * because bindings take effect at link time. Program ids are zeroed first, so a failed compile
     * returns and leaves them 0.
     */
    private void createPrograms() {
        int fragmentShader;
        this.currentProgram = -1;
        int n = 0;
        while (n < 2) {
            this.programIds[n] = 0;
            ++n;
        }
        // The shader source strings come from string resources.
        int vertexShaderRegular2 = GlMatrixUtils.compileShader(35633, this.context.getString(ResourceIds.shaderAR));
        if (vertexShaderRegular2 == 0) {
            return;
        }
        int vertexShaderAtlas = GlMatrixUtils.compileShader(35633, this.context.getString(ResourceIds.atlasShaderAR));
        if (vertexShaderAtlas == 0) {
            return;
        }
        int fragmentShader2 = fragmentShader = GlMatrixUtils.compileShader(35632, this.context.getString(ResourceIds.shaderFragment));
        if (fragmentShader == 0) {
            return;
        }
        this.programIds[0] = GLES20.glCreateProgram();
        GLES20.glAttachShader((int)this.programIds[0], (int)vertexShaderRegular2);
        GLES20.glAttachShader((int)this.programIds[0], (int)fragmentShader);
        GLES20.glBindAttribLocation((int)this.programIds[0], (int)0, (String)"a_position");
        GLES20.glBindAttribLocation((int)this.programIds[0], (int)1, (String)"a_texCoord");
        GlMatrixUtils.linkProgram(this.programIds[0]);
        this.uniformLocations[0] = GLES20.glGetUniformLocation((int)this.programIds[0], (String)"u_mvpMatrix");
        this.uniformLocations[1] = GLES20.glGetUniformLocation((int)this.programIds[0], (String)"s_texture");
        // A shader deleted while still attached stays alive until its program is gone, so deleting
        // after attach is safe for the linked program.
        GLES20.glDeleteShader(vertexShaderRegular2);
        this.programIds[1] = GLES20.glCreateProgram();
        GLES20.glAttachShader((int)this.programIds[1], (int)vertexShaderAtlas);
        GLES20.glAttachShader((int)this.programIds[1], (int)fragmentShader);
        GLES20.glBindAttribLocation((int)this.programIds[1], (int)0, (String)"a_position");
        GLES20.glBindAttribLocation((int)this.programIds[1], (int)1, (String)"a_texCoord");
        GlMatrixUtils.linkProgram(this.programIds[1]);
        this.uniformLocations[2] = GLES20.glGetUniformLocation((int)this.programIds[1], (String)"u_mvpMatrix");
        this.uniformLocations[3] = GLES20.glGetUniformLocation((int)this.programIds[1], (String)"u_offsetAtlas");
        this.uniformLocations[4] = GLES20.glGetUniformLocation((int)this.programIds[1], (String)"u_sizeAtlas");
        this.uniformLocations[5] = GLES20.glGetUniformLocation((int)this.programIds[1], (String)"s_texture");
        GLES20.glDeleteShader(vertexShaderAtlas);
        GLES20.glDeleteShader(fragmentShader2);
        // currentProgram is -1 here, so this call always binds program 0 and sets its sampler.
        this.useProgram(0);
    }

    /**
     * Uploads the indices into bufferIds[0] and the texture coordinates into bufferIds[1], then
     * points attribute 1 at the coordinates with 2 floats per vertex and an 8-byte stride.
     */
    private void createBuffers() {
        GLES20.glGenBuffers((int)2, (int[])this.bufferIds, (int)0);
        GLES20.glBindBuffer((int)34963, (int)this.bufferIds[0]);
        // Capacity times 2 bytes per short.
        GLES20.glBufferData((int)34963, (int)(indexBuffer.capacity() * 2), (java.nio.Buffer)indexBuffer, (int)35044);
        GLES20.glBindBuffer((int)34963, (int)this.bufferIds[1]);
        // Capacity times 4 bytes per float.
        GLES20.glBufferData((int)34963, (int)(texCoordBuffer.capacity() * 4), (java.nio.Buffer)texCoordBuffer, (int)35044);
        GLES20.glEnableVertexAttribArray((int)1);
        GLES20.glBindBuffer((int)34962, (int)this.bufferIds[1]);
        GLES20.glVertexAttribPointer((int)1, (int)2, (int)5126, (boolean)false, (int)8, (int)0);
    }

    /**
     * Folds an absolute angle difference onto the shorter side of the circle; 5.0 becomes 2pi -
     * 5.0, about 1.283.
     */
    private float wrapCoordinate(float angle) {
        float wrapped;
        if (angle < (float)MercatorConstants.pi) {
            wrapped = angle;
        } else {
            wrapped = (float)MercatorConstants.twoPi - angle;
        }
        return wrapped;
    }

    /**
     * Passes null to atlas.start and hands the atlas to memoryMonitor.g, then sets frameReady and
     * needsFrameUpdate so the next frame calls memoryMonitor.j.
     */
    private void releaseCurrentTexture() {
        if (this.atlas != null) {
            this.atlas.start(null);
            if (this.memoryMonitor != null) {
                this.memoryMonitor.g(this.atlas);
            }
        }
        this.needsFrameUpdate = this.frameReady = true;
    }

    /**
     * The pool path is used once setTextureLoaderFor has supplied a BitmapPool.
     */
    private void loadTextures() {
        if (this.bitmapPool != null) {
            this.loadBitmapsFromBitmaps();
        } else {
            this.loadBitmapsFromFiles();
        }
    }

    /**
     * Each non-null file is decoded through the pool with the previous bitmap offered for reuse,
     * and the last bitmap goes back to the pool afterwards. Null slots leave the textureSet entry
     * untouched, and nothing happens when files is null.
     */
    private void loadBitmapsFromBitmaps() {
        if (this.files != null) {
            Bitmap lastBitmap = null;
            for (int index = 0; index < this.files.length; ++index) {
                if (this.files[index] == null) continue;
                lastBitmap = this.bitmapPool.decode(this.files[index], lastBitmap);
                this.textureSet.e(lastBitmap, index);
            }
            if (lastBitmap != null) {
                this.bitmapPool.recycle(lastBitmap);
            }
            this.bitmapsReady = true;
        }
    }

    /**
     * Two passes per file: a bounds-only decode, then a full decode that reuses the previous
     * bitmap when it is large enough. inMutable is set because Android only reuses mutable bitmaps
     * through inBitmap. Missing or undecodable files clear their slot with null.
     */
    private void loadBitmapsFromFiles() {
        if (this.files != null) {
            Bitmap baseBitmap;
            BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
            BitmapFactory.Options reusingOptions = new BitmapFactory.Options();
            decodingOptions.inJustDecodeBounds = true;
            Bitmap currentBitmap = null;
            for (int k = 0; k < this.files.length; ++k) {
                boolean decoded = this.files[k] != null;
                if (decoded) {
                    BitmapFactory.decodeFile((String)this.files[k].getAbsolutePath(), (BitmapFactory.Options)decodingOptions);
                    // A zero width or height from the bounds pass means the file could not be
                    // decoded.
                    decoded = decodingOptions.outHeight > 0 && decodingOptions.outWidth > 0;
                }
                if (decoded) {
                    int sampleSize = this.computeSampleSize(decodingOptions);
                    reusingOptions.inSampleSize = sampleSize;
                    reusingOptions.inMutable = true;
                    // A 512x256 image reuses the previous bitmap only if its allocation is at
                    // least 524288 bytes.
                    baseBitmap = this.canReuseBitmap(currentBitmap, decodingOptions.outWidth / sampleSize, decodingOptions.outHeight / sampleSize) ? currentBitmap : null;
                    reusingOptions.inBitmap = baseBitmap;
                    currentBitmap = BitmapFactory.decodeFile((String)this.files[k].getAbsolutePath(), (BitmapFactory.Options)reusingOptions);
                    this.textureSet.e(currentBitmap, k);
                    continue;
                }
                this.textureSet.e(null, k);
            }
            this.bitmapsReady = true;
        }
    }

    private void updateVisibleRange(float startAngle, float endAngle) {
        this.onScreenItems.clear();
        // A range crossing -pi/pi is wrapped and then covers both ends
        boolean transition = false;
        // E.g. a start of -3.5 becomes 2.783, and the item test becomes bearing >= 2.783 or
        // bearing <= end.
        if ((double)startAngle < - MercatorConstants.pi) {
            startAngle = (float)((double)startAngle + MercatorConstants.twoPi);
            transition = true;
        }
        if ((double)endAngle > MercatorConstants.pi) {
            endAngle = (float)((double)endAngle - MercatorConstants.twoPi);
            transition = true;
        }
        for (ARItem ei : (ArrayList<ARItem>) this.candidates) {
            ei.setOnScreen(transition ? ei.bearing >= startAngle || ei.bearing <= endAngle : ei.bearing >= startAngle && ei.bearing <= endAngle);
            if (!ei.isOnScreen()) continue;
            this.onScreenItems.add(ei);
        }
    }

    /**
     * Searches only onScreenItems; on ties the earlier item wins because the comparison is strict.
     * Returns null when nothing is on screen.
     */
    private ARItem findClosestObject(float azimuth) {
        int candidates_size = this.onScreenItems.size();
        if (candidates_size > 0) {
            ARItem bestObject = (ARItem)this.onScreenItems.get(0);
            // The difference between bearing and azimuth is measured the shorter way round.
            float best_differential = this.wrapCoordinate(Math.abs(bestObject.bearing - azimuth));
            for (int i = 1; i < candidates_size; ++i) {
                ARItem differentialObject = (ARItem)this.onScreenItems.get(i);
                float new_differential = this.wrapCoordinate(Math.abs(differentialObject.bearing - azimuth));
                if (!(new_differential < best_differential)) continue;
                bestObject = differentialObject;
                best_differential = new_differential;
            }
            return bestObject;
        }
        return null;
    }

    /**
     * updateScene runs first so the matrices are current. The texture cache is reset and the
     * buffers and attribute pointer are rebound each frame before state is set and the colour
     * buffer cleared.
     */
    private void prepareFrame() {
        this.updateScene();
        this.boundTexture = 0;
        GLES20.glBindBuffer((int)34963, (int)this.bufferIds[0]);
        GLES20.glBindBuffer((int)34962, (int)this.bufferIds[1]);
        GLES20.glVertexAttribPointer((int)1, (int)2, (int)5126, (boolean)false, (int)8, (int)0);
        GLES20.glDisable((int)3042);
        GLES20.glDisable((int)2929);
        GLES20.glClear((int)16384);
        GLES20.glActiveTexture((int)33984);
        GLES20.glEnable((int)2884);
        GLES20.glFrontFace((int)2305);
        GLES20.glCullFace((int)1029);
        GLES20.glBlendFunc((int)1, (int)771);
    }

    /**
     * Hides the previous selection and shows v. A redraw is needed when the sizes differ or a
     * previous item is not in v; e.g. [A,B] to [B,C] leaves A hidden. selectionRunnable runs
     * synchronously on the caller's thread. Always returns true.
     */
    private boolean setSelectedObjects(ArrayList v) {
        boolean queue_redraw = false;
        Object object = this.textureLoader;
        synchronized (object) {
            ArrayList<ARItem> previous_visible = this.selectedItems;
            int n = previous_visible.size();
            int m = v.size();
            if (n != m) {
                queue_redraw = true;
            }
            for (ARItem ei : previous_visible) {
                ei.setVisible(false);
            }
            for (ARItem ei : (ArrayList<ARItem>) v) {
                ei.setVisible(true);
            }
            if (!queue_redraw) {
                Iterator iterator = previous_visible.iterator();
                while (iterator.hasNext()) {
                    ARItem ei = (ARItem)iterator.next();
                    if (ei.isVisible()) continue;
                    queue_redraw = true;
                    break;
                }
            }
            this.selectedItems.clear();
            this.selectedItems = v;
        }
        if (this.trackingDirty || queue_redraw) {
            this.selectionRunnable.run();
        }
        return true;
    }

    /**
     * Both flags are checked again inside the posted runnable because they can change before the
     * main thread runs it.
     */
    private void notifyFrameReady() {
        if (this.bitmapsReady && this.frameReady) {
            this.handler.post(new Runnable(){

                @Override
                public void run() {
                    if (ARRenderer.this.glView != null && ARRenderer.this.frameReady && ARRenderer.this.bitmapsReady) {
                        ARRenderer.this.glView.notifyDetached();
                    }
                }
            });
        }
    }

    private void clearSelection() {
        for (ARItem ei : (ArrayList<ARItem>) this.selectedItems) {
            ei.setVisible(false);
        }
        this.selectedItems.clear();
    }

    /**
     * Posted every frame with the camera snapshot, which the next frame overwrites.
     */
    private void postFrameUpdate() {
        this.handler.post(this.identityRunnable);
    }

    /**
     * The view looks from the origin along (sin h cos e, sin e, cos h cos e), so heading 0 and
     * elevation 0 look along +z, and is then rolled. The projection is rebuilt on a position or
     * zoom change. The product goes into matrices[0] only when either part changed.
     */
    private void updateMatrices() {
        boolean matrixUpdate = this.matrixDirty || this.camera.isOrientationChanged();
        if (matrixUpdate) {
            float fx = (float)(this.camera.getSinHeading() * this.camera.getCosElevation());
            float fy = (float)this.camera.getSinElevation();
            float fz = (float)(this.camera.getCosHeading() * this.camera.getCosElevation());
            GlMatrixUtils.setLookAt(0.0f, 0.0f, 0.0f, fx, fy, fz, 0.0f, 1.0f, 0.0f, this.matrices[3]);
            GlMatrixUtils.rotateAroundAxis(this.matrices[3], this.camera.getCosRoll(), this.camera.getSinRoll(), fx, fy, fz);
            this.matrixDirty = false;
        }
        if (this.camera.isPositionChanged() || this.camera.isZoomChanged()) {
            this.setPerspective(this.camera.getOffsetX(), this.camera.getOffsetY(), 0.1f, this.farPlane);
            matrixUpdate = true;
        }
        if (matrixUpdate) {
            GlMatrixUtils.multiplyMatrices(this.matrices[2], this.matrices[3], this.matrices[0]);
        }
    }

    /**
     * Passes clearColor to GlMatrixUtils.setClearColor and clears the dirty flag; called at
     * surface creation and whenever the colour is marked dirty.
     */
    private void clearGlError() {
        GlMatrixUtils.setClearColor(this.clearColor);
        this.clearColorDirty = false;
    }

    /**
     * Tracking runs under the item lock so setObjects and the selection methods cannot interleave
     * with it, and selectionDirty is cleared inside the same lock.
     */
    private void updateScene() {
        if (this.clearColorDirty) {
            this.clearGlError();
        }
        if (this.trackingEnabled && (this.camera.isAnyChanged() || this.selectionDirty)) {
            Object object = this.textureLoader;
            synchronized (object) {
                this.updateTracking();
                this.selectionDirty = false;
            }
        }
        this.updateMatrices();
    }

    /**
     * Mode 1 keeps the current view offsets and only rescales them per pixel.
     */
    private void updateProjectionForMode() {
        this.updateProjectionScale();
    }

    public float getRange() {
        return this.memoryMonitor.c();
    }

    float getMarginX() {
        return this.marginX;
    }

    float getMarginY() {
        return this.marginY;
    }

    /**
     * Returns viewState.yaw, which selectAtScreenPoint uses as the heading for the nearest-item
     * fallback.
     */
    float getFocusDistance() {
        return this.viewState.yaw;
    }

    float getViewportRatio() {
        return this.viewState.getOffsetX();
    }

    AtlasLoader getTexture() {
        return this.atlas;
    }

    /**
     * Id 0 creates a new texture, which is 0 for a null bitmap. An existing id with a null bitmap
     * returns 0 and leaves that texture untouched. Otherwise the bitmap is re-uploaded into the
     * existing id.
     */
    int bindBitmapTexture(Bitmap newBitmap, int oldTextureId) {
        int result;
        if (oldTextureId == 0) {
            result = this.createTexture(newBitmap);
        } else if (newBitmap == null) {
            result = 0;
        } else {
            this.bindTexture(oldTextureId);
            GLUtils.texImage2D((int)3553, (int)0, (Bitmap)newBitmap, (int)0);
            result = oldTextureId;
        }
        return result;
    }

    /**
     * Index 0 to 3, laid out as in matrices.
     */
    float[] getMatrix(int index) {
        return this.matrices[index];
    }

    int getMode() {
        return this.mode;
    }

    /**
     * Writes to the active program's matrix uniform, so useProgram must come first.
     */
    void uploadMatrix(float[] m) {
        GLES20.glUniformMatrix4fv((int)this.mvpLocation, (int)1, (boolean)false, (float[])m, (int)0);
    }

    double getAngle() {
        return this.viewState.getScale();
    }

    /**
     * Uses linear filtering with clamped edges; the new texture stays bound and boundTexture
     * records it.
     */
    int createTexture(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        int[] textureHandle = new int[1];
        GLES20.glGenTextures((int)1, (int[])textureHandle, (int)0);
        this.bindTexture(textureHandle[0]);
        GLUtils.texImage2D((int)3553, (int)0, (Bitmap)bitmap, (int)0);
        GLES20.glTexParameteri((int)3553, (int)10241, (int)9729);
        GLES20.glTexParameteri((int)3553, (int)10240, (int)9729);
        GLES20.glTexParameteri((int)3553, (int)10242, (int)33071);
        GLES20.glTexParameteri((int)3553, (int)10243, (int)33071);
        return textureHandle[0];
    }

    public Typeface getTypeface() {
        return this.memoryMonitor.d();
    }

    float getMaxRange() {
        return this.viewState.pitch;
    }

    float getMinRange() {
        return this.viewState.getOffsetY();
    }

    float getMarginYLimit() {
        return this.marginYLimit;
    }

    float getMarginXLimit() {
        return this.marginXLimit;
    }

    public float getViewScale() {
        return this.viewScale;
    }

    /**
     * Returns false for null. Otherwise it binds the entry's texture and lets it set the atlas
     * program's offset and size uniforms, so program 1 should be active.
     */
    boolean bindAtlas(AtlasEntry atlasEntry) {
        boolean result = true;
        if (atlasEntry == null) {
            result = false;
        } else {
            this.bindTexture(atlasEntry.getTexture());
            atlasEntry.setUniforms(this.uniformLocations[3], this.uniformLocations[4]);
        }
        return result;
    }

    public void onResume() {
        if (this.memoryMonitor != null) {
            this.memoryMonitor.i();
        }
    }

    /**
     * Converts the tap to normalised device coordinates: width 1000 with x 750 gives 0.5, and y 0
     * with height 2000 gives 1. Items are tested from the nearest backwards through
     * memoryMonitor.e, and a listener returning false from onMarkerTapped skips that item. Without
     * multiSelect the first hit ends the search.
     */
    void selectAtScreenPoint(float screenX, float screenY) {
        if (this.memoryMonitor == null) {
            return;
        }
        ArrayList<ARItem> choices = new ArrayList<ARItem>();
        JGARViewListener listener = null;
        if (this.glView != null) {
            listener = this.glView.getListener();
        }
        float glX = (screenX - 0.5f * this.viewWidth) * 2.0f / this.viewWidth;
        float glY = (0.5f * this.viewHeight - screenY) * 2.0f / this.viewHeight;
        ListIterator<ARItem> query_iterator = this.onScreenItems.listIterator(this.onScreenItems.size());
        while (query_iterator.hasPrevious()) {
            ARItem ei = query_iterator.previous();
            if (!ei.isActive() || !this.memoryMonitor.e(ei, glX, glY, this) || listener != null && !listener.onMarkerTapped(this.glView, ei)) continue;
            choices.add(ei);
            if (this.multiSelect) continue;
            break;
        }
        // A hit sets the tap lock; a miss with selectNearest falls back to the item nearest
        // viewState.yaw.
        this.trackingDirty = choices.size() > 0;
        if (!this.trackingDirty && this.selectNearest) {
            ARItem closest = this.findClosestObject(this.getFocusDistance());
            if (closest != null) {
                choices.add(closest);
            }
        }
        // setSelectedObjects always returns true, so the view refreshes whenever glView is set.
        if (this.setSelectedObjects(choices) && this.glView != null) {
            this.glView.refresh();
        }
    }

    void setTextureLoaderFor(BitmapPool tracker) {
        this.bitmapPool = tracker;
        if (this.memoryMonitor != null) {
            this.memoryMonitor.m(tracker);
        }
    }

    /**
     * Takes effect on the next frame, when onDrawFrame copies viewState into camera.
     */
    void setCameraPosition(MercatorPoint point) {
        this.viewState.setPosition(point);
    }

    /**
     * Skips the GL calls when the program is already current; each branch points its sampler at
     * texture unit 0 and selects its matrix uniform.
     */
    void useProgram(int program) {
        if (this.currentProgram != program) {
            this.currentProgram = program;
            GLES20.glUseProgram((int)this.programIds[program]);
            switch (program) {
                case 0: {
                    GLES20.glUniform1i((int)this.uniformLocations[1], (int)0);
                    this.mvpLocation = this.uniformLocations[0];
                    break;
                }
                case 1: {
                    GLES20.glUniform1i((int)this.uniformLocations[5], (int)0);
                    this.mvpLocation = this.uniformLocations[2];
                }
            }
        }
    }

    void bindTexture(int textureId) {
        if (this.boundTexture != textureId) {
            this.boundTexture = textureId;
            GLES20.glBindTexture((int)3553, (int)textureId);
        }
    }

    public void setZoom(float value) {
        this.viewState.setHeight(value);
    }

    /**
     * The projection is recomputed immediately only in mode 0.
     */
    void setRawZoom(float value) {
        this.zoom = value;
        if (this.mode == 0) {
            this.updateProjection();
        }
    }

    public void setRange(float scaling) {
        this.memoryMonitor.n(scaling);
    }

    void setMarginX(float marginX) {
        this.marginX = marginX;
    }

    void setMarginY(float marginY) {
        this.marginY = marginY;
    }

    /**
     * Runs under the viewState lock so it cannot interleave with the per-frame copy.
     */
    boolean hitTestScreen(float unit_screen_x, float unit_screen_y) {
        ViewState viewState = this.viewState;
        synchronized (viewState) {
            return this.viewState.updateOrientation(unit_screen_x, unit_screen_y);
        }
    }

    /**
     * atlasPending ends true only for a non-null loader, and needsFrameUpdate stays false until
     * the release completes.
     */
    void setTexture(AtlasLoader textureLoader) {
        boolean disposePending = false;
        this.atlas = textureLoader;
        this.atlasPending = false;
        this.needsFrameUpdate = false;
        if (textureLoader != null) {
            disposePending = true;
        }
        this.atlasPending = disposePending;
    }

    /**
     * Only a real change marks the matrix dirty, so updateMatrices rebuilds the view on the next
     * frame.
     */
    void setScale(float scale) {
        if (this.viewState.getElevation() != scale) {
            this.viewState.setElevation(scale);
            this.matrixDirty = true;
        }
    }

    /**
     * Non-selected items go into the quadtree at level 18. Selected ones go to selectable, or to
     * lockedItems, where they are locked. The first item's imageFront size configures
     * memoryMonitor. A null list just empties everything. selectionDirty makes the next
     * updateScene run tracking.
     */
    public void setObjects(List objects) {
        Object object = this.textureLoader;
        synchronized (object) {
            this.textureLoader.clear();
            this.selectable.clear();
            this.lockedItems.clear();
            if (objects != null) {
                for (ARItem ei : (List<ARItem>) objects) {
                    if (!ei.isSelected()) {
                        this.textureLoader.insert(ei, ScaledPoint.fromMercatorPoint(ei.getPosition(), 0), 18);
                        continue;
                    }
                    ArrayList managementList = ei.isSelectable() ? this.selectable : this.lockedItems;
                    if (managementList == this.lockedItems) {
                        ei.setLocked(true);
                    }
                    managementList.add(ei);
                }
                if (objects.size() > 0) {
                    AtlasEntry entry = ((ARItem)objects.get((int)0)).imageFront;
                    if (entry != null) {
                        this.memoryMonitor.s(entry.getWidth());
                        this.memoryMonitor.o(entry.getWidth(), entry.getHeight());
                    }
                    this.memoryMonitor.l(this.mode == 0 ? 1.0f : 0.0f);
                }
                this.textureLoader.pruneEmptyChildren();
            }
            this.selectionDirty = true;
            // Same -1 bounds as the constructor uses.
            this.tileRange.setBounds(-1.0, -1.0, -1.0, -1.0, 18);
        }
    }

    /**
     * Replaces the selection with target alone, or clears it for null. A redraw is needed unless
     * the selection is already exactly [target]. Always returns true.
     */
    boolean selectObject(ARItem target) {
        boolean queue_redraw = false;
        Object object = this.textureLoader;
        synchronized (object) {
            if (this.selectedItems.size() != 1 || this.selectedItems.get(0) != target) {
                queue_redraw = true;
            }
            if (queue_redraw) {
                for (ARItem ei : (ArrayList<ARItem>) this.selectedItems) {
                    ei.setVisible(false);
                }
                this.selectedItems.clear();
                if (target != null) {
                    target.setVisible(true);
                    this.selectedItems.add(target);
                }
            }
        }
        if (this.trackingDirty || queue_redraw) {
            this.selectionRunnable.run();
        }
        return true;
    }

    /**
     * Writes straight to camera instead of viewState.
     */
    void setTilt(float tilt) {
        this.camera.setOpacity(tilt);
    }

    /**
     * Copies the first six entries, so newFiles needs at least six; the next updateResources
     * reloads them.
     */
    void setFiles(File[] newFiles) {
        if (this.files == null) {
            this.files = new File[6];
        }
        System.arraycopy(newFiles, 0, this.files, 0, this.files.length);
        this.filesDirty = true;
    }

    /**
     * Returns whether the scale changed. Mode 0 recomputes the full projection, mode 1 only the
     * per-pixel scale, and other modes neither.
     */
    boolean setViewScale(float scale) {
        if (this.viewScale != scale) {
            this.viewScale = scale;
            if (this.mode == 0) {
                this.updateProjection();
            } else if (this.mode == 1) {
                this.updateProjectionForMode();
            }
            return true;
        }
        return false;
    }

    void setHeading(float range) {
        this.viewState.setRange(range);
    }

    void setMode(int newMode) {
        this.mode = newMode;
    }

    public void setTypeface(Typeface typeface) {
        this.memoryMonitor.p(typeface);
    }

    /**
     * Id 0 is ignored.
     */
    void deleteTexture(int textureId) {
        if (textureId != 0) {
            GLES20.glDeleteTextures((int)1, (int[])new int[]{textureId}, (int)0);
        }
    }

    /**
     * Stores its argument in marginYLimit, the value updateSelectionSpeeds uses at scaleFactor 1.
     */
    void setMarginXValue(float marginY) {
        this.marginYLimit = marginY;
    }

    /**
     * Stores its argument in marginXLimit, the value updateSelectionSpeeds uses at scaleFactor 0.
     */
    void setMarginYValue(float marginX) {
        this.marginXLimit = marginX;
    }

    ARItem identityObject(ARItem ob) {
        return ob;
    }

    /**
     * Writes the atlas program's offset and size uniforms; program 1 must be current.
     */
    void setUniformOffsets(float x, float y, float w, float h) {
        GLES20.glUniform2f((int)this.uniformLocations[3], (float)x, (float)y);
        GLES20.glUniform2f((int)this.uniformLocations[4], (float)w, (float)h);
    }

    BitmapPool getTracker() {
        return this.bitmapPool;
    }

    float getZoom() {
        return this.zoom;
    }

    /**
     * Returns projScaleX, the horizontal per-pixel scale.
     */
    float getScaleY() {
        return this.projScaleX;
    }

    float getProjScaleY() {
        return this.projScaleY;
    }

    /**
     * The callbacks are built once and posted to a Handler on the main looper, so listeners run on
     * the main thread. Both ready flags start true so notifyFrameReady can fire before any load.
     */
    ARRenderer(Context context, JGARView parent) {
        this.programIds = new int[2];
        this.uniformLocations = new int[6];
        this.bufferIds = new int[2];
        this.matrices = new float[4][16];
        this.identityRunnable = new Runnable(){

            @Override
            public void run() {
                if (ARRenderer.this.glView != null) {
                    ARRenderer.this.glView.onStateChanged(ARRenderer.this.camera);
                }
            }
        };
        this.loaded_Runnable = new Runnable(){

            @Override
            public void run() {
                if (ARRenderer.this.glView != null) {
                    ARRenderer.this.glView.getListener().onVisibilityChanged(ARRenderer.this.glView, true);
                }
            }
        };
        this.selectionRunnable = new Runnable(){

            @Override
            public void run() {
                if (ARRenderer.this.glView != null) {
                    Object object = ARRenderer.this.textureLoader;
                    synchronized (object) {
                        ARRenderer.this.glView.getListener().onTargetsFound(ARRenderer.this.glView, ARRenderer.this.selectedItems);
                    }
                }
            }
        };
        this.candidatesRunnable = new Runnable(){

            @Override
            public void run() {
                if (ARRenderer.this.glView != null) {
                    Object object = ARRenderer.this.textureLoader;
                    synchronized (object) {
                        ARRenderer.this.glView.getListener().onTargetsLost(ARRenderer.this.glView, ARRenderer.this.candidates);
                    }
                }
            }
        };
        this.glView = parent;
        this.handler = new Handler(context.getMainLooper());
        this.files = null;
        this.filesDirty = false;
        this.atlasPending = false;
        this.needsFrameUpdate = false;
        this.bitmapsReady = true;
        this.frameReady = true;
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        this.camera = new RenderState();
        this.viewState = new ViewState();
        this.textureSet = new TextureSet();
        this.memoryMonitor = new MemoryMonitor(this.density);
        this.mode = 0;
        this.viewValid = false;
        this.clearColorDirty = true;
        this.clearColor = -1;
        this.viewState.updateOrientation(0.0f, 0.0f);
        this.farPlane = 10000.0f;
        this.viewScale = 1.0f;
        this.matrixDirty = false;
        this.trackingEnabled = true;
        // Root tile 0,0,0 of the spatial index.
        this.textureLoader = new QuadTree(new TileKey(0, 0, 0));
        this.selectable = new ArrayList();
        this.tileRange = new TileRange(-1, -1, -1, -1, 18);
        this.queryResultsBuffer = new ArrayList();
        this.candidates = new ArrayList();
        this.onScreenItems = new ArrayList();
        this.lockedItems = new ArrayList();
        // Capacity 1 because single selection is the usual case.
        this.selectedItems = new ArrayList(1);
        this.loadednotified = false;
        this.candidates_changed = false;
        this.trackingDirty = false;
        this.marginX = 4.0f;
        this.marginY = 4.0f;
        this.marginXLimit = 50.0f;
        this.marginYLimit = 25.0f;
        this.frameInterval = 16;
        this.lastFrameTime = 0;
        this.sleptTime = 0;
    }

    /**
     * Throttles the frame, copies viewState under its lock, prepares the frame, uploads resources,
     * draws the textureSet in mode 0, passes onScreenItems to memoryMonitor.j once
     * needsFrameUpdate is set, and posts the camera state.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        long now = AnimationUtils.currentAnimationTimeMillis();
        // Throttle rendering to the configured frame interval
        if (now - this.lastFrameTime < this.frameInterval) {
            try {
                // With interval 16, last 100 and now 110, the thread sleeps 6 ms; an interrupt
                // skips the whole frame.
                this.sleptTime += this.frameInterval - (now - this.lastFrameTime);
                Thread.sleep((long)(this.frameInterval - (now - this.lastFrameTime)));
            }
            catch (InterruptedException ex) {
                return;
            }
        }
        // The pre-sleep timestamp is stored, so the next frame is measured from before this sleep.
        this.lastFrameTime = now;
        if (this.glView != null) {
            this.glView.update();
        }
        ViewState viewState = this.viewState;
        synchronized (viewState) {
            this.camera.copyFrom(this.viewState);
        }
        this.prepareFrame();
        this.updateResources(false);
        if (this.mode == 0 && this.textureSet != null) {
            this.textureSet.c(this.camera, this);
        }
        if (this.trackingEnabled && this.needsFrameUpdate && this.memoryMonitor != null) {
            this.memoryMonitor.j(this.onScreenItems, this);
        }
        this.postFrameUpdate();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        this.setViewSize(width, height);
    }

    /**
     * A new context invalidates earlier GL objects, so the texture cache is reset and programs,
     * buffers and the clear colour are rebuilt before the pending uploads are queued with uiThread
     * true.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        this.boundTexture = 0;
        this.createPrograms();
        this.createBuffers();
        this.clearGlError();
        this.updateResources(true);
        if (this.textureSet != null) {
            this.textureSet.d();
        }
        if (this.memoryMonitor != null) {
            this.memoryMonitor.h();
        }
    }

}
