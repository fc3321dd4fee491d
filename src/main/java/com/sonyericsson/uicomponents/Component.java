/*
 * Base of a tree of drawable nodes. Each node has a position relative to its parent, a pivot
 * saying which fraction of its width and height that position marks, padding, margins, a Paint and
 * a lazily created child list. draw walks the tree depth first, adding each parent's mX/mY to
 * reach screen positions. It caches the truncated top-left corner in mScreenX/mScreenY, calls the
 * subclass onDraw, then draws children in list order or sorted by mOrder. touchEvent walks the
 * same tree, asking the node itself first and then its children from last to first. Subclasses
 * supply width, height and onDraw.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * This class is the base from which all UI components in this library are
 * derived. A Component represents a graphical item in a UI library. It defines
 * the graphical representation, bounds, and drawing helper methods that define
 * how a Component functions. Most of these fields and methods are protected in
 * order to encourage subclasses to extend functionality through overriding.
 * <p>
 * Components have the following properties:
 * <ul>
 * <li>Id - a String or other unique identifier. The id of a component can be
 * set with the constructor {@link Component#Component(String)}, or via
 * {@link Component#setId(Object)}; it can be queried by calling
 * {@link Component#getId()}. A component can be found in a hierarchy by calling
 * {@link Component#findById(Object)} on the Component hierarchy.</li>
 * <li>Bounds - these comprise the x/y origin, width, and height of the
 * Component. Two separate coordinate systems (screen and local) and various
 * methods of getting and setting bounds make these both complicated and
 * flexible; see descriptions below.</li>
 * <li>Parent/child relationship - each Component can have an arbitrary number
 * of children. The bounds of the component are relative to this location;
 * methods like {@link Component#getGlobalX} and
 * {@link Component#getGlobalY} can calculate the global location of the Component
 * in its parent's coordinate system.
 * <li>Visible - the visibility of the Component determines whether it is drawn
 * or not.
 * <li>Alpha - the alpha value of the Component is equivalent to the alpha value
 * specified in the color used to draw the object, but it is represented
 * separately to avoid excessive recreation of color values. This value will
 * affect all drawing of the object; for example, a Label with
 * decreased alpha value will appear to have lower contrast as the text color
 * blends with the underlying graphics creating a lighter-colored foreground.
 * <li>Padding - used by many subclasses in layout and resizing</li>
 * <li>Pivot - determines which point of the Component its x/y position refers
 * to. See {@link Component#setPivotPosition(float, float)}.</li>
 * </ul>
 * <p>
 * Bounds/locations: There are two separate coordinate systems in which a
 * Component is measured:
 * <ul>
 * <li>Local coordinates: This is the coordinate system of a Component in
 * reference to its parent's coordinates.</li>
 * <li>Global/screen coordinates: These coordinates represent the pixel bounds
 * onscreen, independent of its parent's coordinates. The
 * {@link Component#getScreenX} and {@link Component#getScreenY} values cache
 * these location values during the most recent
 * {@link Component#draw(Canvas, float, float)}.</li>
 * </ul>
 * Several sets of related methods govern setting and querying bounds:
 * <ul>
 * <li>{@link Component#getLeft}, {@link Component#getTop},
 * {@link Component#getRight()}, and {@link Component#getBottom()}: Governs the
 * upper-left corner (left/top) and lower-right corner (right/bottom) of the
 * Component. These values are measured in the local coordinate system; they do
 * not represent actual drawing bounds, since they are needed to determine the
 * global position of drawing operations. The subclass must provide the width
 * and height values (through
 * {@link Component#getWidth()} and {@link Component#getHeight()}) such that the
 * left, top, right, and bottom parameters are properly calculated. These values
 * also do not include margin values.</li>
 * <li>{@link Component#getInnerLeft()}, {@link Component#getInnerTop()},
 * {@link Component#getInnerRight()} and {@link Component#getInnerBottom()}:
 * These return the interior bounds locations. If padding and/or margin values
 * have been specified by calling
 * {@link Component#setPadding(float, float, float, float)} or
 * {@link Component#setMargin(float, float, float, float)} or one of their
 * shortcut methods, the values returned from these methods will represent the
 * interior padding/margin bounds of the Component. These simply factor the
 * padding/margin values into the returned bounds.</li>
 * <li>{@link Component#getWidth()} and {@link Component#getHeight()}: These
 * represent the width and height of the Component. The subclass
 * must override these methods to determine the width and height.
 * <li>{@link Component#getX()} and {@link Component#getY()}: Returns the x/y
 * location of this Component as set previously by calls to
 * {@link Component#setPosition}. This position is not necessarily the same as
 * the left/top values which indicate the upper-left corner of the Component;
 * the pivot determines where the position lies within the Component.</li>
 * <li>{@link Component#setPosition(float, float)}: This allows setting
 * of the x/y location of a Component, as noted above. See also the padding/
 * margins concepts covered above.</li>
 * <li>{@link Component#getGlobalX()} and {@link Component#getGlobalY()}: These
 * methods allow queries of the location of the object in the coordinate system
 * of the root of its hierarchy. The default pivot is (0.5, 0.5).</li>
 * </ul>
 * Note: Some Components, such as Label, recalculate the width and height values
 * dynamically, based on the content. Some, such as Button, only calculate the
 * width and height from the image that is currently chosen. This means that the
 * width and height of those objects may change at any time, with a subsequent
 * effect on the left/top/right/bottom values.
 * <p>
 * Padding and margins: Padding and margins are both used to offset a
 * component's drawing bounds in various ways. Padding is used first to offset
 * the drawing area inside the component bounds; margins are then used to adjust
 * that drawing area further. These are generally provided and used to allow
 * subclasses to alter their functionality. For example, the Label component
 * allows the setting of padding values. Note that left/top/right/bottom getters
 * do not factor in padding values at all, but getInnerLeft/getInnerTop/
 * getInnerRight/getInnerBottom do.
 * 
 * <p>
 * Note that this component is a base class and does not directly support
 * rendering, though subclasses are encouraged to use the provided utility
 * methods to help with the layout and drawing tasks.
 * 
 */
