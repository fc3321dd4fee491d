/*
 * Gives a component an explicitly set width and height and an empty onDraw, so drawing it only
 * positions and draws its children. With the default centered pivot, its bounds are centered on
 * its position.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Canvas;

/**
 * This implementation of the Component class provides a simple component that
 * does not itself draw anything, but rather serves as a container for child
 * Components.
 * 
 * @see Component
 */
public class Container extends Component {

	private float mWidth;
	private float mHeight;

	public Container() {
		// A zero-sized container contributes only its position point to a parent's measured
		// bounds.
		this(0, 0);
	}

	public Container(float width, float height) {
		setSize(width, height);
	}

	/**
	 * Sets the size of the Container.
	 * @param width
	 * @param height
	 */
	public void setSize(float width, float height){
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Returns the height.
	 * @return height of the Container.
	 */
	public float getHeight(){
		return mHeight;
	}

	/**
	 * Returns the width.
	 * @return width
	 */
	public float getWidth(){
		return mWidth;
	}

	public void onDraw(Canvas c, float x, float y){

	}
}
