/*
 * Draws a draggable, resizable rectangle over a map and darkens everything outside it, so the user
 * can choose an area of offline map to download. Touches pass from onTouch to getTouched and then
 * to movePin. These update four corner pins that stay an axis-aligned rectangle. Each move
 * re-checks the area's mercator size against a limit through checkSelectedAreaSize, which also
 * sets how dark the overlay is. onLayout sizes the view and places a centered square, which
 * initialize shrinks until the area is downloadable. A tutorial mode uses the inner
 * PinAnimationController, driven frame by frame from onDraw, to pull the bottom-right corner
 * toward the center and back while a hand icon is drawn.
 */
package com.brinotor.android.nms.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brinotor.android.nms.R;
import com.brinotor.android.nms.core.JNIHelper;
import com.brinotor.android.nms.core.NavManager;
import com.brinotor.android.nms.model.CGRect;
import com.brinotor.android.nms.model.MercatorPoint;
import com.brinotor.android.nms.model.NavGeoPoint;

/**
 * View that draws a rectangle for the offline maps is the area to download
 * 
 * To check if an area is correctly defined  checkSelectedAreaSize() has to be called
 */
public class DownloadMapView extends View implements View.OnTouchListener {

	/**
	 * Number of completed tutorial cycles after which onDraw stops the hand animation, provided
	 * the area is downloadable by then.
	 */
	public static final int LATER_COUNT_IN_TUTORIAL = 3;
	public static final String IS_DOWNLOAD_MAPS_TUTORIAL_DONE = "downloadMapsTutorial";
	public static final String IS_DOWNLOAD_MAPS_TUTORIAL_LATER = "downloadMapsTutorialLater";
	private final String TAG = "DownloadMapView";

	/**
	 * Side of the starting square in dp; the constructor converts it to pixels as minSize.
	 */
	private final int RECT_SIZE = 170;
	private final int TEXT_PADDING = 25;
	/**
	 * Pixel margin by which onDraw pushes the darkening bands past the view edges, so the overlay
	 * still reaches the corners when the canvas is rotated.
	 */
	private static final int BLUE_PADD = 10000;

	private int mWidth, mHeight; // view width and height
	/**
	 * Touch radius in pixels within which a pin counts as hit; each changed layout replaces it
	 * from a dimension resource.
	 */
	private int mThreshold = 50;
	/**
	 * Index of the pin taken by the current gesture, or -1 when the gesture began outside every
	 * pin.
	 */
	private int mTouched = -1;
	/**
	 * Lets onLayout run its first-time initialize only once.
	 */
	boolean first = true;
	private Point mPointSrc = new Point();
	private Point mPointDst = new Point();
	/**
	 * While false, onDraw draws the hand icon beside pin 3; only startDownloadTutorialAnimation
	 * sets it false.
	 */
	private boolean isDragged = true;

	/**
	 * When true, movePin resizes the rectangle even if the area is too large, instead of shifting
	 * the whole rectangle.
	 */
	public boolean isAreaSizeDecreasing = false;
	private long lastArea = 0;
	private final float reduceRatio = 0.8f;

	private View mainView = null;
	private boolean uninstallMode;
	private Button mDownloadBtn;

	private float angle;
	/**
	 * Field initializers run during construction, before any layout, so getWidth() and getHeight()
	 * give 0 here; both the canvas rotation and the pin rotation pivot on these values.
	 */
	private float aroundX = getWidth() / 2;
	private float aroundY = getHeight() / 2;

	Point rotatedPoint = new Point();
	private Point tmpPoint = new Point();
	private int mOnDownY;
	private int mOnDownX;
	int minSize; // initial size of selected area
	int centerX;
	int centerY;
	private boolean checkEnabled;
	boolean checkForCenter;
	private FrameLayout downloadMapTutorialHintContainer;
	private TextView downloadMapTutorialHintTextView;
	private FrameLayout mAreaHint;
	private LinearLayout downloadMapTutorialTapHereContainer;
	private Bitmap mHandle;
	private Bitmap handleHand;
	private Path mPath; // rectangle path
	private Path mPathExternal; // used for external border drawing
	/**
	 * Corner order set by initialize, in screen pixels: 0 top-left, 1 top-right, 2 bottom-left, 3
	 * bottom-right.
	 */
	Pin[] mPin; // Four pins

	public DownloadMapView(Activity activity,
			FrameLayout downloadMapTutorialHintContainer, TextView downloadMapTutorialHintTextView, FrameLayout mAreaHint, LinearLayout downloadMapTutorialTapHereContainer) {
		super(activity);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Resources r = activity.getResources();
		// Example: at a density of 2.0, 170 dp gives a minSize of 340 px.
		minSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RECT_SIZE, r.getDisplayMetrics());