public abstract class Component {

	/**
	 * findById compares ids by reference, so a lookup must pass the same object that was set, not
	 * merely an equal one.
	 */
	protected Object mId;

	/**
	 * Created by the first addChild and null until then; every traversal below checks for null
	 * before using it.
	 */
	protected ArrayList<Component> mChildren;

	/**
	 * Set by addChild and cleared by removeChild. getGlobalX and getGlobalY follow these links up
	 * to the root.
	 */
	protected Component parent;

	/**
	 * Position in the parent's child space. Where it falls on the component depends on the pivot,
	 * and children are drawn relative to this point rather than to the left/top edge.
	 */
	protected float mX, mY;

	/**
	 * Fraction of the width at which mX lies: 0 puts mX on the left edge, 1 on the right edge, 0.5
	 * in the middle.
	 */
	protected float mPivotX;

	protected float mPivotY;

	/**
	 * When true, draw sends the children through drawSorted instead of drawing them in list order.
	 */
	private boolean mChildOrderingConsidered;

	/**
	 * Scratch array reused by drawSorted across frames. Its entries are nulled after each draw.
	 */
	protected Component[] mSorted;

	/**
	 * Sort key for drawSorted. Lower values are drawn first, so higher values end up on top.
	 */
	protected float mOrder;

	protected boolean mVisible;

	// These bounds are all *relative* values. They are relative to the
	// parent's coordinates.
	protected float mLeft, mTop;

	// denotes that this component is excluded from layout mirroring
	protected boolean mPreventLayoutMirroring;

	/**
	 * Holds the alpha and, in subclasses, text and bitmap-filtering settings. setPaint replaces it
	 * wholesale, so components given the same Paint share all of these settings.
	 */
	protected Paint mPaint;

	/**
	 * Truncated top-left corner from the last draw in which alpha was non-zero. It keeps its old
	 * value while the component is hidden or fully transparent.
	 */
	protected int mScreenX, mScreenY;

	// Padding values used in the layout and drawing of components
	protected RectF mPadding;

	// Margin values used in the layout and drawing of the components
	protected RectF mMargin;

	/**
	 * Constructs a Component with no id.
	 */
	public Component() {
		this(null);
	}

	/**
	 * 
	 * Constructs a Component with the given id, a centered pivot and visibility
	 * enabled.
	 */
	public Component(String id) {
		// The Paint and the padding and margin rects are created here. Subclass constructor bodies
		// run after this, so they can use mPaint at once, as Label does.
		setId(id);
		mPaint = new Paint();
		mPadding = new RectF();
		mMargin = new RectF();
		setVisible(true);
		// With a centered pivot, a position marks the middle of the component until
		// setPivotPosition is called.
		setPivotPosition(PIVOT_CENTER, PIVOT_CENTER);
	}

	/**
	 * Sets the id of this Component.
	 * 
	 * @param id
	 */
	public void setId(Object id) {
		mId = id;
	}

	/**
	 * Returns the id of this Component.
	 * 
	 * @return id of this Component
	 */
	public Object getId() {
		return mId;
	}

	/**
	 * Returns the Component with the id specified. This method searches
	 * this Component and all its child components recursively.
	 * @param id
	 * @return the matching Component, or null if none is found
	 */
	public Component findById(Object id) {
		// Returns this when the ids match. Otherwise it searches depth first through the children
		// in list order and returns the first match found.
		Component result = this;

		// This is an identity comparison: two distinct String objects holding the same characters
		// do not match.
		if (id != mId) {
			if (id != null) {
				int nbrChildren = 0;
				if (mChildren != null) {
					nbrChildren = mChildren.size();
				}
				for (int i = 0; i < nbrChildren; ++i) {
					result = mChildren.get(i).findById(id);
					if (result != null){
						return result;
					}
				}
				// Reached only when no child subtree matched; the last loop pass left result null
				// anyway.
				result = null;
			} else {
				// A null id is checked only against this component itself; children are never
				// searched for it.
				result = null;
			}
		}
		return result;
	}

