/*
 * Maps the two OpenGL ES shading modes to their GL10 constants, which getGlValue returns for GL
 * calls.
 */
package com.galranor.C3DEngine.vos;

import javax.microedition.khronos.opengles.GL10;

public enum ShadeModel {
	SMOOTH(GL10.GL_SMOOTH), FLAT(GL10.GL_FLAT);

	private final int glValue;

	ShadeModel(int glValue) {
		this.glValue = glValue;
	}

	public int getGlValue() {
		return glValue;
	}
}
