/*
 * Draws an interactive map with OpenGL ES 2.0 as a GLSurfaceView renderer: tile layers, path
 * groups, point markers, rotated line bitmaps and animated sprites, each drawn as one textured
 * unit quad through one of four shader programs. onSurfaceCreated builds the programs and buffers,
 * onSurfaceChanged sets an orthographic projection in dp centred on the view, and onDrawFrame
 * takes the camera from the callback, clears, lets every overlay draw itself through the public
 * draw methods, then draws lines and sprites. The current program, bound texture and uploaded
 * matrix are cached, so drawing must go through selectProgram and bindTexture. Overlay, line and
 * sprite lists are guarded by their own locks, and the callback is told on the main thread when a
 * frame ends.
 */
package com.meldetec.library.extensions.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.animation.AnimationUtils;

import app.geo.BoundingBox;
import app.geo.MercatorConstants;
import app.geo.MercatorPoint;
import app.gl.matrix.AtlasEntry;
import app.gl.matrix.GlMatrixUtils;
import app.lrucache.CacheEntry;
import mapoverlay.Overlay;
import map.view.MapCamera;
import map.view.MapTransform;
import map.view.MapTransformState;
import map.view.MapViewCallback;
import overlay.MapLine;
import overlay.MapOverlayItem;
import app.params.BitmapPool;
import app.params.ResourceIds;
import polyline.PathChunk;
import polyline.PathGroup;
import app.route.PathPoi;
import app.map.overlay.AnimatedSpriteMarker;
import app.map.overlay.SpriteSheet;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

import javax.microedition.khronos.egl.EGLConfig;

public class MapRenderer implements GLSurfaceView.Renderer {

	/** QUAD vertices and indices definition */
	private static FloatBuffer QUAD_VERTICES;

	/**
	 * Six indices forming two triangles (0,1,2 and 1,3,2) over the four quad corners; both wind
	 * counter-clockwise in the quad's own coordinates, so they pass the back-face culling set in
	 * setupDrawState.
	 */
	private static ShortBuffer QUAD_INDICES;

	/**
	 * One (u,v) pair per quad corner, in the same order as QUAD_VERTICES: corner (0.5,0.5) gets
	 * (1,0) and corner (-0.5,-0.5) gets (0,1).
	 */
	private static FloatBuffer TEX_COORDS;
	/** Projection matrix combined with the map rotation */
	private float[] alternateMatrix = new float[16];
	/** Map rotation matrix */
	private float[] rotationMatrix = new float[16];
	/**
	 * Uniform location of u_mvpMatrix in the program currently in use, set by useProgram and
	 * written by selectMatrix and updateViewport.
	 */
	private int activeMatrixLocation;
	/**
	 * Index into uniformLocations of the current program's matrix slot (1, 6, 13 or 19), which
	 * records which matrix that program last received.
	 */
	private int activeSlot;
	/**
	 * Texture last bound to GL_TEXTURE_2D through bindTexture; 0 means none, and it is reset to 0
	 * at the start of every frame so the first real bind always reaches GL.
	 */
	private int boundTexture;
	/**
	 * Set at the end of each frame by scheduleRedraw and cleared at the start of the next;
	 * notifyIdle only reports to the listener while it is set.
	 */
	private boolean drawPending;
	private float density;
	/**
	 * GL program handles indexed by program id 0 to 3; all stay 0 if initPrograms returns early on
	 * a shader compile failure.
	 */
	private int[] programs;
	/**
	 * Id of the program in use, or -1 before the first useProgram, so the first selectProgram
	 * always switches.
	 */
	private int currentProgram;
	protected GLSurfaceView surfaceView;

	/**
	 * SpriteSheet instances keyed by lower-cased image id; filled by loadBitmapResource and read
	 * by setSpriteText.
	 */
	private HashMap layerSources;
	private Context context;
	private Handler handler;
	private MapViewCallback listener;
	/**
	 * Posted to the main looper by scheduleRedraw after each frame, so the listener sees the new
	 * view state on the UI thread rather than the GL thread.
	 */
	private Runnable frameRunnable = new Runnable() {
		@Override
		public void run() {
			if (listener != null)
				listener.onViewChanged(mapModel);
		}
	};
	/** Vertex and index buffer handles. */
	private int[] buffers;
	/** Map transform state. */
	private MapTransformState mapModel;
	/** Uniform locations and current matrix slot of each program. */
	private int[] uniformLocations;
	/**
	 * True only when the last surface size had a positive width and height; the dp sizes and
	 * projection are left untouched otherwise.
	 */
	private boolean viewportValid;

	/**
	 * Overlays whose draw returned false in the current frame; while any remain, notifyIdle does
	 * not tell the listener to stop animating.
	 */
	private ArrayList visibleOverlays;
	/**
	 * Three overlay lists indexed by Overlay.getRenderType(); onDrawFrame draws them in index
	 * order and findOverlayAt searches them in reverse, so later lists sit on top.
	 */
	private final ArrayList[] overlayLists;
	private BitmapPool renderContext;
	private final ArrayList sprites;
	private final ArrayList sceneObjects;

	/**
	 * Orthographic projection over the view in dp, centred on the middle of the screen;
	 * alternateMatrix is this times the rotation.
	 */
	private float[] projMatrix;

	/**
	 * Zoom level matching metersPerPixel, recomputed whenever the camera is applied.
	 */
	private double zoomScale;

	/**
	 * View size in dp (pixels divided by density); halfWidth and halfHeight bound the visible area
	 * for isOnScreen, isSegmentVisible and screenToGeoPoint.
	 */
	private float viewWidth;
	private float viewHeight;
	private float halfWidth;
	private float halfHeight;
	/**
	 * View size in raw pixels; the half values are passed to the camera for the pixel-based
	 * conversions geoToScreen and geoToScreenInto.
	 */
	private float pixelWidth;
	private float pixelHeight;
	private float halfPixelWidth;
	private float halfPixelHeight;
	/**
	 * Camera scale divided by density; with density 2.0 and scale 10, this is 5.
	 */
	private double metersPerPixel;
	/**
	 * Zoom passed to each overlay's draw; requestedZoom is -1 unless prepareFrame has pinned the
	 * zoom for the next frame.
	 */
	private int currentZoom;
	private int requestedZoom;
	/**
	 * Size of tiles in pixels.
	 */
	private int tileSize;