	/**
	 * Sets the z-order of this Component. If the parent of this Component is
	 * drawing its children with ordering enabled (see
	 * {@link Component#setChildOrderingConsidered(boolean)}), this value
	 * determines the order in which the children are drawn.
	 */
	public final void setOrder(float order) {
		mOrder = order;
	}

	/**
	 * Returns the order of this Component.
	 * 
	 * @return z-order of this Component
	 */
	public final float getOrder() {
		return mOrder;
	}

	/**
	 * Defines whether the children of this Component should be ordered when drawn. If
	 * set, the z-order values of the children will determine the order in which
	 * they are drawn. Higher z-order values will be drawn on top of
	 * (obscuring) those with lower z-order values.
	 * 
	 * @param considered
	 */
	public void setChildOrderingConsidered(boolean considered) {
		mChildOrderingConsidered = considered;
	}

	/**
	 * Sets the x/y location of this Component, used for onDraw().
	 * 
	 * @param x
	 *            the x-coordinate to set the Component to
	 * @param y
	 *            the y-coordinate to set the Component to
	 */
	public void setPosition(float x, float y) {
		mX = x;
		mY = y;
	}

	/**
	 * Sets the x/y location of this Component, using a pivot point to determine where
	 * the given x/y parameters are. By default, the pivot values are 0.5f, 0.5f;
	 * in order to render the component centered about (x, y), calling
	 * {@link Component#setPivotPosition} is not needed. See
	 * {@link Component#setPivotPosition} for further explanation of pivot behavior.
	 * 
	 * @param x
	 *            the x-coordinate to set the Component to
	 * @param y
	 *            the y-coordinate to set the Component to
	 * @param pivotX
	 *            the x-coordinate of the pivot point relative to the Component top
	 *            left corner.
	 * @param pivotY
	 *            the y-coordinate of the pivot point relative to the Component top
	 *            left corner.
	 */
	public void setPosition(float x, float y, float pivotX, float pivotY) {
		// Converts a position given at another pivot into a position at the stored pivot. With
		// width 100, mPivotX 0.5, pivotX 0 and x 10, mX becomes 10 - (0 - 0.5) * 100 = 60, which
		// getLeft turns back into 10. It uses the current width, so a later size change moves the
		// edges again.
		mX = x - (pivotX - mPivotX) * getWidth();
		mY = y - (pivotY - mPivotY) * getHeight();
	}

	/**
	 * Returns the x-value of this Component.
	 * 
	 * @return the x-coordinate of this Component
	 */
	public float getX() {
		return mX;
	}

	/**
	 * Returns the y-value of this Component.
	 * 
	 * @return the y-coordinate of this Component
	 */
	public float getY() {
		return mY;
	}

	/**
	 * Adds the given child to the child list of this Component. Children are
	 * positioned relative to the x/y position of this Component.
	 * 
	 * @param child
	 */
	public void addChild(Component child) {
		if (mChildren == null) {
			mChildren = new ArrayList<Component>();
		}

		// Duplicates are not filtered, so adding the same child twice lists it twice. A child held
		// by another parent stays in that parent's list; only its parent link moves here.
		mChildren.add(child);
		child.parent = this;
	}

	/**
	 * Removes the given child from the child list of this Component.
	 * 
	 * @param child
	 */
	public void removeChild(Component child) {
		if (mChildren != null) {
			// ArrayList.remove removes the first element equal to the child. The parent link is
			// cleared even when the child was not in this list.
			mChildren.remove(child);
			child.parent = null;
		}
	}

	/**
	 * Removes the child at the given index from the child list of this Component.
	 * 
	 * @param index
	 */
	public void removeChild(int index) {
		if (mChildren != null) {
			// ArrayList.remove(int) throws IndexOutOfBoundsException for an index outside the
			// list.
			Component c = mChildren.remove(index);
			if(c != null) {
				c.parent = null;
			}
		}
	}

	/**
	 * Returns the Component at the given index in the child list of this component
	 * 
	 * @return the Component at the given index
	 */
	public Component getChild(int index) {
		return (mChildren.get(index));
	}

	/**
	 * Returns the number of children in this Component
	 * 
	 * @return the number of children in this Component
	 */
	public int getNbrChildren() {
		return mChildren == null ? 0 : mChildren.size();
	}

	/**
	 * Returns the parent of this Component in the Component hierarchy
	 * 
	 * @return parent of this Component
	 */
	public Component getParent() {
		return parent;
	}

	/**
	 * Sets whether this Component is visible
	 * 
	 * @param visible
	 *            new visibility value for this Component
	 */
	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	/**
	 * Returns whether this Component is visible, i.e. its visibility flag has
	 * been set. Note that the visibility of this Component is independent of
	 * the visibility of the parent. See
	 * {@link Component#draw(Canvas, float, float)} for a description of when this
	 * Component is drawn with respect to visibility.
	 * 
	 * @return whether this Component has been set to be visible
	 */
	public boolean isVisible() {
		return mVisible;
	}

