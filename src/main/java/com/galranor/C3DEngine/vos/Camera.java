/*
 * Plain holder for a camera's rotation angles and its position, target and up vectors; up starts
 * along positive Y.
 */
package com.galranor.C3DEngine.vos;

import com.galranor.C3DEngine.core.math.Vector3;

public class Camera {
	public float rotationX, rotationY, rotationZ;
	public Vector3 position = new Vector3(0f, 0f, 0f);
	public Vector3 target = new Vector3(0f, 0f, 0f);
	public Vector3 up = new Vector3(0f, 1f, 0f);
}
