/*
 * putImgData, initPalette and onDrawFrame are synchronized on the renderer, so a draw never sees a
 * half-set frame or geometry. initPalette picks a power-of-two texture large enough for the frame,
 * places the frame in its top-left corner, and computes the quad's corners in view pixels plus the
 * texture coordinates that crop it to the picture. onDrawFrame reallocates the texture when
 * needed, uploads the latest frame, and draws the quad.
 */
package com.bravatro.weibo.player;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the frames FunplayerView hands over (RGB565, imgW x imgH pixels, of which the picture
 * fills fitW x fitH) as one texture on a quad centred in the view.
 */
public class FunplayerRender implements GLSurfaceView.Renderer {
	/**
	 * Texture name from glGenTextures, replaced whenever the surface is created again.
	 */
	int mTexture;
	/**
	 * mTexW and mTexH are the smallest powers of two covering the image, since OpenGL ES 1.x
	 * textures need power-of-two sides.
	 */
	int mImgW, mImgH, mTexW, mTexH;
	/**
	 * Set when texture storage must be reallocated, either because the image size changed or
	 * because the GL context is new.
	 */
	boolean mTexNew;
	ByteBuffer mFrame;
	FloatBuffer mVertex = floats(8), mCoord = floats(8);

	private static FloatBuffer floats(int n) {
		// A direct buffer in native byte order, as the GL pointer calls require.
		return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public synchronized void putImgData(byte[] frame) {
		// ByteBuffer.wrap does not copy, so later writes into the caller's array appear in the
		// next draw.
		mFrame = frame == null ? null : ByteBuffer.wrap(frame);
	}

	/**
	 * scale is IPlayer.SCALE_ORI (the picture's own size), SCALE_FIT (as large as the view allows
	 * at its aspect) or SCALE_FULL (the whole view); ratio (0.2..1) then shrinks it.
	 */
	public synchronized void initPalette(int imgW, int imgH, int fitW, int fitH, int viewW, int viewH, int scale, float ratio) {
		// Invalid sizes return early and keep the previous geometry.
		if (imgW <= 0 || imgH <= 0 || fitW <= 0 || fitH <= 0)
			return;
		if (imgW != mImgW || imgH != mImgH) {
			mImgW = imgW;
			mImgH = imgH;
			// Example: a 320x240 image gives mTexW 512 and mTexH 256.
			for (mTexW = 1; mTexW < imgW; mTexW <<= 1);
			for (mTexH = 1; mTexH < imgH; mTexH <<= 1);
			mTexNew = true;
		}
		float w = fitW, h = fitH;
		if (scale == IPlayer.SCALE_FULL) {
			w = viewW;
			h = viewH;
		} else if (scale == IPlayer.SCALE_FIT) {
			// SCALE_FIT example: fit 320x240 in an 800x480 view gives k = min(2.5, 2) = 2, so the
			// picture becomes 640x480.
			float k = Math.min(viewW / w, viewH / h);
			w *= k;
			h *= k;
		}
		// ratio is applied after the scale mode, so 0.5 halves the picture in every mode.
		w *= ratio;
		h *= ratio;
		// The continued example gives l = 80, t = 0, u = 320/512 = 0.625 and v = 240/256 = 0.9375.
		float l = (viewW - w) / 2, t = (viewH - h) / 2, u = fitW / (float) mTexW, v = fitH / (float) mTexH;
		// Corners run top-left, bottom-left, top-right, bottom-right, the order a triangle strip
		// needs. Y grows downward because of the projection set in onSurfaceChanged.
		mVertex.put(new float[] { l, t, l, t + h, l + w, t, l + w, t + h }).position(0);
		// Both buffers are rewound so GL reads from the first vertex.
		mCoord.put(new float[] { 0, 0, 0, v, u, 0, u, v }).position(0);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int[] tex = new int[1];
		// A new context loses the old texture, so a fresh name is generated and the storage is
		// reallocated at the next draw.
		gl.glGenTextures(1, tex, 0);
		mTexture = tex[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glClearColor(0, 0, 0, 1);
		// mTexNew is shared with initPalette, which runs on another thread.
		synchronized (this) {
			mTexNew = true;
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The projection uses surface pixels, so initPalette centres the quad correctly only when
		// given this surface's size as viewW and viewH.
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// view pixels, origin at the top left
		gl.glOrthof(0, width, height, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public synchronized void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// Drawing is skipped until the frame holds 2 bytes per pixel; a 320x240 image needs 153600
		// bytes.
		if (mFrame == null || mImgW == 0 || mFrame.capacity() < mImgW * mImgH * 2)
			return;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture);
		if (mTexNew) {
			// Allocates empty mTexW x mTexH storage; only the imgW x imgH corner is filled below.
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, mTexW, mTexH, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, null);
			mTexNew = false;
		}
		// Rewound because glTexSubImage2D reads from the buffer's current position.
		mFrame.position(0);
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, mImgW, mImgH, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, mFrame);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertex);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mCoord);
		// Four strip vertices make the two triangles of the quad.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