	/**
	 * Sets the alpha value of this Component. The drawing operations for this
	 * Component will factor this value into their drawing.
	 * 
	 * @param alpha
	 *            the alpha value of the Component, where 0 is fully transparent
	 *            and 255 is fully opaque
	 */
	public void setAlpha(int alpha) {
		// Because alpha lives in the Paint, components sharing one Paint also share alpha. draw
		// skips onDraw entirely when alpha is 0.
		mPaint.setAlpha(alpha);
	}

	/**
	 * Returns the alpha value of this Component.
	 * 
	 * @return the alpha value of the Component, where 0 is fully transparent
	 *         and 255 is fully opaque
	 */
	public int getAlpha() {
		return mPaint.getAlpha();
	}

	/**
	 * Returns the width of this Component, which is the difference between the
	 * left and right bounds.
	 * <p>
	 * This method must be implemented by subclasses; see Subclass-specific
	 * comments
	 * 
	 * @return width of the Component
	 */
	public abstract float getWidth();

	/**
	 * Returns the height of this Component, which is the difference between the
	 * top and bottom bounds
	 * <p>
	 * This method must be implemented by subclasses; see Subclass-specific
	 * comments
	 * 
	 * @return height of the Component
	 */
	public abstract float getHeight();

	/**
	 * Returns the left edge of the bounds for this Component
	 * 
	 * @return left edge of bounds of the Component
	 */
	public float getLeft() {
		// Width times pivot is the distance from the position back to the left edge. For example,
		// mX 60, width 100 and pivot 0.5 give 10. It is computed on every call, so width changes
		// show up at once.
		return mX - getWidth() * mPivotX;
	}

	/**
	 * Returns the top edge of the bounds for this Component
	 * 
	 * @return top edge of bounds of the Component
	 */
	public float getTop() {
		return mY - getHeight() * mPivotY;
	}

	/**
	 * Returns the right edge of the bounds for this Component
	 * 
	 * @return right edge of bounds of the Component
	 */
	public float getRight() {
		return getLeft() + getWidth();
	}

	/**
	 * Returns the bottom edge of the bounds for this Component
	 * 
	 * @return bottom edge of bounds of the Component
	 */
	public float getBottom() {
		return getTop() + getHeight();
	}

	/**
	 * Returns the left edge of the interior bounds for this Component. The
	 * interior bounds are adjusted by the padding/margins of the object, which
	 * are intended to allow a user to surround content within the normal
	 * bounds. See {@link Component#setPadding(float, float, float, float)} and
	 * {@link Component#setMargin(float, float, float, float)}
	 * 
	 * @return left edge of interior bounds of the Component
	 */
	public float getInnerLeft() {
		// Padding and margin both move the edge inward. For example, left 10, padding 4 and margin
		// 2 give an inner left of 16.
		return getLeft() + mPadding.left + mMargin.left;
	}

	/**
	 * Returns the top edge of the interior bounds for this Component. The
	 * interior bounds are adjusted by the padding/margins of the object, which
	 * are intended to allow a user to surround content within the normal
	 * bounds. See {@link Component#setPadding(float, float, float, float)} and
	 * {@link Component#setMargin(float, float, float, float)}
	 * 
	 * @return top edge of interior bounds of the Component
	 */
	public float getInnerTop() {
		return getTop() + mPadding.top + mMargin.top;
	}

	/**
	 * Returns the right edge of the interior bounds for this Component. The
	 * interior bounds are adjusted by the padding/margins of the object, which
	 * are intended to allow a user to surround content within the normal
	 * bounds. See {@link Component#setPadding(float, float, float, float)} and
	 * {@link Component#setMargin(float, float, float, float)}
	 * 
	 * @return right edge of interior bounds of the Component
	 */
	public float getInnerRight() {
		return getRight() - mPadding.right - mMargin.right;
	}

	/**
	 * Returns the bottom edge of the interior bounds for this Component. The
	 * interior bounds are adjusted by the padding/margins of the object, which
	 * are intended to allow a user to surround content within the normal
	 * bounds. See {@link Component#setPadding(float, float, float, float)} and
	 * {@link Component#setMargin(float, float, float, float)}
	 * 
	 * @return bottom edge of interior bounds of the Component
	 */
	public float getInnerBottom() {
		return getBottom() - mPadding.bottom - mMargin.bottom;
	}

	/**
	 * Returns the global x-value of this Component. This value is computed
	 * by adding the x-values of all ancestors of this Component.
	 * 
	 * @return the x-value of this Component in the global coordinate system
	 */
	public float getGlobalX() {
		float globalX = mX;
		Component c = this;
		while ((c = c.parent) != null) {
			// Only raw mX values are summed, the same offsets draw adds for children. The result
			// is the point this component's children are placed relative to, which is the left
			// edge only when the pivot is 0.
			globalX += c.mX;
		}
		return globalX;
	}

