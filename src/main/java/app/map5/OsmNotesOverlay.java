/*
 * Draws a red ring with a small cross at the map center and records the geographic position under
 * the middle of the projection in mapCenter, folding its longitude back into range. The
 * constructor inflates a panel of four image buttons (download, info, write, close) into the given
 * container, makes it visible, and picks a directory for cached files. Two static methods parse
 * OSM notes XML with a SAX reader and NotesXmlHandler. When the handler's static notes list has
 * entries, they publish it to MapManager.listeners. Static fields hold state shared by all
 * instances.
 */
package app.map5;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import app.normevo.AppUtils;
import app.track.MapManager;
import app.track.NotesXmlHandler;
import app.track.OsmNote;
import app.ui.ClickListener;
import app.log.GeoPoint;
import map.projection.MapProjection;
import poi.cache.PoiDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class OsmNotesOverlay extends OverlayBase
{
    public static OsmNote notesStore;
    public static boolean notesLoaded;
    public static boolean notesParsing;
	/**
	 * Reassigned by every constructor call: the external files directory when one is available,
	 * otherwise the internal files directory.
	 */
	public static File cacheDir;

	/**
	 * Red 3-pixel anti-aliased stroke used for both the center ring and the cross.
	 */
	public final Paint crosshairPaint;
	public final ViewGroup container;
	public final View buttonPanel;
	/**
	 * Taken from AFTrack.mapFragment, not from the constructor argument; drawing and refresh go
	 * through this one, while the info button gets the passed-in mapFragment.
	 */
	public final MapFragmentBase mapHost;
	public final MapFragmentBase mapFragment;

	/**
	 * Set through setMode; touch moves force a redraw only in mode 4.
	 */
	public int mode;
	public PoiDatabase infoCallback;
	/**
	 * Cached active projection; drawOverlay replaces it whenever the host reports a different one.
	 */
	public MapProjection chartLayer;

	/**
	 * Recomputed on every drawOverlay call and null until the first draw.
	 */
	public GeoPoint mapCenter;
	
	public OsmNotesOverlay(FragmentActivity activity, MapFragmentBase mapFragment, RelativeLayout container)
	{
		super(activity);
		this.mapFragment = mapFragment;
		this.container = container;
		
	    crosshairPaint = new Paint();
	    crosshairPaint.setColor(Color.RED);
	    crosshairPaint.setAntiAlias(true);		              
	    crosshairPaint.setStyle(Paint.Style.STROKE);
	    crosshairPaint.setStrokeWidth(3);
		
	 
	    Paint routePaint = new Paint();
	    routePaint.setColor(Color.BLACK);
	    routePaint.setAntiAlias(true);		              
	    routePaint.setStyle(Paint.Style.STROKE);
	    routePaint.setStrokeWidth(2);
	    
	    Paint dotPaint = new Paint();
	    dotPaint.setColor(0x33000000);
	    dotPaint.setAntiAlias(true);		              
	    dotPaint.setStyle(Paint.Style.FILL);
	    dotPaint.setStrokeWidth(2);
	    mapHost = AFTrack.mapFragment;     
	    // Clearing the will-not-draw flag lets the view system call onDraw for this view.
	    this.setWillNotDraw(false);
	    
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated with attachToRoot false, so the layout params set below are in place when
    	// addView attaches the panel.
    	buttonPanel = inflater.inflate(R.layout.add_osmnotes_buttons, container, false);
    	buttonPanel.setVisibility(View.INVISIBLE);
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

	   	layoutParams.setMargins(0, 0, 0, 0);
	   	buttonPanel.setLayoutParams(layoutParams);

        ImageView download = (ImageView)buttonPanel.findViewById(R.id.downloadnotes);
        // Download, write and close share DialogButtonListener with codes 0, 1 and 2; info uses a
        // ClickListener with code 13 instead.
        download.setOnClickListener(new DialogButtonListener( this, 0 ));

        ImageView info = (ImageView)buttonPanel.findViewById(R.id.downloadinfo);
        info.setOnClickListener(new ClickListener(13, this, mapFragment));

        ImageView write = (ImageView)buttonPanel.findViewById(R.id.writenote);
        write.setOnClickListener(new DialogButtonListener(this, 1 ));

        ImageView close = (ImageView)buttonPanel.findViewById(R.id.closeinfo);
        close.setOnClickListener(new DialogButtonListener(this, 2 ));

        buttonPanel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	   	container.addView(buttonPanel);
	   	
	   	
	   	buttonPanel.setVisibility(View.VISIBLE);
	    this.measure(container.getWidth(), container.getHeight());

	    float dp = Resources.getSystem().getDisplayMetrics().density;

        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to internal storage.
        cacheDir = activity.getExternalFilesDir(null);
        if (cacheDir == null) {
            cacheDir = activity.getFilesDir();
        }

    	// mkdir on a directory that already exists just returns false, so repeated construction is
    	// harmless.
    	cacheDir.mkdir();
	}

    /**
     * The caller owns the stream; it is parsed but not closed here. Results are read from the
     * static NotesXmlHandler.notes, not from the handler instance.
     */
    public static void parseNotesFile(FileInputStream file)
    {
        int count = 0;
        OsmNote lastNote = NotesXmlHandler.currentNote;
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace processing is off and prefixes are reported, so xmlns declarations arrive
            // as ordinary attributes and elements keep their written names.
            spf.setFeature("http://xml.org/sax/features/namespaces", false);
            spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            NotesXmlHandler xmlHandler = new NotesXmlHandler();

            xr.setContentHandler(xmlHandler);
            xr.parse(new InputSource(file));

            if(NotesXmlHandler.notes != null) count = NotesXmlHandler.notes.size();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Only a non-empty result replaces MapManager.listeners; an empty list or any exception
        // (count stays 0) leaves the previous list in place.
        if(count > 0) MapManager.listeners = NotesXmlHandler.notes;
    }

    /**
     * Same pipeline as parseNotesFile, run over the string's bytes in the platform default
     * charset.
     */
    public static void parseNotesString(String s)
    {
        int count = 0;
        OsmNote lastNote = NotesXmlHandler.currentNote;
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setFeature("http://xml.org/sax/features/namespaces", false);
            spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            InputStream file = new ByteArrayInputStream(s.getBytes());

            NotesXmlHandler xmlHandler = new NotesXmlHandler();

            xr.setContentHandler(xmlHandler);
            xr.parse(new InputSource(file));

            if(NotesXmlHandler.notes != null) count = NotesXmlHandler.notes.size();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if(count > 0) MapManager.listeners = NotesXmlHandler.notes;
    }

	@Override
	public void setMode(int mode)
	{
		this.mode = mode;
		// The host refresh makes a mode change show at once.
		mapHost.refreshMap();
	}

	@Override
	public final void release()
	{
	}

	@Override
	public final void invalidate()
    {
        // Safe to call from any thread: the main thread invalidates directly, other threads post
        // the request to the UI thread.
        if(AppUtils.isMainThread()) super.invalidate();
        else postInvalidate();
    }
	
	@Override
	public final boolean handleTouch(MotionEvent event)
	{
		if ( event.getAction() == MotionEvent.ACTION_MOVE && mode == 4)
		{
		    invalidate();
		}
	    // Always reports the event as not handled.
	    return false;
	}
	
	@Override
	public final void drawOverlay(Canvas canvas, View childView)
	{
		MapProjection gui = mapHost.getActiveProjection();
		int zoom;
		// Comparing references detects a projection switch cheaply before the projection is used
		// below.
		if(gui != chartLayer){
		    chartLayer = mapHost.getActiveProjection();
        }
		zoom = mapHost.getZoom();
		int zoomHeight = (int)(chartLayer.getDensity() * 70);
		
		float dp = Resources.getSystem().getDisplayMetrics().density;

		// Ring radius is 35 dp; at density 2.0 that is 70 pixels. The cross arms are a fixed 4
		// pixels each way at any density.
		int radius = (int)( 35 *  dp);		
		Point center = mapHost.getMapCenterPoint();
		canvas.drawCircle(center.x, center.y, radius, crosshairPaint);
		canvas.drawLine(center.x-4, center.y, center.x+4, center.y, crosshairPaint);		
		canvas.drawLine(center.x, center.y-4, center.x, center.y+4, crosshairPaint);		

      	// Half the projection's map size, e.g. 1080 by 1920 gives (540, 960), which screenToGeo
      	// turns into a geographic point.
      	int midScreenX = mapHost.getActiveProjection().getMapWidth() / 2;
		int midScreenY = mapHost.getActiveProjection().getMapHeight() / 2;

	    mapCenter = mapHost.getActiveProjection().screenToGeo(midScreenX, midScreenY);
		
	    // wrap longitudes past the antimeridian back into range
	    if (mapCenter.lonE6 > 180000000) 
	    {
	    	mapCenter.latE6 = mapCenter.latE6;
	    	// Values are in E6 units: 181000000 (181°) becomes -179000000 (-179°). Only one wrap
	    	// is applied, and values below -180° are shifted up the same way.
	    	mapCenter.lonE6 = mapCenter.lonE6 - 360000000;
	    }
	    else if (mapCenter.lonE6 < -180000000)
	    	mapCenter.lonE6 = mapCenter.lonE6 + 360000000;
	    
		return;
	}
	
	@Override
	public final void onDraw(Canvas canvas)
    {
          super.onDraw(canvas);
          // Also reached from dispatchDraw below.
          drawOverlay(canvas, this);
    }

    @Override
    public final void dispatchDraw(Canvas canvas)
    {
          super.dispatchDraw(canvas);
          // Drawing after super.dispatchDraw puts the crosshair above any child views.
          drawOverlay(canvas, this);
    }

    @Override
    public final void onLayout(boolean changed,int l,int t,int r, int b)
    {
          super.onLayout(changed,l,t,r,b);
    }

    @Override
    public final void onMeasure(int wMeasure,int hMeasure)
    {
        // The two arguments are taken as width and height exactly as they arrive, without
        // MeasureSpec decoding; the constructor passes the container's width and height.
        setMeasuredDimension(wMeasure, hMeasure);
    }

    @Override
    public final void onSizeChanged(int w, int h,int oldw, int oldh)
    {
          super.onSizeChanged(w,h,oldw,oldh);
    }

    public void getDownload()
    {
        // Keeps the display awake while the container is shown; the flag stays set until someone
        // clears it.
        this.container.setKeepScreenOn(true);
    }

}