		mHandle = getBitmapFromDrawable(R.drawable.green_circle_shape);
		Bitmap src = BitmapFactory.decodeResource(JNIHelper.getContext().getResources(), R.drawable.icon_zoom_hand_only);
		// The hand icon is scaled to half its size in each direction.
		handleHand = Bitmap.createScaledBitmap(src, src.getWidth()/2,
				src.getHeight()/2, true);
		mPath = new Path();
		mPathExternal = new Path();
		mPin = new Pin[4];
		// Pins stay at the origin until onLayout places them. For each pin, the last two arguments
		// match the index of the corner sharing its x and then the corner sharing its y, which
		// movePin reads back through getNeighbourX and getNeighbourY.
		mPin[0] = new Pin(0, 0, "pin0", 2, 1);
		mPin[1] = new Pin(0, 0, "pin1", 3, 0);
		mPin[2] = new Pin(0, 0, "pin2", 0, 3);
		mPin[3] = new Pin(0, 0, "pin3", 1, 2);
		// The tutorial controller always animates pin 3, the bottom-right corner.
		downloadSquareAnimationController = new PinAnimationController(3);
		mPaintExternal = new Paint();
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setARGB(255, 0, 76, 140);
		overlayPaint = new Paint();
		// Half-transparent black for the outside area; checkSelectedAreaSize raises the alpha to
		// 188 when the area is too large.
		overlayPaint.setARGB(128, 0, 0, 0);
		setOnTouchListener(this);
		this.downloadMapTutorialHintContainer = downloadMapTutorialHintContainer;
		this.downloadMapTutorialHintTextView = downloadMapTutorialHintTextView;
		this.mAreaHint = mAreaHint;
		this.downloadMapTutorialTapHereContainer = downloadMapTutorialTapHereContainer;
		uninstallMode = false;

	}

	/**
	 * Pads the hint text so it starts up and to the left of pin 0: a quarter of minSize plus 25 px
	 * to the left, and a quarter of minSize plus five text heights above.
	 */
	private void alignDownloadMapTutorialHintText() {
		Rect textRect = new Rect();
		downloadMapTutorialHintTextView.getPaint().getTextBounds(
				downloadMapTutorialHintTextView.getText().toString(),
				0, downloadMapTutorialHintTextView.getText().length(), textRect);
		int leftTextPadding = mPin[0].getX() - minSize/4 - TEXT_PADDING;
		int topTextPadding = mPin[0].getY() - minSize/4 -textRect.height()*5;
		downloadMapTutorialHintTextView.setPadding(leftTextPadding, topTextPadding, 0, 0);
	}

	/**
	 * Places the hand icon left of pin 3 by an eighth of minSize and above it by a thirty-second;
	 * with a minSize of 340 that is 42 px and 10 px.
	 */
	private void drawHand(Canvas canvas) {
		int xPos =  mPin[3].getX() - minSize/8;
		int yPos = mPin[3].getY()- minSize/8/4;
		Bitmap bitmap = Bitmap.createBitmap(handleHand, 0, 0, handleHand.getWidth(), handleHand.getHeight());
		canvas.drawBitmap(bitmap,xPos,yPos, mPaint); 

	}

	/**
	 * Drives the tutorial movement of pin 3; onDraw steps it once per frame.
	 */
	private final PinAnimationController downloadSquareAnimationController;
	private Paint mPaintExternal, mPaint, overlayPaint;

	/**
	 * Converts two opposite corners, pin 0 and pin 3, from screen pixels to mercator units and
	 * returns the absolute product of their differences. Returns 0 when either conversion yields
	 * null, which isSelectedAreaDownloadable then treats as within the limit.
	 */
	private long getAreaMM() {

		MercatorPoint p1 = MercatorPoint.fromPXToMM(mPin[0].getX(),
				mPin[0].getY());
		MercatorPoint p2 = MercatorPoint.fromPXToMM(mPin[3].getX(),
				mPin[3].getY());
		if (p1 == null || p2 == null)
			return 0;
		long a = (long) (p2.x - p1.x);
		long b = (long) (p2.y - p1.y);
		long res = Math.abs(a * b);
		return res;
	}

	/**
	 * Renders a drawable into a bitmap in order to draw it on canvas (necessary
	 * as canvas works only with bitmap, not drawables)
	 * @param resId the resource id. Typically it is like R.drawable.*
	 * @return a bitmap made from a drawable
	 */
	private Bitmap getBitmapFromDrawable(int resId) {
		// The bitmap takes the drawable's intrinsic size; onDraw centres it on each pin using half
		// that width and height.
		Drawable drawable = ContextCompat.getDrawable(getContext(), resId);
		Canvas canvas = new Canvas();
		Bitmap bitmap = Bitmap.createBitmap(
				drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap makeBitmap(int width, int height) {
		// ARGB_4444 stores 2 bytes per pixel, half as many as ARGB_8888.
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	}

	/**
	 * Maps a point through the current rotation around the view anchor.
	 * Returns the point unchanged when there is no rotation.
	 */
	private Point rotatePinAbout(float x, float y, float pivotX, float pivotY, boolean inverse) {
		// With no rotation, the shared rotatedPoint object is filled and returned, so a caller
		// must read it before the next call overwrites it. Otherwise the mapping goes through
		// Utils about aroundX and aroundY: movePin passes inverse true to bring a touch into pin
		// space, and getTouched passes false to bring a pin to screen space.
		if (angle == 0) {
			rotatedPoint.x = (int) x;
			rotatedPoint.y = (int) y;
			return rotatedPoint;
		}
		return Utils.getRotatePointAroundAnAnchor(x, y, aroundX, aroundY, angle, inverse);
	}

	/**
	 * Ends the tutorial animation and makes sure the selected area is downloadable
	 * 
	 * @param move to reset position
	 */
	private void stopHandAnimation(boolean move) {
		// Ending the animation first lets onZoomChanged recenter and shrink the square if the
		// tutorial left the area too large.
		downloadSquareAnimationController.endAnimation(move);
		onZoomChanged();

	}


	/**
	 * Returns whether the area is within the size limit and sets the overlay alpha to match: 128
	 * when it is, 188 when it is not. In uninstall mode it returns true and leaves both paints as
	 * they are.
	 */
	public boolean checkSelectedAreaSize() {
		if (uninstallMode) {
			return true;
		}
		if (isSelectedAreaDownloadable()) {
			mPaintExternal.setColor(ContextCompat.getColor(getContext(), R.color.download_square_green));
			overlayPaint.setARGB(128, 0, 0, 0);
			return true;
		}
		else {
			mPaintExternal.setColor(ContextCompat.getColor(getContext(), R.color.download_square_green));
			overlayPaint.setARGB(188, 0, 0, 0);
		}
		return false;
	}


	/**
	 * Pixel area from the spread of pins 0 and 1 in x and pins 0 and 2 in y; pins at x 100 and 440
	 * and y 200 and 540 give 340 × 340 = 115600.
	 */
	public int getArea() {
		int width = Math.max(mPin[1].getX(), mPin[0].getX())
				- Math.min(mPin[1].getX(), mPin[0].getX());
		int height = Math.max(mPin[2].getY(), mPin[0].getY())
				- Math.min(mPin[2].getY(), mPin[0].getY());
		return width * height;
	}

	/**
	 * @return distance between two points
	 */
	public float getDistance(float x0, float y0, float x1, float y1) {
		// Euclidean distance rounded to the nearest whole pixel; (0,0) to (3,4) gives 5.
		return (float) Math.round(Math.sqrt((float) Math.pow(x1 - x0, 2)
				+ (float) Math.pow(y1 - y0, 2)));
	}

	/**
	 * Returns the whole-area drag flag set by setDragging, not whether a pin is held.
	 */
	public boolean getDragging() {
		return checkForCenter;
	}

	/**
	 * @return the lower left corner of the rectangle in MM
	 */
	public NavGeoPoint getLowerLeftCorner() {
		// Screen y grows downward, so the lower-left corner is the smallest x with the largest y;
		// that pair is then converted to mercator.
		int minX = mPin[0].getX();
		int maxY = mPin[0].getY();
		for (int i = 1; i < 4; i++) {
			minX = Math.min(minX, mPin[i].getX());
			maxY = Math.max(maxY, mPin[i].getY());
		}
		MercatorPoint p = MercatorPoint.fromPXToMM(minX, maxY);
		return new NavGeoPoint(p.x, p.y);
	}

	/**
	 * @return the 4 pins of the rectangle
	 */
	public Pin[] getPin() {
		return mPin;
	}

	/**
	 * @return points in mercator
	 */
	public Point[] getPointsMM() {

		// Picks the bottom-left pin (largest y, smallest x) as j and the top-right pin (smallest
		// y, largest x) as k, using pin 0 when none matches, and returns their mercator positions
		// truncated to int.
		Point[] p = new Point[2];
		int minX = mPin[0].getX();
		int minY = mPin[0].getY();
		int maxX = 0;
		int maxY = 0;

		for (int i = 0; i < 4; i++) {
			int xPinPoint = mPin[i].getX();
			int yPinPoint = mPin[i].getY();
			maxX = Math.max(maxX, xPinPoint);
			maxY = Math.max(maxY, yPinPoint);
			minX = Math.min(minX, xPinPoint);
			minY = Math.min(minY, yPinPoint);
		}

		int j = 0;
		int k = 0;
		for (int i = 0; i < 4; i++) {
			if (mPin[i].getY() == maxY && mPin[i].getX() == minX)
				j = i;
			if (mPin[i].getY() == minY && mPin[i].getX() == maxX)
				k = i;
		}

		for (int i = 0; i < 4; i++) {
			Log.i(TAG, "LatLon name: " + mPin[i].getName() + " lat " + 
					NavManager.mMtoLatLong(mPointSrc).getLatitude() + " lon "
					+ NavManager.mMtoLatLong(mPointSrc).getLongitude() + "screenX"
					+ mPin[i].getX() + " screenY " + mPin[i].getY());
		}

		MercatorPoint mmJ = MercatorPoint.fromPXToMM(mPin[j].getX(), mPin[j].getY());
		p[0] = new Point((int) mmJ.x, (int) mmJ.y);

		MercatorPoint mmK = MercatorPoint.fromPXToMM(mPin[k].getX(), mPin[k].getY());
		p[1] = new Point((int) mmK.x, (int) mmK.y);

		Log.i(TAG, "XY name: " + mPin[j].getName() + "screenX" + mPin[j].getX()
				+ " " + p[0].x + " screenY " + mPin[j].getY() + " " + p[0].y);

		Log.i(TAG, "XY name: " + mPin[k].getName() + "screenX" + mPin[k].getX()
				+ " " + p[1].x + " screenY " + mPin[k].getY() + " " + p[1].y);
		return p;

	}

	/**
	 * @return rectangle containing the area
	 */
	public CGRect getSelectedRect() {
		// Uses the same extremes as the corner getters but keeps them in screen pixels: min holds
		// the bottom-left and max the top-right.
		int minX = mPin[0].getX();
		int maxY = mPin[0].getY();
		for (int i = 1; i < 4; i++) {
			minX = Math.min(minX, mPin[i].getX());
			maxY = Math.max(maxY, mPin[i].getY());
		}
		NavGeoPoint min = new NavGeoPoint(minX, maxY);

		int maxX = mPin[0].getX();
		int minY = mPin[0].getY();
		for (int i = 1; i < 4; i++) {
			maxX = Math.max(maxX, mPin[i].getX());
			minY = Math.min(minY, mPin[i].getY());
		}
		NavGeoPoint max = new NavGeoPoint(maxX, minY);
		return new CGRect(min, max);
	}


	/**
	 * Chooses the pin nearest the touch among those within mThreshold. On a tie the lower index
	 * wins, because only a strictly shorter distance replaces the current choice. When the canvas
	 * is rotated, each pin is first rotated to screen space so it can be compared with the raw
	 * touch.
	 */
	public int getTouched(float x, float y) {

		Log.i(TAG, "gettouc ss");
		// Check if overlapping with a pin
		int pin = -1;
		float distance = 0;
		for (int i = 0; i < 4; i++) {
			int x1 = mPin[i].getX();
			int y1 = mPin[i].getY();
			if (angle != 0) {
				Point p = rotatePinAbout(x1, y1, getWidth() / 2,
						getHeight() / 2, false);
				x1 = p.x;
				y1 = p.y;
			}
			float d = getDistance(x1, y1, x, y);
			if (d <= mThreshold) {
				if (pin == -1 || d < distance) {
					distance = d;
					pin = i;
				}
			}
		}

		if (pin >= 0) {
			mPin[pin].setEnabled(true);
			Log.i(TAG,"TOUCHED " + mPin[pin].getName());
			return pin;
		}

		// No pin touched: remember the start point for dragging the whole area
		mOnDownX = (int) x;
		mOnDownY = (int) y;

		// Bounds of the rectangle, only logged
		int xmax = 0;
		int ymax = 0;
		int xmin = mPin[0].getX();  
		int ymin = mPin[0].getY();
		for (int i = 0; i < 4; i++) {
			int x1 = mPin[i].getX();
			int y1 = mPin[i].getY();
			xmax = Math.max(xmax, x1);
			ymax = Math.max(ymax, y1);
			xmin = Math.min(xmin, x1);
			ymin = Math.min(ymin, y1);
		}

		Log.i(TAG, "center X " + x + " xmax " + xmax + " xmin "+ xmin);
		Log.i(TAG, "center Y " + x + " ymax " + ymax + " umin "+ ymin);
		Log.i(TAG, "center " + xmax + " " + ymax + " " + xmin + " " + ymin);

		return -1;
	}

	/**
	 * @return the upper right of the rectangle in MM
	 */
	public NavGeoPoint getUpperRightCorner() {
		// On screen, the largest x with the smallest y is the top-right corner.
		int maxX = mPin[0].getX();
		int minY = mPin[0].getY();
		for (int i = 1; i < 4; i++) {
			maxX = Math.max(maxX, mPin[i].getX());
			minY = Math.min(minY, mPin[i].getY());
		}

		MercatorPoint p = MercatorPoint.fromPXToMM(maxX, minY);
		return new NavGeoPoint(p.x, p.y);
	}

	/**
	 * hide the download tutorial
	 */
	public void hideDownloadTutorial() {
		// Setting isDragged stops onDraw from drawing the hand; ending the animation with false
		// leaves pin 3 where the animation left it.
		isDragged = true;
		downloadSquareAnimationController.endAnimation(false);
		downloadMapTutorialHintTextView.setVisibility(View.VISIBLE);
		downloadMapTutorialTapHereContainer.setVisibility(View.GONE);
		downloadMapTutorialHintContainer.setVisibility(View.INVISIBLE);
	}
	/**
	 * Auto initialization of the selected area
	 */
	public void initialize() {
		// Starts from a centered square of side minSize and shrinks the side by 20% per pass until
		// the area is within the limit. The side is cut after the pins are placed, so each check
		// sees the square just placed; with a minSize of 340 the sides tried are 340, 272, 217,
		// 173 and so on.
		int j = 0;
		int l = minSize;
		while (true) {

			mPin[0].setXY(-l / 2 + mWidth / 2, -l / 2 + mHeight / 2);
			mPin[1].setXY(l / 2 + mWidth / 2, -l / 2 + mHeight / 2);
			mPin[2].setXY(-l / 2 + mWidth / 2, l / 2 + mHeight / 2);
			mPin[3].setXY(l / 2 + mWidth / 2, l / 2 + mHeight / 2);
			j = (int) (l * 0.8);
			l = j;
			if (isSelectedAreaDownloadable()) {
				break;
			}
		}

		checkSelectedAreaSize();
	}


	/**
	 * @return true if area is lower than maximum size
	 */
	public boolean isSelectedAreaDownloadable() {
		// The limit is in the squared mercator units that getAreaMM returns.
		final double maxsize = 1E12;
		return getAreaMM() <= maxsize;
	}

	/**
	 * @return true if one pin is touched
	 */
	public boolean isTouching() {
		return mTouched != -1;
	}

	/**
	 * @param pin
	 *            index of the pin to move, or -1 to drag the whole area
	 * @param x
	 *            new pin position
	 * @param y
	 *            new pin position
	 */
	public void movePin(int pin, int x, int y) {
		// When mainView is set, y is kept at least half a handle height from the top and bottom
		// edges.
		if (pin != -1) {
			if (mainView != null){
				int h = getHeight() - 0;
				if(y < 0){
					y = mHandle.getHeight() / 2;
				}else if (y > h - mHandle.getHeight() / 2) {
					y = h - mHandle.getHeight() / 2;
				}
			}
			int xPrev = mPin[pin].getX();
			int yPrev = mPin[pin].getY();
			// The touch is mapped back into unrotated pin space. dx and dy hold the old position
			// minus the new one, so subtracting them moves other pins by the same step the dragged
			// pin took.
			Point rotatedPin = rotatePinAbout(x, y, getWidth() / 2, getHeight()/ 2, true);
			int dx = xPrev - rotatedPin.x;
			int dy = yPrev - rotatedPin.y;

			mPin[pin].setXY(rotatedPin.x, rotatedPin.y);
			boolean isAreaDownloadable = isSelectedAreaDownloadable();
			// not animating and area is too big
			if (!downloadSquareAnimationController.isAnimating() && !isAreaDownloadable && !isAreaSizeDecreasing) {
				for (int k = 0; k < 4; k++) {
					if (k != pin) {
						mPin[k].setX(mPin[k].getX()	- dx);
						mPin[k].setY(mPin[k].getY() - dy);
					}
				}
			} else {
				// Otherwise only the two adjacent corners follow, which keeps the shape a
				// rectangle. For example, dragging pin 3 from (500,500) to (520,510) gives dx -20
				// and dy -10, so pin 1's x rises by 20 and pin 2's y rises by 10.
				int i = mPin[pin].getNeighbourX();
				int j = mPin[pin].getNeighbourY();
				mPin[i].setX(mPin[i].getX() - dx);
				mPin[j].setY(mPin[j].getY() - dy);
			}
		} else if (checkForCenter) {
			Point rotatedPin = rotatePinAbout(x, y, getWidth() / 2, getHeight() / 2, true);
			int dx = rotatedPin.x - mOnDownX;
			int dy = rotatedPin.y - mOnDownY;
			for (int k = 0; k < 4; k++) {
				mPin[k].setXY(mPin[k].getX() + dx, mPin[k].getY() + dy);
			}
			mOnDownX = rotatedPin.x;
			mOnDownY = rotatedPin.y;
		}
		
		checkSelectedAreaSize();
		// While animating, movePin is reached from onDraw through fillAnimation, and the posted
		// invalidation schedules the next frame.
		if (downloadSquareAnimationController.isAnimating()) {
			postInvalidate();
		} else {
			invalidate();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (checkEnabled && !isEnabled())
			return;
		canvas.save();
		// Everything up to restore is drawn in the rotated frame, pivoting on aroundX and aroundY.
		canvas.rotate(angle, aroundX, aroundY);
		mPaintExternal.setStrokeWidth(4);
		mPaintExternal.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setAntiAlias(true);
		mPath.reset();
		mPath.setFillType(Path.FillType.EVEN_ODD);
		mPathExternal.reset();
		mPathExternal.setFillType(Path.FillType.EVEN_ODD);

		// Four separate segments enclose no fill, so the stroke of width 4 draws only the border.
		mPathExternal.moveTo(mPin[0].getX(), mPin[0].getY());
		mPathExternal.lineTo(mPin[1].getX(), mPin[1].getY());

		mPathExternal.moveTo(mPin[1].getX(), mPin[1].getY());
		mPathExternal.lineTo(mPin[3].getX(), mPin[3].getY());

		mPathExternal.moveTo(mPin[3].getX(), mPin[3].getY());
		mPathExternal.lineTo(mPin[2].getX(), mPin[2].getY());

		mPathExternal.moveTo(mPin[2].getX(), mPin[2].getY());
		mPathExternal.lineTo(mPin[0].getX(), mPin[0].getY());

		// path of the download map rectangle
		mPath.moveTo(mPin[0].getX(), mPin[0].getY());
		mPath.lineTo(mPin[1].getX(), mPin[1].getY());
		mPath.lineTo(mPin[3].getX(), mPin[3].getY());
		mPath.lineTo(mPin[2].getX(), mPin[2].getY());
		mPath.lineTo(mPin[0].getX(), mPin[0].getY());
		mPath.close();
		// darken everything outside the rectangle
		int maxY = mPin[0].getY() > mPin[2].getY() ? mPin[0].getY() : mPin[2].getY(); 
		int minY = mPin[0].getY() < mPin[2].getY() ? mPin[0].getY() : mPin[2].getY();
		int maxX = mPin[0].getX() > mPin[1].getX() ? mPin[0].getX() : mPin[1].getX(); 
		int minX = mPin[0].getX() < mPin[1].getX() ? mPin[0].getX() : mPin[1].getX();
		int height = this.getHeight();
		int width = this.getWidth();

		// Four bands lie above, below, left of and right of the rectangle; BLUE_PADD pushes their
		// outer edges far past the view.
		canvas.drawRect(width - BLUE_PADD, -BLUE_PADD, mWidth + width + BLUE_PADD, minY, overlayPaint);
		canvas.drawRect(width - BLUE_PADD, maxY, width + BLUE_PADD, height + BLUE_PADD, overlayPaint);
		canvas.drawRect(width - BLUE_PADD, minY, minX, maxY, overlayPaint);
		canvas.drawRect(maxX, minY, mWidth + BLUE_PADD, maxY, overlayPaint);

		canvas.drawPath(mPathExternal, mPaintExternal);

		// Draw handlers
		int xOffset = mHandle.getWidth() / 2;
		// These offsets centre each handle bitmap on its pin.
		int yOffset = mHandle.getHeight() / 2;
		for (int i = 0; i < 4; i++) {
			canvas.drawBitmap(mHandle, mPin[i].getX() - xOffset,
					mPin[i].getY() - yOffset, mPaint);
		}

		if (!isDragged) {
			drawHand(canvas);
		}

		// Keeps the area hint positioned relative to pin 0 while it is visible.
		if(mAreaHint.getVisibility() == View.VISIBLE) {
			int size = mPin[0].getX() + TEXT_PADDING;
			int height1 = mPin[0].getY();
			mAreaHint.setPadding(size, height1, size, height1);
		}

		canvas.restore();
		// After restore the canvas is unrotated again. The tutorial ends once at least
		// LATER_COUNT_IN_TUTORIAL cycles have passed (6 s with the 2 s cycle) and the area is
		// downloadable; otherwise the next position of pin 3 is applied.
		if (downloadSquareAnimationController.isAnimating()) {
			if (downloadSquareAnimationController.getAnimCyclesCompletedCount() >= LATER_COUNT_IN_TUTORIAL &&
					isSelectedAreaDownloadable()) {
				stopHandAnimation(false);
			}
			else{
				downloadSquareAnimationController.fillAnimation();
			}
		}
	}

	/**
	 * @param changed
	 *            variable is used to recalculate size/location when screen has
	 *            rotated
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {

		// Runs only when the bounds change. Each such layout rereads the touch threshold and size,
		// ends any tutorial animation, hides the tutorial on landscape screens that are not HD
		// tablets, and recenters the square through initialize.
		if (!changed)
			return;
		mThreshold = getResources().getDimensionPixelSize(R.dimen.downloadMapOverlay_pinTouchDistanceThreshold);
		mWidth = right - left;
		mHeight = bottom - top;
		if (first) {
			first = false;
			initialize();
		}
		// Passing true returns pin 3 to its animation start point before initialize replaces all
		// the pins.
		stopHandAnimation(true);
		if(!Utils.isHDonTablet() && mWidth>mHeight) {
			hideDownloadTutorial();
		}
		initialize();
		checkSelectedAreaSize();
	}

	/**
	 * Called when a touch event is dispatched to a view. This allows listeners
	 * to get a chance to respond before the target view.
	 * @param v
	 *            The view the touch event has been dispatched to.
	 * @param event
	 *            The MotionEvent object containing full information about the
	 *            event.
	 * @return True if the listener has consumed the event, false otherwise.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// DOWN picks the pin, MOVE drags it (or the whole area after setDragging(true)), and UP
		// clears the area drag.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mTouched = getTouched(x, y);
			mAreaHint.setVisibility(View.INVISIBLE);

			// Any touch during the tutorial ends it and leaves pin 3 in place.
			if (downloadSquareAnimationController.isAnimating()) {
				stopHandAnimation(false);
			}
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			movePin(mTouched, (int) x, (int) y);
			// A move made outside the animation marks the user's own drag; this hides the hint,
			// and on UP the tap-here container is shown.
			if (!downloadSquareAnimationController.isAnimating()) {
				isDragged = true;
				downloadMapTutorialHintTextView.setVisibility(View.INVISIBLE);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			resetPin(mTouched);
			if (isDragged) {
				downloadMapTutorialTapHereContainer.setVisibility(View.VISIBLE);
			}
		}

		// The event is consumed when a pin is held or an area drag is active; otherwise the view's
		// default handling gets it.
		if (mTouched != -1 || checkForCenter)
			return true;
		else
			return super.onTouchEvent(event);
	}


	/**
	 * Does nothing while the area is within the limit. Otherwise it replaces the rectangle with a
	 * centered square, shrinks it by reduceRatio on each pass until the limit is met, and then
	 * redraws once.
	 */
	public void onZoomChanged() {
		int j = 0;
		int l = minSize;
		boolean needInvalidate = false;
		while (!isSelectedAreaDownloadable()) {
			mPin[0].setXY(-l / 2 + mWidth / 2, -l / 2 + mHeight / 2);
			mPin[1].setXY(l / 2 + mWidth / 2, -l / 2 + mHeight / 2);
			mPin[2].setXY(-l / 2 + mWidth / 2, l / 2 + mHeight / 2);
			mPin[3].setXY(l / 2 + mWidth / 2, l / 2 + mHeight / 2);
			j = (int) (l * reduceRatio);
			l = j;
			needInvalidate = true;
		}
		if (needInvalidate) {
			invalidate();
		}
	}

	public void resetLayout() {
		checkSelectedAreaSize();
	}

	public void resetPin(int pin) {
		checkForCenter = false;
		// Clearing the flag ends whole-area dragging until setDragging(true) is called again.
		mOnDownY = mOnDownX = 0;
	}
	/**
	 * Hides the area hint and checks the area size again
	 */
	public void scaleDownloadMapView() {

		mAreaHint.setVisibility(View.INVISIBLE);
		checkSelectedAreaSize();
	}
	/**
	 * Translates all four pins by the given pixel offset without re-checking the size or
	 * redrawing.
	 */
	public void scroll(int dx, int dy) {
		for (int i = 0; i < 4; i++) {
			mPin[i].setXY(mPin[i].getX() + dx, mPin[i].getY() + dy);
		}
	}

	/**
	 * Enables whole-area dragging for touches that miss every pin.
	 */
	public void setDragging(boolean check) {
		checkForCenter = check;
	}

	/**
	 * Returns to normal mode: size checks apply again and the border is green.
	 */
	public void setInstallMode() {
		if (mDownloadBtn != null) {
			mDownloadBtn.setTextColor(Color.WHITE);
			mDownloadBtn.setTextScaleX(1f);
			mDownloadBtn.setText(R.string.download);
			mDownloadBtn.setEnabled(true);
		}
		uninstallMode = false;
		mPaintExternal.setColor(ContextCompat.getColor(getContext(), R.color.download_square_green));
	}
	/**
	 * In uninstall mode checkSelectedAreaSize always returns true, and the border turns
	 * half-transparent red.
	 */
	public void setUninstallMode() {
		if (mDownloadBtn != null) {
			mDownloadBtn.setTextColor(Color.WHITE);
			mDownloadBtn.setTextScaleX(1f);
			mDownloadBtn.setText(R.string.del_store_map_button);
			mDownloadBtn.setEnabled(true);
		}
		uninstallMode = true;
		mPaintExternal.setARGB(150, 255, 0, 0);
	}

	/**
	 * Resets the square, then animates pin 3 from its corner to the square's centre and back in 2
	 * s cycles; clearing isDragged makes onDraw draw the hand.
	 */
	public void startDownloadTutorialAnimation() {
		initialize();
		postInvalidate();
		isDragged = false;
		long duration = 2000;
		PointF startPoint = new PointF(
				(float) mPin[3].getX() ,
				(float) mPin[3].getY() );
		// The centre comes from integer halving: pins at (100,100) and (440,440) give (270,270).
		PointF endPoint = new PointF(
				mPin[0].getX() + (mPin[3].getX() - mPin[0].getX()) / 2,
				mPin[0].getY() + (mPin[3].getY() - mPin[0].getY()) / 2 );
		downloadSquareAnimationController.startAnimation(startPoint, endPoint, duration);
		this.postInvalidateDelayed(200);

		downloadMapTutorialHintContainer.setVisibility(View.VISIBLE);
		downloadMapTutorialHintTextView.setVisibility(View.VISIBLE);
		downloadMapTutorialTapHereContainer.setVisibility(View.GONE);
		downloadMapTutorialHintContainer.bringToFront();
	}

	/**
	 * Moves one pin back and forth along a line between two points in repeating cycles. onDraw
	 * drives it by calling fillAnimation each frame, and the timing uses wall-clock milliseconds
	 * since startAnimation.
	 */
	public class PinAnimationController{
		private final int pinIndex ;
		private long startTime;
		private long cycleDuration, halfCycleDuration;
		private PointF startCyclePoint;

		private float cycleShiftX;
		private float cycleShiftY;
		private boolean isAnimating;

		public PinAnimationController(int pinIndex) {
			this.pinIndex = pinIndex;
		}

		/**
		 * With setInitialPinPosition true the pin returns to the start point. movePin runs while
		 * isAnimating is still true, so only the neighbouring corners follow rather than the whole
		 * rectangle.
		 */
		public void endAnimation(boolean setInitialPinPosition) {
			if (isAnimating) {
				if (setInitialPinPosition) {
					movePin(pinIndex, (int) startCyclePoint.x, (int) startCyclePoint.y);
				}				
				isAnimating = false;
			}
		}

		public void fillAnimation() {
			if (isAnimating) {
				float circleValue = getInterpolatedValue();
				float xCoord = startCyclePoint.x + cycleShiftX*circleValue;
				float yCoord = startCyclePoint.y + cycleShiftY*circleValue;
				movePin(pinIndex, (int)xCoord, (int)yCoord);
			} 
		}

		public int getAnimCyclesCompletedCount() {
			// Counts whole cycles since the start: 6100 ms with 2000 ms cycles gives 3.
			return isAnimating ? (int)(getDuration() / cycleDuration) : 0;
		}

		public long getDuration() {
			return System.currentTimeMillis() - startTime;
		}

		public float getInterpolatedValue() {
			// A triangle wave from 0 up to 1 and back in each cycle: with a 2000 ms cycle, 0 ms
			// gives 0, 500 ms gives 0.5, 1000 ms gives 1 and 1500 ms gives 0.5.
			long currentCycleDurationPart = getDuration() % cycleDuration;
			float dfPart;
			dfPart = 1f - Math.abs((float)(currentCycleDurationPart - halfCycleDuration) / halfCycleDuration);
			return dfPart;
		}

		public boolean isAnimating() {
			return isAnimating;
		}

		public void startAnimation(PointF startCyclePoint, PointF endCyclePoint, long duration) {
			startTime = System.currentTimeMillis();
			this.startCyclePoint = startCyclePoint;
			this.cycleDuration = duration;
			this.halfCycleDuration = duration/2;
			// The shift is stored as an offset so fillAnimation can scale it by the interpolated
			// value.
			cycleShiftX = endCyclePoint.x - startCyclePoint.x;
			cycleShiftY = endCyclePoint.y - startCyclePoint.y;
			isAnimating = true;
		}
	}
}