	/**
	 * Returns the global y-value of this Component. This value is computed
	 * by adding the y-values of all ancestors of this Component.
	 * 
	 * @return the y-value of this Component in the global coordinate system
	 */
	public float getGlobalY() {
		float globalY = mY;
		Component c = this;
		while ((c = c.parent) != null) {
			globalY += c.mY;
		}
		return globalY;
	}

	/**
	 * Returns the bounds of this Component and its direct children in a new
	 * RectF; see {@link Component#measureBounds(RectF)}.
	 * 
	 * @return the RectF that was created internally
	 */
	public RectF measureBounds() {
		return measureBounds(null);
	}

	/**
	 * Applies the bounds of this Component to the given RectF. These bounds
	 * cover the Component rectangle and those of its direct children, relative
	 * to the parent; this cannot be considered to be the absolute screen bounds,
	 * since the Component may appear in a different location, depending on whether
	 * its parent is in a different location on screen. If no RectF has been
	 * passed in, the Component bounds are calculated and returned in a new RectF.
	 * 
	 * @param destination
	 *            the RectF to apply bounds to
	 * @return either the original parameter or the RectF that was created
	 *         internally if no parameter had been passed in
	 */
	public RectF measureBounds(RectF destination) {
		if (destination == null) {
			destination = new RectF();
		}

		float left = getLeft();
		float top = getTop();
		float right = getRight();
		float bottom = getBottom();
		int nbrChildren = 0;
		if(mChildren != null){
			nbrChildren = mChildren.size();
		}
		Component c;
		float cLeft, cRight, cTop, cBottom;

		// Only direct children take part, each measured by its own getters and moved by this
		// component's position, as draw places them; grandchildren do not widen the result.
		for(int i = 0; i < nbrChildren; i++){
			c = mChildren.get(i);
			cLeft = mX + c.getLeft();
			cTop = mY + c.getTop();
			cRight = mX + c.getRight();
			cBottom = mY + c.getBottom();
			if(cLeft < left){
				left = cLeft;
			}
			if(cTop < top){
				top = cTop;
			}
			if(cRight > right){
				right = cRight;
			}
			if(cBottom > bottom){
				bottom = cBottom;
			}
		}
		// With no children this is just the component's own left, top, right and bottom.
		destination.set(left, top, right, bottom);

		return destination;
	}

	/**
	 * Applies the bounds of this Component to the given RectF, offset by the
	 * global position of this Component; see
	 * {@link Component#measureBounds()} to see the bounds relative to the parent.
	 * It is up to the application to pass in a RectF in which to store the
	 * screen bounds.
	 * 
	 * @param destination
	 *            the RectF to apply bounds to
	 */
	public void measureScreenBounds(RectF destination) {
		this.measureBounds(destination);
		// The bounds are relative to the parent, so the parent's global offset is added to all
		// four edges, and the rectangle's size is unchanged.
		float gx = getGlobalX() - mX;
		float gy = getGlobalY() - mY;
		destination.left += gx;
		destination.top += gy;
		destination.right += gx;
		destination.bottom += gy;
	}

	/**
	 * Returns the x-coordinate of the upper-left corner of this Component, as it
	 * appeared during the most recent call to
	 * {@link Component#draw(Canvas, float, float)}. Note that this may not be the
	 * exact same value as the x-coordinate of the parent, since rounding
	 * operations occur within calculations on drawing coordinates for the
	 * Component. Use this value for operations like hit detection to make sure
	 * the screen coordinates are rounded in the same manner as the properly
	 * rendered Component.
	 * 
	 * @return x-coordinate of the upper-left corner of this Component
	 */
	public int getScreenX() {
		return mScreenX;
	}

	/**
	 * Returns the y-coordinate of the upper-left corner of this Component, as it
	 * appeared during the most recent call to
	 * {@link Component#draw(Canvas, float, float)}. Note that this may not be the
	 * exact same value as the y-coordinate of the parent, since rounding
	 * operations occur within calculations on drawing coordinates for the
	 * Component. Use this value for operations like hit detection to make sure
	 * the screen coordinates are rounded in the same manner as the properly
	 * rendered Component.
	 * 
	 * @return y-coordinate of the upper-left corner of this Component
	 */
	public int getScreenY() {
		return mScreenY;
	}

	/**
	 * Returns the x-coordinate of the current Component pivot point.
	 * The coordinate is relative to left edge of the Component.
	 * The default pivot is PIVOT_CENTER, PIVOT_CENTER.
	 * 
	 * @return the x-coordinate of the pivot point
	 */
	public float getPivotX() {
		return mPivotX;
	}

	/**
	 * Returns the y-coordinate of the current Component pivot point.
	 * The coordinate is relative the top edge of the Component.
	 * The default pivot is PIVOT_CENTER, PIVOT_CENTER.
	 * 
	 * @return the y-coordinate of the pivot point
	 */
	public float getPivotY() {
		return mPivotY;
	}