	/**
	 * The transform taken from mapModel at the latest applyFrameState; every coordinate conversion
	 * goes through it.
	 */
	private MapTransform camera;

	private int maxTextureSize;
	/**
	 * Minimum time between frame starts; onDrawFrame sleeps off the remainder when frames come
	 * faster. totalSleepMs adds up those sleeps.
	 */
	private long frameIntervalMs;
	private long lastFrameMs;
	private long totalSleepMs;
	/**
	 * Colour passed to GlMatrixUtils.setClearColor; renderTargetDirty makes the next frame apply
	 * it before clearing.
	 */
	private int renderTarget;
	private boolean renderTargetDirty;

	static {
		// Unit square centred on the origin at depth -0.5, three floats per corner; the shaders
		// receive position size and offset uniforms for each draw.
		QUAD_VERTICES = GlMatrixUtils.createFloatBuffer(new float[] { 0.5f, 0.5f, -0.5f, -0.5f, 0.5f, -0.5f, 0.5f, -0.5f, -0.5f, -0.5f, -0.5f, -0.5f });
		QUAD_INDICES = GlMatrixUtils.createShortBuffer(new short[] { 0, 1, 2, 1, 3, 2 });
		TEX_COORDS = GlMatrixUtils.createFloatBuffer(new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f });
	}

	/**
	 * Divides by density, so with density 2.0 the pixel point (200, 100) becomes (100, 50) dp.
	 */
	private PointF toDp(PointF pixels) {
		return new PointF(pixels.x / density, pixels.y / density);
	}

	/**
	 * Hands the atlas its offset and size uniforms in the rotating atlas program (slots 22 and
	 * 23), then binds its texture; the result is false for a null layer or a texture handle of 0,
	 * which drawItems uses to skip markers.
	 */
	private boolean bindLayer(AtlasEntry layer) {
		if (layer == null)
			return false;
		layer.setUniforms(uniformLocations[22], uniformLocations[23]);
		return bindTexture(layer.getTexture());
	}

	/**
	 * Builds four programs that share one fragment shader: 0 plain, 1 atlas, 2 rotated, 3 rotated
	 * atlas. uniformLocations holds per program a matrix location, a matrix slot, the sampler,
	 * offset and size, plus atlas offset/size and rotation where present: program 0 uses 0 to 4,
	 * program 1 uses 5 to 11, program 2 uses 12 to 17, program 3 uses 18 to 25. Each slot starts
	 * at 2, so the first selectMatrix always uploads.
	 */
	private void initPrograms() {
		currentProgram = -1;
		for (int i = 0; i < 4; i++)
			programs[i] = 0;
		// 35633 and 35632 are GL_VERTEX_SHADER and GL_FRAGMENT_SHADER; sources are read from
		// string resources.
		int colorShader = GlMatrixUtils.compileShader(35633, context.getString(ResourceIds.shader2D));
		// ERROR CREATING THE BASIC SHADER
		if (colorShader == 0) {
			// Returning here leaves every program handle at 0 and currentProgram at -1.
			return;
		}
		int spriteShader = GlMatrixUtils.compileShader(35633, context.getString(ResourceIds.atlasShader2D));
		// ERROR CREATING THE SPRITESHEET SHADER
		if (spriteShader == 0) {
			return;
		}
		int colorRotationShader = GlMatrixUtils.compileShader(35633, context.getString(ResourceIds.shader2D_Rot));
		// ERROR CREATING THE ROTATION SHADER
		if (colorRotationShader == 0) {
			return;
		}
		int spriteRotationShader = GlMatrixUtils.compileShader(35633, context.getString(ResourceIds.atlasShader2D_Rot));
		// ERROR CREATING THE ROTATION SPRITESHEET SHADER
		if (spriteRotationShader == 0) {
			return;
		}
		int fragmentShader = GlMatrixUtils.compileShader(35632, context.getString(ResourceIds.shaderFragment));
		// ERROR CREATING THE FRAGMENT SHADER
		if (fragmentShader == 0) {
			return;
		}
		int program = programs[0] = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, colorShader);
		GLES20.glAttachShader(program, fragmentShader);
		// Attribute 0 is position and 1 is texture coordinate in every program, matching the
		// pointers that initBuffers and setupDrawState set up.
		GLES20.glBindAttribLocation(program, 0, "a_position");
		GLES20.glBindAttribLocation(program, 1, "a_texCoord");
		GlMatrixUtils.linkProgram(program);
		uniformLocations[1] = 2;
		uniformLocations[0] = GLES20.glGetUniformLocation(program, "u_mvpMatrix");
		uniformLocations[2] = GLES20.glGetUniformLocation(program, "s_texture");
		uniformLocations[3] = GLES20.glGetUniformLocation(program, "u_offset2D");
		uniformLocations[4] = GLES20.glGetUniformLocation(program, "u_size2D");
		// A vertex shader is released right after its program links, since it is not attached to
		// any other program; the shared fragment shader is kept until the last link.
		GLES20.glDeleteShader(colorShader);
		program = programs[1] = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, spriteShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glBindAttribLocation(program, 0, "a_position");
		GLES20.glBindAttribLocation(program, 1, "a_texCoord");
		GlMatrixUtils.linkProgram(program);
		uniformLocations[6] = 2;
		uniformLocations[5] = GLES20.glGetUniformLocation(program, "u_mvpMatrix");
		uniformLocations[9] = GLES20.glGetUniformLocation(program, "u_offsetAtlas");
		uniformLocations[10] = GLES20.glGetUniformLocation(program, "u_sizeAtlas");
		uniformLocations[11] = GLES20.glGetUniformLocation(program, "s_texture");
		uniformLocations[7] = GLES20.glGetUniformLocation(program, "u_offset2D");
		uniformLocations[8] = GLES20.glGetUniformLocation(program, "u_size2D");
		GLES20.glDeleteShader(spriteShader);
		program = programs[2] = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, colorRotationShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glBindAttribLocation(program, 0, "a_position");
		GLES20.glBindAttribLocation(program, 1, "a_texCoord");
		GlMatrixUtils.linkProgram(program);
		uniformLocations[13] = 2;
		uniformLocations[12] = GLES20.glGetUniformLocation(program, "u_mvpMatrix");
		uniformLocations[14] = GLES20.glGetUniformLocation(program, "s_texture");
		uniformLocations[15] = GLES20.glGetUniformLocation(program, "u_offset2D");
		uniformLocations[16] = GLES20.glGetUniformLocation(program, "u_size2D");
		uniformLocations[17] = GLES20.glGetUniformLocation(program, "u_rotation2D");
		GLES20.glDeleteShader(colorRotationShader);
		program = programs[3] = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, spriteRotationShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glBindAttribLocation(program, 0, "a_position");
		GLES20.glBindAttribLocation(program, 1, "a_texCoord");
		GlMatrixUtils.linkProgram(program);
		uniformLocations[19] = 2;
		uniformLocations[18] = GLES20.glGetUniformLocation(program, "u_mvpMatrix");
		uniformLocations[22] = GLES20.glGetUniformLocation(program, "u_offsetAtlas");
		uniformLocations[23] = GLES20.glGetUniformLocation(program, "u_sizeAtlas");
		uniformLocations[24] = GLES20.glGetUniformLocation(program, "s_texture");
		uniformLocations[20] = GLES20.glGetUniformLocation(program, "u_offset2D");
		uniformLocations[21] = GLES20.glGetUniformLocation(program, "u_size2D");
		uniformLocations[25] = GLES20.glGetUniformLocation(program, "u_rotation2D");
		GLES20.glDeleteShader(spriteRotationShader);
		GLES20.glDeleteShader(fragmentShader);
		// Making program 0 current also stores its sampler unit, slot and matrix location.
		useProgram(0);
	}

	/**
	 * Makes three GL buffers (indices, texture coordinates, positions) from the static quad data
	 * with GL_STATIC_DRAW, then points attribute 0 at the positions (3 floats, 12-byte stride) and
	 * attribute 1 at the texture coordinates (2 floats, 8-byte stride).
	 */
	private void initBuffers() {
		GLES20.glGenBuffers(3, buffers, 0);
		GLES20.glBindBuffer(34963, buffers[0]);
		// Byte sizes are element counts times element width: 6 shorts give 12 bytes, 8 floats give
		// 32 and 12 floats give 48.
		GLES20.glBufferData(34963, QUAD_INDICES.capacity() * 2, QUAD_INDICES, 35044);
		GLES20.glBindBuffer(34963, buffers[1]);
		GLES20.glBufferData(34963, TEX_COORDS.capacity() * 4, TEX_COORDS, 35044);
		GLES20.glBindBuffer(34963, buffers[2]);
		GLES20.glBufferData(34963, QUAD_VERTICES.capacity() * 4, QUAD_VERTICES, 35044);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glBindBuffer(34962, buffers[2]);
		GLES20.glVertexAttribPointer(0, 3, 5126, false, 12, 0);
		GLES20.glEnableVertexAttribArray(1);
		GLES20.glBindBuffer(34962, buffers[1]);
		GLES20.glVertexAttribPointer(1, 2, 5126, false, 8, 0);
	}

	/**
	 * Compute the four bit outcode for the point.
	 * <p>
	 * Bit0 : Point is to the left of the clip rectangle.
	 * <p>
	 * Bit1 : Point is to the right of the clip rectangle.
	 * <p>
	 * Bit2 : Point is below the clip rectangle.
	 * <p>
	 * Bit3 : Point is above the clip rectangle.
	 */
	private int computeOutcode(PointF point, float left, float top, float right, float bottom) {
		// Codes combine by bitwise OR and AND in isSegmentVisible; for example a point above and
		// to the left gets 8 + 1 = 9.
		int code = 0;
		if (point.y < top)
			// Above the clip window
			code += 8;
		else if (point.y > bottom)
			// Below the clip window
			code += 4;
		if (point.x < left)
			// Left of the clip window
			code++;
		else if (point.x > right)
			// Right of the clip window
			code += 2;
		return code;
	}

	/**
	 * Loads the callback's camera into mapModel and refreshes the derived scale values. When the
	 * rotation changed and the map is rotated, it rebuilds alternateMatrix and marks every slot
	 * that holds the old rotated matrix (1) as stale (2); slots at 0 keep the unchanged
	 * projection.
	 */
	private void applyFrameState(MapCamera coords) {
		MapTransform transform = coords.getTransform();
		// Records the zoom now being drawn back on the camera object.
		coords.setAppliedZoom(coords.getZoom());
		mapModel.update(transform);
		camera = mapModel.getTransform();
		metersPerPixel = camera.getScale() / density;
		zoomScale = metersToZoom(metersPerPixel);
		if (mapModel.isRotationChanged() && camera.isRotated()) {
			GlMatrixUtils.setRotateZCosSin(rotationMatrix, (float) camera.getCos(), (float) camera.getSin());
			GlMatrixUtils.multiplyMatrices(projMatrix, rotationMatrix, alternateMatrix);

			if (uniformLocations[1] == 1) {
				uniformLocations[1] = 2;
			} // 2 is an arbitrary value (>1) so the rotated matrix will be uploaded again
			if (uniformLocations[6] == 1) {
				uniformLocations[6] = 2;
			}
			if (uniformLocations[13] == 1) {
				uniformLocations[13] = 2;
			}
			if (uniformLocations[19] == 1) {
				uniformLocations[19] = 2;
			}
		}
	}

	/**
	 * Switching programs points the sampler at texture unit 0 and stores which slot and matrix
	 * location selectMatrix will use from now on.
	 */
	private void useProgram(int program) {
		if (currentProgram == program)
			return;
		currentProgram = program;
		GLES20.glUseProgram(programs[program]);
		switch (currentProgram) {
			case 0:
				GLES20.glUniform1i(uniformLocations[2], 0);
				activeSlot = 1;
				activeMatrixLocation = uniformLocations[0];
				break;
			case 1:
				GLES20.glUniform1i(uniformLocations[11], 0);
				activeSlot = 6;
				activeMatrixLocation = uniformLocations[5];
				break;
			case 2:
				GLES20.glUniform1i(uniformLocations[14], 0);
				activeSlot = 13;
				activeMatrixLocation = uniformLocations[12];
				break;
			case 3:
				GLES20.glUniform1i(uniformLocations[24], 0);
				activeSlot = 19;
				activeMatrixLocation = uniformLocations[18];
				break;
		}
	}

	/**
	 * Skips the GL call when the texture is already bound. Returns whether the handle is non-zero,
	 * so callers treat 0 as nothing to draw.
	 */
	private boolean bindTexture(int texture) {
		if (boundTexture != texture) {
			boundTexture = texture;
			GLES20.glBindTexture(3553, texture);
		}
		return texture != 0;
	}

	/**
	 * Runs once per frame before any overlay draws: applies a pending clear colour, rebinds the
	 * quad buffers and attribute pointers, clears the colour buffer with blending and depth test
	 * off, selects texture unit 0, culls back faces and sets the blend factors to GL_ONE and
	 * GL_ONE_MINUS_SRC_ALPHA for the draws that turn blending on.
	 */
	private void setupDrawState() {

		if (renderTargetDirty)
			clearTarget();
		GLES20.glBindBuffer(34963, buffers[0]);
		GLES20.glBindBuffer(34962, buffers[2]);
		GLES20.glVertexAttribPointer(0, 3, 5126, false, 12, 0);
		GLES20.glBindBuffer(34962, buffers[1]);
		GLES20.glVertexAttribPointer(1, 2, 5126, false, 8, 0);
		GLES20.glDisable(3042);
		GLES20.glDisable(2929);
		GLES20.glClear(16384);
		GLES20.glActiveTexture(33984);
		GLES20.glEnable(2884);
		GLES20.glCullFace(1029);
		GLES20.glBlendFunc(1, 771);
	}

	/**
	 * Reports to the listener only after a frame has finished and no overlay asked for another;
	 * scheduleRedraw passes false to stop animating, while removeOverlay passes true when removing
	 * the last such overlay.
	 */
	private void notifyIdle(boolean redraw) {
		if (drawPending && visibleOverlays.size() == 0) {
			MapViewCallback listener = this.listener;
			if (listener != null) {
				listener.setAnimating(redraw);
			}
		}
	}

	/**
	 * Index 0 means projMatrix and 1 means alternateMatrix; the upload is skipped when the current
	 * program already holds the requested matrix, and any other slot value, such as 2, forces it.
	 */
	private void selectMatrix(int index) {

		if (uniformLocations[activeSlot] != index) {

			// if index is 1, use alternateMatrix instead of projMatrix
			uniformLocations[activeSlot] = index;
			GLES20.glUniformMatrix4fv(activeMatrixLocation, 1, false, (index == 0 ? projMatrix : alternateMatrix), 0);
		}
	}

	/**
	 * Lines use program 2 with the unrotated projection, because drawLine folds the camera
	 * rotation into each line's own rotation uniform. A line's bitmap is rebuilt lazily here, so
	 * after onSurfaceCreated clears them they come back on the next frame.
	 */
	private void drawSceneObjects() {
		synchronized (sceneObjects) {
			if (sceneObjects.size() > 0) {
				selectProgram(2, false);
				GLES20.glEnable(3042);
				Iterator iterator = sceneObjects.iterator();

				while (iterator.hasNext()) {

					MapLine line = (MapLine) iterator.next();
					if (!line.hasBitmap())
						line.renderBitmap(renderContext, this);
					line.drawIfVisible(this);
				}
				GLES20.glDisable(3042);
			}
		}
	}

	private void clearTarget() {
		GlMatrixUtils.setClearColor(renderTarget);
		renderTargetDirty = false;
	}

	/**
	 * Sprites use program 3 with the rotated projection. Any sprite sheet without a texture, such
	 * as after onSurfaceCreated released them all, builds its atlas here with a size of 2048.
	 */
	private void drawSprites() {
		synchronized (sprites) {
			if (sprites.size() > 0) {
				selectProgram(3, true);
				GLES20.glEnable(3042);
				Iterator iterator = sprites.iterator();
				while (iterator.hasNext()) {
					AnimatedSpriteMarker marker = (AnimatedSpriteMarker) iterator.next();
					if (!marker.getSprite().hasTexture())
						marker.getSprite().buildAtlas(renderContext, 2048, this);
					marker.addToMap(this);
				}
				GLES20.glDisable(3042);
			}
		}
	}

	/**
	 * Runs before drawSprites in each frame so every marker sees the newly applied view state
	 * before it draws.
	 */
	private void updateSprites() {
		synchronized (sprites) {
			if (sprites.size() > 0) {
				Iterator iterator = sprites.iterator();
				while (iterator.hasNext()) {
					AnimatedSpriteMarker marker = (AnimatedSpriteMarker) iterator.next();
					marker.notifyChanged(mapModel);
				}
			}
		}
	}

	/**
	 * Worked example: 1080 x 1920 pixels at density 2.0 gives 540 x 960 dp and a projection from
	 * -270 to 270 horizontally and -480 to 480 vertically, so drawing coordinates are dp from the
	 * screen centre.
	 */
	private void updateViewport(int width, int height) {
		pixelWidth = width;
		pixelHeight = height;
		halfPixelWidth = width * 0.5f;
		halfPixelHeight = height * 0.5f;
		viewportValid = (width > 0) && (height > 0);
		if (viewportValid) {
			viewWidth = width / density;
			viewHeight = height / density;
			halfWidth = viewWidth * 0.5f;
			halfHeight = viewHeight * 0.5f;
			GLES20.glViewport(0, 0, width, height);
			GlMatrixUtils.setOrtho(-halfWidth, halfWidth, -halfHeight, halfHeight, -1.0f, 1.0f, projMatrix);
			if (camera.isRotated()) {
				GlMatrixUtils.setRotateZCosSin(rotationMatrix, (float) mapModel.getCos(), (float) mapModel.getSin());
				GlMatrixUtils.multiplyMatrices(projMatrix, rotationMatrix, alternateMatrix);
			}

			// The projection changed, so every program's slot is marked stale (2); the current
			// program receives projMatrix at once and its slot records 0.
			if (currentProgram != -1) {
				uniformLocations[1] = 2;
				uniformLocations[6] = 2;
				uniformLocations[13] = 2;
				uniformLocations[19] = 2;
				uniformLocations[activeSlot] = 0;
				GLES20.glUniformMatrix4fv(activeMatrixLocation, 1, false, projMatrix, 0);
			}
		}
	}

	/**
	 * Called at the end of every frame; the lock matches removeOverlay and the add in onDrawFrame
	 * so visibleOverlays is read consistently.
	 */
	private void scheduleRedraw() {
		synchronized (this) {
			drawPending = true;
			notifyIdle(false);
		}
		if (listener != null)
			handler.post(frameRunnable);
	}

	public int getDrawMode() {
		return currentZoom;
	}

	protected Handler getHandler() {
		return handler;
	}

	public int getMaxTextureSize() {
		return maxTextureSize;
	}

	public float getRotation() {
		return camera.getRotation();

	}

	public double getResolution() {
		return camera.getScale();

	}

	public double getMetersPerPixel() {
		return metersPerPixel;

	}

	public double convertScale(double scale) {
		return camera.resolutionForZoom(scale);

	}

	public GLSurfaceView getSurfaceView() {
		return surfaceView;
	}

	public double getMinResolution() {
		return camera.resolutionForZoom(camera.getMaxZoom());

	}

	public double getZoom() {
		return zoomScale;
	}

	public double metersToZoom(double scale) {
		return camera.zoomForScale(scale);

	}

	// Events: from GlSurfaceView Thread
	public void insertOverlay(Overlay overlay, int layer) {
		// The list comes from overlay.getRenderType(), and layer is the position within it. Because the
		// position must be below the size, an empty list never accepts an insert, and appending
		// needs addOverlay.
		ArrayList<Overlay> overlays = overlayLists[overlay.getRenderType()];
		synchronized (overlayLists) {
			if ((layer >= 0) && (layer < overlays.size()) && !overlays.contains(overlay)) {
				overlay.setMap(this);
				overlays.add(layer, overlay);
			}
		}
	}

	/**
	 * RectF.intersect also shrinks r to the visible part when it returns true, so callers'
	 * rectangles are changed in place.
	 */
	public boolean isOnScreen(RectF r) {
		return r.intersect(-this.halfWidth, -this.halfHeight, this.halfWidth, this.halfHeight);
	}

	public boolean isAnimating() {

		return mapModel.isViewChanged();
	}

	public boolean isZooming() {

		return mapModel.isZoomChanged();
	}

	public PointF toScreenPoint(MercatorPoint p) {
		return camera.toScreen(p);
	}

	public PointF geoToScreen(MercatorPoint p) {
		return camera.toScreenScaled(p, halfPixelWidth, halfPixelHeight, density);

	}

	/**
	 * After a frame has ended, removing the last overlay that asked to keep animating makes
	 * notifyIdle call setAnimating(true).
	 */
	public void removeOverlay(Overlay overlay) {
		synchronized (this) {
			visibleOverlays.remove(overlay);
			notifyIdle(true);
		}
	}

	public void requestRender() {
		MapViewCallback listener = this.listener;
		if (listener != null) {
			listener.setAnimating(true);
		}
	}

	public void removeLine(MapLine object) {
		synchronized (sceneObjects) {
			sceneObjects.remove(object);
		}
	}

	/**
	 * The sprite sheet is only cleared when the marker was actually in the list.
	 */
	public void removeSprite(AnimatedSpriteMarker sprite) {
		synchronized (sprites) {
			if (sprites.remove(sprite)) {
				sprite.setSprite(null);
			}
		}
	}

	/**
	 * Expects dp relative to the view; screenToGeo below takes pixels.
	 */
	public MercatorPoint screenToGeoPoint(PointF p) {
		return camera.screenToMap(p, this.halfWidth, this.halfHeight);
	}

	/**
	 * Takes pixels and converts them to dp first; screenToGeoPoint and getItemAt take dp.
	 */
	public MercatorPoint screenToGeo(PointF p) {
		return camera.screenToMap(toDp(p), this.halfWidth, this.halfHeight);
	}

	/**
	 * Appends to the list chosen by the overlay's render type; an overlay already in that list is
	 * ignored and setMap is not called again.
	 */
	public void addOverlay(Overlay overlay) {
		ArrayList overlays = overlayLists[overlay.getRenderType()];
		synchronized (overlayLists) {
			if (!overlays.contains(overlay)) {
				overlay.setMap(this);
				overlays.add(overlay);
			}
		}
	}

	public void setBackgroundColor(int target) {
		renderTarget = target;
		renderTargetDirty = true;
	}

	public void addLine(MapLine object) {
		synchronized (sceneObjects) {
			if (!sceneObjects.contains(object))
				sceneObjects.add(object);
		}
	}

	public void setRenderContext(BitmapPool renderContext) {
		this.renderContext = renderContext;
	}

	/**
	 * The sheet is looked up by the lower-cased id, so ids differing only in case share a sheet;
	 * an unknown id gives the marker a null sheet. A marker already registered keeps its current
	 * sheet.
	 */
	public void setSpriteText(AnimatedSpriteMarker sprite, String sourceId) {
		synchronized (sprites) {
			if (!sprites.contains(sprite)) {
				sprite.setSprite((SpriteSheet) layerSources.get(sourceId.toLowerCase()));
				sprites.add(sprite);
			}
		}
	}

	/**
	 * Turns GL blending on or off for draws made from overlays.
	 */
	public void setUpdating(boolean enable) {
		if (enable) {
			GLES20.glEnable(3042);
		} else {
			GLES20.glDisable(3042);
		}
	}

	/**
	 * Program 2 and 3 draws pass false or true here; the rotated matrix is used only when both the
	 * caller asks for it and the camera is rotated.
	 */
	public void selectProgram(int programId, boolean projection) {
		if (currentProgram != programId) {
			useProgram(programId);
		}
		selectMatrix((projection && camera.isRotated()) ? 1 : 0);
	}

	/**
	 * Takes effect from the next frame, unless prepareFrame has already pinned the previous value
	 * for that frame.
	 */
	public void setDrawMode(int zoom) {
		currentZoom = zoom;
	}

	public void setViewCallback(MapViewCallback listener) {
		this.listener = listener;
	}

	/**
	 * Clip the line to the clipping rectangle, moving its end points onto the border of the rectangle.
	 * <p>
	 * Clipping is done by computing the intersection between the line and each of the four lines of the clipping rectangle.
	 * 
	 * @return boolean
	 *         <ul>
	 *         <li><b>true</b> - Returns true if at least a part of the line is within the clipping rectangle.
	 *         <li><b>false</b> - Returns false if the whole line is outside of the clipping rectangle.
	 *         </ul>
	 */
	public boolean isSegmentVisible(PointF a, PointF b, float padding) {
		// The clip rectangle is the visible dp area widened by padding on every side.
		float clipLeft = -halfWidth - padding,
		clipTop = -halfHeight - padding, clipRight = halfWidth + padding, clipBottom = halfHeight + padding;
		float sx, sy;

		int code_b = computeOutcode(b, clipLeft, clipTop, clipRight, clipBottom);
		int code_a = computeOutcode(a, clipLeft, clipTop, clipRight, clipBottom);
		int clipcode;
		// Cohen-Sutherland loop: both codes 0 means the remaining segment is inside; a shared bit
		// means both ends lie beyond the same edge. Otherwise one outside end moves onto the edge
		// and is re-coded. Example with halfWidth 100, no padding and level segment a=(-150,0),
		// b=(50,0): a has code 1, moves to (-100,0), its code becomes 0 and the method returns
		// true. Note that a and b are changed in place.
		while ((code_b | code_a) != 0) {
			if ((code_b & code_a) != 0)
				return false;
			// The first endpoint that is still outside is the one moved in this pass.
			clipcode = code_a != 0 ? code_a : code_b;
			if ((clipcode & 0x8) != 0) { // Point is above the clipping rectangle
				sx = a.x + (b.x - a.x) * (clipTop - a.y) / (b.y - a.y);
				sy = clipTop;
			} else if ((clipcode & 0x4) != 0) { // Point is below the clipping rectangle
				sx = a.x + (b.x - a.x) * (clipBottom - a.y) / (b.y - a.y);
				sy = clipBottom;
			} else if ((clipcode & 0x2) != 0) { // Point is right of the clipping rectangle
				sy = a.y + (b.y - a.y) * (clipRight - a.x) / (b.x - a.x);
				sx = clipRight;
			} else { // Point is left of the clipping rectangle
				sy = a.y + (b.y - a.y) * (clipLeft - a.x) / (b.x - a.x);
				sx = clipLeft;
			}
			if (code_a != 0) {
				a.x = sx;
				a.y = sy;
				code_a = computeOutcode(a, clipLeft, clipTop, clipRight, clipBottom);
			} else {
				b.x = sx;
				b.y = sy;
				code_b = computeOutcode(b, clipLeft, clipTop, clipRight, clipBottom);
			}
		}
		return true;
	}

	public PointF toScreen(MercatorPoint p, PointF result) {
		return camera.mapToScreenInto(p, result);
	}

	/**
	 * The first sheet loaded for an id is kept; later loads with the same lower-cased id are
	 * ignored.
	 */
	public void loadBitmapResource(String imageId, Context ctx, int[] params) {
		imageId = imageId.toLowerCase();
		if (layerSources.get(imageId) == null) {
			layerSources.put(imageId.toLowerCase(), new DefaultLayer(ctx, params));
		}
	}

	public PointF geoToScreenInto(MercatorPoint p, PointF result) {
		return camera.mapToScreenScaledInto(p, halfPixelWidth, halfPixelHeight, result, density);
	}

	public void releaseTexture(int textureId) {
		if (textureId != 0) {
			int[] ids = new int[] { textureId };
			GLES20.glDeleteTextures(1, ids, 0);
		}
	}

	/**
	 * Each element must be an Integer texture handle; an empty list makes no GL call.
	 */
	public void releaseTiles(ArrayList textureIds) {
		if (textureIds.size() > 0) {
			int[] ids = new int[textureIds.size()];
			for (int i = 0; i < textureIds.size(); i++) {
				ids[i] = ((Integer) textureIds.get(i)).intValue();
			}
			GLES20.glDeleteTextures(ids.length, ids, 0);
		}
	}

	/**
	 * Binds the texture of a sprite sheet and sets its size and atlas uniforms
	 * 
	 * @param sprite The sprite sheet to be used
	 */
	public void setActiveSprite(SpriteSheet sprite) {

		// Bind the sprite texture
		if (boundTexture != sprite.getTextureId()) {
			bindTexture(sprite.getTextureId());
			GLES20.glUniform2f(uniformLocations[21], sprite.getWidthDp(), sprite.getHeightDp());
		}

		sprite.setUniforms(uniformLocations[22], uniformLocations[23]);
	}

	/**
	 * Draws a scene object
	 */
	public void drawLine(MapLine object) {
		// Combines the line's angle with the camera rotation, so program 2 draws it rotated
		// without the rotated projection.
		double rotationRad = (MercatorConstants.BASE_ANGLE - object.getAngle()) + camera.getRotation();

		if (bindTexture(object.getBitmapId())) {

			// The quad is sized by length and offset and centred on the line's centre; a bitmap id
			// of 0 skips the draw.
			GLES20.glUniform2f(uniformLocations[16], object.getLength(), object.getOffset());
			GLES20.glUniform2f(uniformLocations[15], object.getCenterX(), object.getCenterY());
			// Rotation
			GLES20.glUniform2f(uniformLocations[17], (float) Math.cos(rotationRad), (float) Math.sin(rotationRad));
			// Draws it
			GLES20.glDrawElements(4, 6, 5123, 0);
		}
	}

	public void setGlView(GLSurfaceView surfaceView) {
		this.surfaceView = surfaceView;

	}

	/**
	 * Each chunk is a rectangle in the group's atlas texture. Dividing by the capacity turns
	 * pixels into texture coordinates: with capacity 2048 a rect starting at x 512 gives an atlas
	 * offset of 0.25. Only chunks reporting an intersection are drawn, at their unrotated screen
	 * position, sized by xScale.
	 */
	public void drawGroup(PathGroup group, float xScale) {
		PointF point = new PointF();
		selectProgram(1, true);
		bindTexture(group.getZoom());
		float atlasSize = 1.0f / group.getCapacity();
		for (PathChunk point2 : (ArrayList<PathChunk>) group.getChunks()) {
			if (point2.isIntersecting()) {
				camera.mapToScreenUnrotated(point2.getCenter(), point);
				Rect rect = point2.getRect();
				GLES20.glUniform2f(uniformLocations[9], rect.left * atlasSize, rect.top * atlasSize);
				GLES20.glUniform2f(uniformLocations[10], rect.width() * atlasSize, rect.height() * atlasSize);
				GLES20.glUniform2f(uniformLocations[8], rect.width() * xScale, rect.height() * xScale);
				GLES20.glUniform2f(uniformLocations[7], point.x, point.y);
				GLES20.glDrawElements(4, 6, 5123, 0);
			}
		}
	}

	/**
	 * Pins the current zoom for the next frame only if nothing is pinned yet; onDrawFrame consumes
	 * it.
	 */
	public void prepareFrame() {
		if (requestedZoom == -1)
			requestedZoom = currentZoom;
	}

	/**
	 * Draws the markers with the rotating atlas shader, binding a new atlas only when it changes
	 * 
	 * @param markers
	 * @param tileScale
	 */
	public void drawItems(ArrayList markers, float tileScale) {

		selectProgram(3, false);
		GLES20.glEnable(3042);

		// Starting with null means a first marker whose atlas is null matches without a bind, so
		// isCurrentValid stays false and that marker is skipped.
		AtlasEntry currentSprite = null;
		boolean isCurrentValid = false;
		// Iterate through all the markers in the ArrayList
		Iterator iterator = markers.iterator();
		while (iterator.hasNext()) {

			PathPoi poi = (PathPoi) iterator.next();

			// If using a different texture than the last marker, prepare it and check if can be used
			if (currentSprite != poi.getAtlas()) {
				currentSprite = poi.getAtlas();
				isCurrentValid = bindLayer(currentSprite);
			} // If the current texture is not valid, the marker will be omitted
			if (isCurrentValid) {
				// Each marker supplies its own size, scaled by tileScale, plus position and
				// rotation as cosine and sine.
				GLES20.glUniform2f(uniformLocations[21], poi.getWidth() * tileScale, poi.getHeight() * tileScale);
				GLES20.glUniform2f(uniformLocations[20], poi.getX(), poi.getY());
				GLES20.glUniform2f(uniformLocations[25], poi.getCos(), poi.getSin());
				GLES20.glDrawElements(4, 6, 5123, 0);
			}
		}
		GLES20.glDisable(3042);
	}

	/**
	 * Draws an generic single animated sprite marker
	 * 
	 * @param marker
	 */
	public void drawMarker(AnimatedSpriteMarker marker) {

		// Uses the texture and size set by an earlier setActiveSprite. With no texture bound, the
		// sprite is skipped.
		if (boundTexture != 0) {

			GLES20.glUniform2f(uniformLocations[20], marker.getOffsetX(), marker.getOffsetY());
			GLES20.glUniform2f(uniformLocations[25], marker.getCosRotation(), marker.getSinRotation());
			// Draws it
			GLES20.glDrawElements(4, 6, 5123, 0);

		}
	}

	/**
	 * Uploads a texture to the GPU if needed (handle == 0). Otherwise it just updates oldTexture with the bitmap's data and returns the same handle.
	 * 
	 * @param bitmap
	 * @param oldTexture
	 * @return the handle to the texture already on the GPU
	 */
	public int uploadTexture(Bitmap bitmap, int oldTexture) {
		// With a non-zero handle the bitmap replaces that texture's image and the filter and wrap
		// settings are left as they were; a null bitmap returns 0.
		if (oldTexture == 0) {
			return uploadTexture(bitmap);
		} else if (bitmap == null) {
			return 0;
		} else {
			bindTexture(oldTexture);
			GLUtils.texImage2D(3553, 0, bitmap, 0);
			return oldTexture;
		}
	}

	/**
	 * Draws the tiles of the queue with the standard tile program
	 */
	public void setLayerTiles(ArrayList queue) {
		// Tiles use program 0 with the rotated projection when the camera is rotated, and only
		// tiles whose handle binds as non-zero are drawn.
		selectProgram(0, true);
		GLES20.glEnable(3042);
		Iterator iterator = queue.iterator();
		while (iterator.hasNext()) {
			CacheEntry entry = (CacheEntry) iterator.next();
			if (bindTexture(entry.getPendingCount())) {
				// A tile source zoom of -1 leaves the size uniform from the previous tile.
				// Otherwise the size falls as the camera scale or tile zoom grows; a zoom of 3
				// divides by 8 times the scale.
				if (-1 != entry.getSource().zoom) {
					float scaleHackFactor = (float) (4.007501668557849E07 / ((camera.getScale()) * (1 << entry.getSource().zoom)));
					GLES20.glUniform2f(uniformLocations[4], scaleHackFactor, scaleHackFactor);
				}
				// The +0.5 places the quad at the middle of the tile; the offset is its distance
				// from the camera centre divided by the camera scale.
				MercatorPoint geoPoint = MercatorPoint.fromPixel(entry.getSource().tileX + 0.5, entry.getSource().tileY + 0.5, entry.getSource().zoom);
				GLES20.glUniform2f(uniformLocations[3], (float) ((geoPoint.x - camera.getCenter().x) / camera.getScale()), (float) ((geoPoint.y - camera.getCenter().y) / camera.getScale()));
				GLES20.glDrawElements(4, 6, 5123, 0);
			}
		}
		GLES20.glDisable(3042);
	}

	/**
	 * New textures use linear filtering for minification and magnification and clamp to the edge
	 * in both directions. Binding here also updates the boundTexture cache.
	 */
	public int uploadTexture(Bitmap bitmap) {
		if (bitmap == null)
			return 0;
		int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		int textureId = texture[0];
		bindTexture(textureId);
		GLUtils.texImage2D(3553, 0, bitmap, 0);
		GLES20.glTexParameteri(3553, 10241, 9729);
		GLES20.glTexParameteri(3553, 10240, 9729);
		GLES20.glTexParameteri(3553, 10242, 33071);
		GLES20.glTexParameteri(3553, 10243, 33071);
		return textureId;
	}

	/**
	 * Takes a point in dp relative to the view centre.
	 */
	public MapOverlayItem getItemAt(PointF p) {
		return findOverlayAt(camera.screenToMap(p, halfWidth, halfHeight));
	}

	/**
	 * Searches the last render-type list first and each list from its end, so the most recently
	 * drawn overlay is hit first. A hit is returned at once when there is no listener; otherwise
	 * the listener's onElementClick must accept it, or the search goes on.
	 */
	public MapOverlayItem findOverlayAt(MercatorPoint p) {
		synchronized (overlayLists) {
			for (int i = overlayLists.length - 1; i >= 0; --i) {
				ArrayList layer = overlayLists[i];
				ListIterator iterator = layer.listIterator(layer.size());
				while (iterator.hasPrevious()) {
					Overlay overlay = (Overlay) iterator.previous();
					MapOverlayItem item = overlay.findItemAt(p, this);
					if ((item != null) && ((listener == null) || listener.onElementClick(item))) {
						return item;
					}
				}
			}
		}
		return null;
	}

	public BitmapPool getRenderContext() {
		return renderContext;
	}

	public BoundingBox getVisibleBounds() {
		return camera.getBounds();
	}

	public float getContentScale() {
		return density;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
	 */
	@Override
	public void onDrawFrame(javax.microedition.khronos.opengles.GL10 unused) {
		// Nothing is drawn until a view callback is set, since the camera comes from it.
		if (listener == null)
			return;
		long currentMs = AnimationUtils.currentAnimationTimeMillis();
		// Throttles to one frame per frameIntervalMs: with a 16 ms interval, a last frame at 1000
		// and now 1010, it sleeps 6 ms. An interrupt ends the frame without drawing, and
		// lastFrameMs keeps the time read before the sleep.
		if ((currentMs - lastFrameMs) < frameIntervalMs) {
			try {
				totalSleepMs += frameIntervalMs - currentMs + lastFrameMs;
				Thread.sleep(frameIntervalMs - currentMs + lastFrameMs);
			} catch (InterruptedException ex) {
				return;
			}
		}
		lastFrameMs = currentMs;
		boundTexture = 0;
		drawPending = false;
		visibleOverlays.clear();
		// -1 means no pinned zoom. It is consumed here, so a prepareFrame applies to one frame only.
		int zoomLevel = requestedZoom == -1 ? currentZoom : requestedZoom;
		requestedZoom = -1;
		// The camera must be applied before setupDrawState and the overlay draws, because both use
		// its scale, rotation and matrices.
		applyFrameState(listener.getCoords());
		setupDrawState();
		synchronized (overlayLists) {

			for (ArrayList list : overlayLists) {
				Iterator iterator = list.iterator();
				while (iterator.hasNext()) {
					Overlay overlay = (Overlay) iterator.next();
					// An overlay returning false is kept in visibleOverlays, which holds off the
					// idle report at the end of the frame.
					if (!overlay.draw(zoomLevel))
						synchronized (this) {
							visibleOverlays.add(overlay);
						}
				}
			}
		}
		updateSprites();
		drawSceneObjects();
		drawSprites();

		scheduleRedraw();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
	 */
	@Override
	public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height) {
		// The listener gets the new size in dp before the viewport and projection are rebuilt.
		MapViewCallback listener = this.listener;
		if (listener != null)
			listener.onScroll2(width / density, height / density);
		updateViewport(width, height);
	}

	/**
	 * Concrete SpriteSheet that loadBitmapResource can construct through the protected
	 * constructor.
	 */
	private static class DefaultLayer extends SpriteSheet {
		protected DefaultLayer(Context ctx, int[] params) {
			super(ctx, params);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
	 */
	@Override
	public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, EGLConfig config) {
		// A new surface means a new GL context, so every texture and handle from the old one is
		// dropped: sheets release their textures, lines clear their bitmaps and overlays are
		// marked inactive. Programs, buffers and the maximum texture size are then rebuilt for the
		// new context.
		synchronized (sprites) {
			for (SpriteSheet source : (Collection<SpriteSheet>) layerSources.values()) {
				source.releaseTexture();
			}
		}
		synchronized (sceneObjects) {
			for (MapLine object : (ArrayList<MapLine>) sceneObjects) {
				object.clearBitmap();
			}
		}
		synchronized (overlayLists) {
			for (ArrayList layer : overlayLists) {
				Iterator iterator = layer.iterator();
				while (iterator.hasNext()) {
					((Overlay) iterator.next()).setActive(false);
				}
			}
		}
		// clearTarget applies the stored clear colour in the new context and clears the dirty
		// flag.
		clearTarget();
		initPrograms();
		initBuffers();
		int[] querybuffer = new int[1];
		GLES20.glGetIntegerv(3379, querybuffer, 0);
		maxTextureSize = querybuffer[0];
	}

	public MapRenderer(Context context) {
		super();
		programs = new int[4];
		uniformLocations = new int[26];
		this.buffers = new int[3];
		projMatrix = new float[16];
		overlayLists = new ArrayList[3];
		for (int i = 0; i < 3; i++) {
			overlayLists[i] = new ArrayList();
		}
		handler = new Handler(context.getMainLooper());
		currentZoom = 0;
		requestedZoom = -1;
		this.context = context;
		tileSize = 256;
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		density = metrics.density;
		currentProgram = -1;
		mapModel = new MapTransformState(density);
		// Starts the camera at Mercator (0,0) so the scale and zoom values can be read before the
		// first frame supplies a real camera.
		mapModel.update(new MapTransform(new MercatorPoint(0.0, 0.0), 1.0F, 1.0F, 0.0, tileSize, 0.0F));
		camera = mapModel.getTransform();
		metersPerPixel = camera.getScale() / density;
		zoomScale = metersToZoom(metersPerPixel);
		listener = null;
		boundTexture = 0;
		visibleOverlays = new ArrayList();
		sprites = new ArrayList();
		layerSources = new HashMap();
		sceneObjects = new ArrayList();
		drawPending = false;
		// With renderTargetDirty set, the first frame applies this clear colour before drawing.
		renderTarget = -1;
		renderTargetDirty = true;
		renderContext = null;
		// 16 ms between frame starts gives at most about 62 frames per second.
		frameIntervalMs = 16;
		lastFrameMs = 0;
		totalSleepMs = 0;
		// onSurfaceCreated queries this value again once the GL context exists.
		int[] querybuffer = new int[1];
		GLES20.glGetIntegerv(3379, querybuffer, 0);
		maxTextureSize = querybuffer[0];
	}
}
