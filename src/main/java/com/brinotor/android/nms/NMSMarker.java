package com.brinotor.android.nms;

import android.graphics.Bitmap;

import com.brinotor.android.nms.core.NMSConversionUtility;
import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.protocol.NMSMarkerInterface;
import com.brinotor.android.nms.model.CGPoint;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

/**
 * Most state calls go through markerImpl. The anchor, opacity, position and snippet fields hold
 * the values that the implementation returns from each setter.
 */
public final class NMSMarker extends NMSOverlay
{
	CGPoint anchor;

	Bitmap image;
	/**
	 * Holds the value returned when set up by {@link #setOpacity(float)}.
	 */
	float opacity;

	NMSLocationCoordinate2D position;

	String snippet;

	/**
	 * The implementation is picked by NMSMap.impl for this instance while the marker is being
	 * built. All setters use it.
	 */
	private final NMSMarkerInterface markerImpl = (NMSMarkerInterface) NMSMap.impl(this);

	/**
	 * Sets the marker image from a drawable resource id, sized by the screen density.
	 * 
	 * @param drawableResID
	 * @see #setImageWithSize(Bitmap, float, float)
	 */
	public void setImage(int drawableResID)
	{
		Bitmap b = NMSConversionUtility.drawableToBitmap(drawableResID);
		float density = NMSConversionUtility.getDensity();
		// Pixel size is divided by screen density. For example, a 96x48 bitmap at density 2.0 is
		// set to 48x24.
		setImageWithSize(b, b.getWidth() / density, b.getHeight() / density);
	}

    /**
     * Sets the marker image from an {@link android.graphics.Bitmap Bitmap}, sized by the screen density.
     *
     * @param image
     * @see #setImageWithSize(Bitmap, float, float)
     */
    public void setImage(Bitmap image)
    {
        float density = NMSConversionUtility.getDensity();
        // This scales the same way as the resource overload. A null image throws
        // NullPointerException at getWidth.
        markerImpl.setImagewithSize(image, image.getWidth() / density, image.getHeight() / density);
    }
    
    private NMSMarker() {
    }

	/**
	 * Marker used to add a landmark on the map.
	 * 
	 * @param position
	 * @return NMSMarker object
	 */
	public static NMSMarker markerWithPosition(NMSLocationCoordinate2D position)
	{
		NMSMarker marker = new NMSMarker();
		// The stored position is the one returned by the implementation, which may differ from the
		// argument.
		marker.position = marker.markerImpl.setPosition(position);
		return marker;
	}

	/**
	 * 
	 * @return The CGPoint describing the marker's image anchor.
	 * @see #setAnchor(CGPoint)
	 */
	public CGPoint getAnchor()
	{
		// Anchor, image and opacity are read back from the implementation, not from the cached
		// fields.
		return markerImpl.getAnchor();
	}
	
	/**
	 * 
	 * @return Returns the current marker's image.
	 * @see #setImageWithSize(Bitmap, float, float)
	 */
	public Bitmap getImage() {
		return markerImpl.getImage();
	}

	public float getOpacity() {
		return markerImpl.getOpacity();
	}

	/**
	 * Used to retrieve the marker position.
	 * 
	 * @return Position of the marker on the map.
	 * @see #setPosition(NMSLocationCoordinate2D)
	 */
	public NMSLocationCoordinate2D getPosition()
	{
		// This returns the cached value from the last setPosition call and does not ask the
		// implementation.
		return position;
	}

	public String getSnippet()
	{
		return snippet;
	}

	/**
	 * Defines a point on the image that corresponds to the marker's position.
	 * 
	 * @param anchor
	 *            The point on the image that is anchored to the position of the
	 *            marker on the map.
	 */
	public void setAnchor(CGPoint anchor)
	{
		this.anchor = markerImpl.setAnchor(anchor);
	}

	public void setImageWithSize(Bitmap image, float width, float height) {
		markerImpl.setImagewithSize(image, width, height);
	}

	/**
	 * Specifies the opacity for the marker. This value should range from 0.0f
	 * (meaning completely transparent) to 1.0f (meaning completely opaque).
	 * 
	 * @param opacity
	 *            Marker's Opacity value
	 */
	public void setOpacity(float opacity) {
		this.opacity = markerImpl.setOpacity(opacity);
	}

	public void setPosition(NMSLocationCoordinate2D position)
	{
		this.position = markerImpl.setPosition(position);
	}
	
	/**
	 * Defines a string in the callout bubble on tap detection.
	 * 
	 * @param snippet
	 */
	public void setSnippet(String snippet) {
		this.snippet = markerImpl.setSnippet(snippet);
	}

    /* (non-Javadoc)
	 * @see com.brinotor.android.nms.NMSOverlay#setTitle(java.lang.String)
	 */
	@Override
	public void setTitle(String title) {
		// The title is kept in the base class field for getTitle and is also pushed to the
		// implementation.
		super.title = title;
		markerImpl.setTitle(title);
	}

    /* (non-Javadoc)
	 * @see com.brinotor.android.nms.NMSOverlay#setZIndex(int)
	 */
	@Override
	public void setZIndex(int zIndex) {
		// The z-index is stored for getZIndex and is also pushed to the implementation.
		super.zIndex = zIndex;
		markerImpl.setZIndex(zIndex);
	}
}