	/**
	 * Sets the pivot point position for the Component. This pivot will
	 * cause the location of the Component to be offset to compensate for the
	 * pivot, such that setting x/y to the same values and varying the pivot
	 * parameters to those values will move the Component around its own pivot point
	 * without actually moving the parent pivot point.
	 * <p>
	 * The position of the pivot values and the size of the Component determine
	 * the actual pivot point in the Component containing those ratios; for
	 * example, a pivot of <0.5, 0.5> in a Component of size <100, 200> will
	 * translate the Component by <-50, -100> in order to cause a setPosition
	 * to refer to the Component when centered about its pivot.
	 * <p>
	 * Pivot values outside [0,1] are possible, but are up to subclasses
	 * to handle appropriately during layout and transformation operations.
	 * 
	 * @param pivotX
	 *            the x-coordinate of the pivot point relative to the Component left
	 *            edge
	 * @param pivotY
	 *            the y-coordinate of the pivot point relative to the Component top
	 *            edge
	 */
	public void setPivotPosition(float pivotX, float pivotY) {
		mPivotX = pivotX;
		mPivotY = pivotY;
	}

	/**
	 * Sets the padding in pixels for all four sides of this Component; see
	 * {@link Component#setPadding(float, float, float, float)}
	 * 
	 * @param padding
	 *            the padding in pixels to apply to all four sides
	 */
	public void setPadding(float padding) {
		setPadding(padding, padding, padding, padding);
	}

	/**
	 * Sets padding values for this Component; padding within a Component is the
	 * inset of the drawing area. Padding is applied to the drawing area before
	 * margins. See {@link Component#getInnerLeft()} and the other _Inner_
	 * methods for a description of the padding behavior of these methods.
	 * 
	 * @param left
	 *            pixels to set as left padding
	 * @param top
	 *            pixels to set as top padding
	 * @param right
	 *            pixels to set as right padding
	 * @param bottom
	 *            pixels to set as bottom padding
	 */
	public void setPadding(float left, float top, float right, float bottom) {
		// The existing RectF is updated in place, so any reference obtained from getPadding sees
		// the new values.
		mPadding.set(left, top, right, bottom);
	}

	/**
	 * Returns the padding for this Component.
	 * 
	 * @return padding for this Component
	 */
	public RectF getPadding() {
		// This is the live RectF rather than a copy, so writing to it changes the padding
		// directly.
		return mPadding;
	}

	/**
	 * Sets the margin in pixels for all four sides of this Component; see
	 * {@link Component#setMargin(float, float, float, float)}
	 * 
	 * @param margin
	 *            the margin in pixels to apply to all four sides
	 */
	public void setMargin(float margin) {
		setMargin(margin, margin, margin, margin);
	}

	/**
	 * Sets margin values for this Component; margins within a Component are the
	 * inset of the drawing area. Margins are applied to the drawing area after
	 * padding. See {@link Component#getInnerLeft()} and the other _Inner_
	 * methods for a description of the margin behavior of these methods.
	 * 
	 * @param left
	 *            pixels to set as left margin
	 * @param top
	 *            pixels to set as top margin
	 * @param right
	 *            pixels to set as right margin
	 * @param bottom
	 *            pixels to set as bottom margin
	 */
	public void setMargin(float left, float top, float right, float bottom) {
		mMargin.set(left, top, right, bottom);
	}

	/**
	 * Returns the margin for this Component.
	 * 
	 * @return margin for this Component
	 */
	public RectF getMargin() {
		return mMargin;
	}

	/**
	 * Returns the inner width of this Component, the width of the Component minus
	 * all padding and margin values.
	 * 
	 * @return inner width of the Component
	 */
	public float getInnerWidth() {
		// For example, width 100 with padding 4 and margin 2 on each side gives 100 - 4 - 4 - 2 -
		// 2 = 88.
		return getWidth() - mPadding.left - mPadding.right - mMargin.left - mMargin.right;
	}

	/**
	 * Returns the inner height of this Component, the height of the Component minus
	 * all padding and margin values.
	 * 
	 * @return inner height of the Component
	 */
	public float getInnerHeight() {
		return getHeight() - mPadding.top - mPadding.bottom - mMargin.top - mMargin.bottom;
	}

	/**
	 * Sets the paint object used for all rendering operations of the Component;
	 * this allows coordination of multiple Components that need to share the
	 * same Paint settings (such as font size and color, or image filtering
	 * properties).
	 * 
	 * @param paint
	 *            Paint object to use for rendering of this Component
	 */
	public void setPaint(Paint paint) {
		mPaint = paint;
	}

	/**
	 * Returns the Paint object used for all rendering operations of the Component.
	 * 
	 * @return Paint object used for rendering of this Component
	 */
	public Paint getPaint() {
		return mPaint;
	}

	/**
	 * Returns true if the Component's screen bounds contain the specified point,
	 * and returns false if not.
	 * <p>
	 * This method need NOT be called before calling onTouchEvent()! Every
	 * Component handles onTouchEvent() itself. However, if another Component is
	 * "obscuring" this Component with respect to touch events, it can be quite
	 * helpful to check contains() first to mimic that obscuring behavior.
	 * 
	 * @return true if the Component contains the touch point, false if not.
	 */
	public boolean contains(float x, float y) {
		// Uses the corner cached by the last draw and the current width and height, without
		// padding or margins. All four edges count as inside.
		final float left = mScreenX;
		final float top = mScreenY;
		final float width = getWidth();
		final float height = getHeight();
		return ((x >= left) && (y >= top) && (x <= (left + width)) && (y <= (top + height)));
	}

	/**
	 * This method allows parent Components to delegate touch event processing to
	 * their children. The event is first passed to
	 * {@link Component#onTouchEvent(MotionEvent)} of this Component. If it is
	 * not handled there, it is passed on to the children, starting with the
	 * last one added, until one of them handles it.
	 * 
	 * @param event
	 *            The motion event being processed.
	 * @return True if the event was handled, false otherwise.
	 */
	public boolean touchEvent(MotionEvent event) {
		// The component itself gets the first chance, and its children are asked only if it
		// declines.
		if (!onTouchEvent(event)) {
			int nbrChildren = 0;
			if (mChildren != null) {
				nbrChildren = mChildren.size();
			}
			// Reverse order gives the last added child, which is drawn last and so on top when
			// unsorted, the first chance. The first child that returns true stops the walk.
			for (int i = nbrChildren - 1; i >= 0; --i) {
				if(mChildren.get(i).touchEvent(event)){
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Renders the Component and its children to the specified Canvas at position
	 * (0, 0). This is just a wrapper around
	 * {@link Component#draw(Canvas, float, float)}; see that method for details on
	 * drawing and how this Component and its children handle drawing and
	 * visibility.
	 * 
	 * @param canvas
	 *            the Canvas where this Component should be drawn
	 */
	public void draw(Canvas canvas) {
		// A root component is drawn with no parent offset, so its own mX and mY are screen
		// positions.
		draw(canvas, 0, 0);
	}

	/**
	 * Renders the Component and its children to the specified Canvas, offset by
	 * the specified parent position. Nothing is drawn unless the visibility
	 * flag has been set. The Component itself is only drawn if its alpha value
	 * is not zero.
	 * <p>
	 * First, this Component is drawn (with offsets based on the pivot and
	 * padding). Then this Component's children are drawn, relative to the
	 * (x, y) parameter plus the position of this Component. Draw order of the
	 * children is determined either by the order in which they appear in the
	 * children array, or based on the order of the children if
	 * {@link Component#setChildOrderingConsidered} has set the
	 * <code>considered</code> flag to true.
	 * 
	 * @param canvas
	 *            the Canvas where this Component should be drawn
	 * @param x
	 *            the x offset of the parent of this Component
	 * @param y
	 *            the y offset of the parent of this Component
	 */
	public void draw(Canvas canvas, float x, float y) {
		// An invisible component returns before reaching its children, so hiding it hides its
		// whole subtree. mScreenX and mScreenY keep their last values meanwhile.
		if (!mVisible) {
			return;
		}

		int nbrChildren = 0;

		// Alpha gates only this component's own onDraw. Its children are still drawn, each with
		// its own alpha.
		if (mPaint.getAlpha() != 0) {
			float left = x + getLeft();
			float top = y + getTop();
			// The cast truncates toward zero, so left 12.7 becomes 12 and -0.5 becomes 0.
			mScreenX = (int) left;
			mScreenY = (int) top;
			// onDraw receives the corner moved inward by the padding; margins are not applied
			// here.
			onDraw(canvas, left + mPadding.left, top + mPadding.top);
		}

		if (mChildren != null) {
			nbrChildren = mChildren.size();
		}

		if (nbrChildren != 0) {
			// Children are offset by this component's position, not its left edge. With x 0 and mX
			// 60, a child at mX 5 is positioned at 65 on screen.
			float childX = x + mX;
			float childY = y + mY;
			if (mChildOrderingConsidered) {
				drawSorted(canvas, childX, childY);
			} else {
				int i = 0;
				// The do-while is entered only after nbrChildren was checked to be non-zero.
				do {
					mChildren.get(i).draw(canvas, childX, childY);
				} while (++i < nbrChildren);
			}
		}
	}

	// Supports drawing of children in a sorted manner, based on mOrder
	// values of children.
	private void drawSorted(Canvas canvas, float x,  float y) {
		// The count is taken from the list, and the array may be longer, so loops below use count
		// rather than the array length.
		int count = mChildren.size();

		//allocate the array of components if needed
		if(mSorted == null) {
			mSorted = new Component[count];
		}

		//update the array; toArray allocates a new one if it is too small
		mSorted = mChildren.toArray(mSorted);

		//copy the component array to a local variable
		Component[] sortedChildren = mSorted;

		//iterate the array and sort it with a insert sort
		int j;
		Component g1;
		float order1;
		// Insertion sort on mOrder. For example, [3, 1, 2] becomes [1, 3, 2] and then [1, 2, 3].
		// Equal orders are never moved past each other, so list order breaks ties.
		for (int i = 1; i < count; ++i) {
			g1 = sortedChildren[i];
			order1 = g1.mOrder;
			if (order1 < sortedChildren[i - 1].mOrder) {
				sortedChildren[i] = sortedChildren[i - 1];
				j = i - 2;
				// Shifts earlier entries right while their order is greater than the one being
				// inserted.
				while ((j >= 0) && (!(order1 >= sortedChildren[j].mOrder))) {
					sortedChildren[j + 1] = sortedChildren[j];
					--j;
				}
				sortedChildren[j + 1] = g1;
			}
		}

		for (int i = 0; i < count; i++) {
			mSorted[i].draw(canvas, x, y);
			// Clearing each slot after drawing leaves no child references in the scratch array
			// between frames.
			mSorted[i] = null;
		}
	}

	/**
	 * This method is called to process touch events in Components.
	 * 
	 * <p>
	 * To process touch events, implement this method and do the following:
	 * <ul>
	 * <li>Handle the event as appropriate</li>
	 * <li>Return true if the Component has handled the event</li>
	 * </ul>
	 * 
	 * <p>
	 * The {@link Component#touchEvent} method calls this method for the
	 * Components of a hierarchy until one of them returns true indicating that
	 * it has handled the event, or there are no more Components to check.
	 * 
	 * @param event
	 *            The motion event being processed.
	 * @return True if the event was handled, false otherwise.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// The default consumes nothing, so a plain component passes every event on to its
		// children.
		return false;
	}

	/**
	 * Implement this method to perform the custom drawing operations
	 * for your Component. If you implement onDraw() in a subclass, do <b>NOT</b> attempt to
	 * call {@link Component#draw(Canvas, float, float)}; rather, you should call the various
	 * rendering functions in the class, as well as anything that you need to do
	 * to transform the Component appropriately, such as a rotation matrix. Note that onDraw()
	 * gets called on every draw while the Component is visible and its alpha is not zero.
	 * 
	 * @param canvas
	 *            the Canvas within which to draw
	 * @param x
	 *            the x-coordinate of this Component
	 * @param y
	 *            the y-coordinate of this Component
	 */
	public abstract void onDraw(Canvas canvas, float x, float y);

	/**
	 * Allows for a mirrored layout of a component. Will modify values for
	 * positioning of this components children and grand children accordingly,
	 * depending on the padding and margin settings
	 * 
	 * <p>
	 * This method propagates the layout mirroring to all children that are
	 * not prevented from mirroring.
	 */
	public void mirrorLayout() {
		// Applying this twice restores the original layout, since each step below is its own
		// inverse.
		int nbrChildren = 0;
		if (mChildren != null) {
			nbrChildren = mChildren.size();
		}

		for (int i = 0; i < nbrChildren; i++) {
			Component child = mChildren.get(i);
			// A child flagged as preventing mirroring is skipped together with its whole subtree.
			if (!child.isPreventingLayoutMirroring()) {
				// Inner width plus inner left minus inner right cancels to zero, so the new x is
				// -child.mX. The child is reflected about this component's origin; for example, 30
				// becomes -30.
				child.setPosition(getInnerWidth() + (getInnerLeft() - child.mX)
						- getInnerRight(), child.mY);
				// The pivot is mirrored as well, so 0.2 becomes 0.8. An edge that sat at the
				// position stays at the position on the opposite side.
				child.setPivotPosition(1f - child.mPivotX, child.mPivotY);
				RectF padding = child.mPadding;
				// Swapping left and right padding moves the inset to the mirrored side.
				child.setPadding(padding.right, padding.top, padding.left, padding.bottom);
				// Continue with mirroring of any grandchildren:
				child.mirrorLayout();
			}
		}
	}

	/**
	 * This method allows for explicit prevention of component layout mirroring
	 * in a hierarchy.
	 * 
	 * @param mirror
	 */
	public void setPreventLayoutMirroring(boolean mirror) {
		this.mPreventLayoutMirroring = mirror;
	}

	/**
	 * This method allows a check if this component is prevented from layout
	 * mirroring.
	 * 
	 * @return mirror indicator
	 */
	public boolean isPreventingLayoutMirroring() {
		return this.mPreventLayoutMirroring;
	}

	/**
	 * A generic representation of the X-axis pivot of a component.
	 */
	public static final float PIVOT_LEFT = 0f;

	/**
	 * A generic representation of the X-axis pivot of a component.
	 */
	public static final float PIVOT_RIGHT = 1f;

	/**
	 * A generic representation of the Y-axis pivot of a component.
	 */
	public static final float PIVOT_TOP = 0f;

	/**
	 * A generic representation of the Y-axis pivot of a component.
	 */
	public static final float PIVOT_BOTTOM = 1f;

	/**
	 * A generic representation of both an X-axis pivot and an Y-axis pivot of a
	 * component.
	 */
	public static final float PIVOT_CENTER = 0.5f;
}
