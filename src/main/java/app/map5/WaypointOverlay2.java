/*
 * Draws a red ring and cross at the map center and, when the setting is on, a line with an arrow
 * from the center to a projected target. It also builds a button bar with distance and bearing
 * fields and attaches it to the parent view. setMode decides which fields are visible and which
 * icon the first button shows. release fills the fields with the distance and bearing from a
 * reference point to the center. Drawing calls release whenever the arrow is drawn, so the fields
 * follow the map, but a focused field keeps the text being typed.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.provider.Settings;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import util.StringUtils;
import app.log.GeoFormat;
import app.log.GeoPoint;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.track.WaypointManager;
import app.files.FileUtils;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.MapFragmentBase;
import de.dortetia.aftrack.lite.R;

import java.text.DecimalFormatSymbols;

public final class WaypointOverlay2 extends OverlayBase
{
  /**
   * Receives the output of geoToPointInto on each frame; it stays null until the first projection.
   */
  public Point targetPoint;
  public final MapFragmentBase mapFragment;
  public final View buttonsLayout;
  public final EditText bearingField;
  public final TextView distanceLabel;
  public final TextView bearingLabel;
  /**
   * Read once at construction, so a change to the setting needs a new overlay.
   */
  public final boolean showArrow;
  /**
   * Triangle with its tip at (0,16) and its base from (-8,-8) to (8,-8). Its centroid sits at the
   * origin, so after the offset it rotates about its own position.
   */
  public final Path arrowPath;
  public final Paint arrowPaint;
  public final Paint crossPaint;
  public EditText distanceField;
  public final EditText focusCatcher;
  /**
   * Mode 2 measures from the map-settings location and mode 3 from the current waypoint. Mode 4
   * gives the first button an OK icon. Other values hide the fields.
   */
  public int mode;
  /**
   * Refreshed in release, since the default keyboard can change while the overlay exists.
   */
  public boolean googleKeyboard;

  public WaypointOverlay2(Activity activity, MapFragmentBase fragment, ViewGroup parent)
  {
    super(activity);
    this.targetPoint = null;

    this.crossPaint = new Paint();
    this.crossPaint.setColor(Color.RED);
    this.crossPaint.setAntiAlias(true);
    this.crossPaint.setStyle(Paint.Style.STROKE);

    // The arrow paint starts from the cross paint; its colour, fill style and 2 px stroke are then
    // set explicitly.
    this.arrowPaint = StringUtils.copyPaint(this.crossPaint, Paint.Style.STROKE, 2.0F);

    this.arrowPaint.setColor(Color.RED);
    this.arrowPaint.setAntiAlias(true);
    this.arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.arrowPaint.setStrokeWidth(2.0F);

    this.arrowPath = new Path();
    this.arrowPath.moveTo(0.0F, 16.0F);
    this.arrowPath.lineTo(-8.0F, -8.0F);
    this.arrowPath.lineTo(8.0F, -8.0F);
    this.arrowPath.close();
    this.mapFragment = AFTrack.mapFragment;
    String inputMethod = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    // A default input method id with this prefix selects the locale separator below and keeps
    // commas in release.
    this.googleKeyboard = inputMethod.startsWith("com.google.android.inputmethod");

    this.buttonsLayout = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_wpt_buttons, null);

    // The bar stays hidden until it has been added to the parent.
    this.buttonsLayout.setVisibility(View.INVISIBLE);

    // The bar wraps its content and aligns with the parent's right edge.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(0, 0, 0, 0);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    ((ImageView)this.buttonsLayout.findViewById(R.id.addwptfrommap)).setOnClickListener(new ActionClickListener(this, fragment, 0));
    ((ImageView)this.buttonsLayout.findViewById(R.id.closewptfrommap)).setOnClickListener(new ActionClickListener(this, fragment, 1));
    this.focusCatcher = ((EditText)this.buttonsLayout.findViewById(R.id.add_wpt_fucus));
    this.distanceField = ((EditText)this.buttonsLayout.findViewById(R.id.add_wpt_dist));
    this.distanceField.setVisibility(View.INVISIBLE);
    this.distanceField = ((EditText)this.buttonsLayout.findViewById(R.id.add_wpt_dist));

    // The Google keyboard offers the locale's decimal separator, others only a dot
    String allowedChars;
    if (this.googleKeyboard){
    	// For a locale that uses a comma, this allows 0 to 9 and ','.
    	allowedChars = "0123456789" + DecimalFormatSymbols.getInstance().getDecimalSeparator();
    } else{
    	allowedChars = "0123456789.";
    }
    this.distanceField.setKeyListener(DigitsKeyListener.getInstance(allowedChars));

    this.distanceLabel = ((TextView)this.buttonsLayout.findViewById(R.id.add_area_dist_label));
    this.distanceLabel.setVisibility(View.INVISIBLE);
    // The unit label uses the entry at distanceUnit, the same index that formatDistance receives
    // in release.
    String[] distanceUnits = AFTrack.getInstance().getResources().getStringArray(R.array.entryvalues_list_distformat);

    this.distanceLabel.setText(distanceUnits[MapFragmentBase.distanceUnit]);
    this.bearingField = ((EditText)this.buttonsLayout.findViewById(R.id.add_wpt_dir));
    this.bearingField.setVisibility(View.INVISIBLE);
    this.bearingLabel = ((TextView)this.buttonsLayout.findViewById(R.id.add_wpt_dir_label));
    this.bearingLabel.setVisibility(View.INVISIBLE);
    // Codes 0, 1 and 2 tell the shared listener classes which view fired: the distance field, the
    // bearing field or the focus catcher.
    this.distanceField.setOnFocusChangeListener(new SearchFocusListener(this, fragment, 0));
    this.distanceField.setOnEditorActionListener(new SearchEditorListener(this, fragment, 0));
    this.bearingField.setOnFocusChangeListener(new SearchFocusListener(this, fragment, 1));
    this.bearingField.setOnEditorActionListener(new SearchEditorListener(this, fragment, 1));
    this.focusCatcher.setOnFocusChangeListener(new SearchFocusListener(this, fragment, 2));
    parent.addView(this.buttonsLayout, layoutParams);
    this.buttonsLayout.setVisibility(View.VISIBLE);
    this.showArrow = FileUtils.isTargetLineEnabled(AFTrack.getInstance());
  }

  @Override
  public final void drawOverlay(Canvas canvas, View view)
  {
	  DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
	  // The ring radius is 35 dp converted to pixels, e.g. 105 px at density 3.
	  int radius = (int)(metrics.density * 35.0F);
	  Point center = this.mapFragment.getMapCenterPoint();
	  if (this.showArrow){
		  // The map-settings location is projected at the current tile zoom, reusing targetPoint
		  // as the output.
		  this.targetPoint = MapFragmentBase.getProjection().geoToPointInto(new GeoPoint(AFTrack.getMapSettings()),
				  MapFragmentBase.getTileZoom(), this.mapFragment.getScreenSize(), this.targetPoint);
		  if (this.targetPoint != null) {
			  Paint linePaint = this.arrowPaint;
			  canvas.drawLine(center.x, center.y, this.targetPoint.x, this.targetPoint.y, linePaint);
			  // The angle runs from the target to the center, less 90 degrees. E.g. for a target
			  // straight to the right, atan2 gives 180, the rotation is 90, and the tip at (0,16)
			  // turns to (-16,0), pointing back at the center.
			  double angle = Math.atan2(center.y - this.targetPoint.y, center.x - this.targetPoint.x);
			  double degrees = Math.toDegrees(angle) - 90.0D;
			  // The arrow sits a quarter of the way from the center towards the target
			  Point arrowPosition = new Point((center.x + this.targetPoint.x) / 2, (center.y + this.targetPoint.y) / 2);
			  // E.g. with center (0,0) and target (100,40), the midpoint is (50,20) and the arrow
			  // sits at (25,10).
			  arrowPosition.set((center.x + arrowPosition.x) / 2, (center.y + arrowPosition.y) / 2);
			  Path path = new Path(this.arrowPath);
			  path.offset(arrowPosition.x, arrowPosition.y);
			  // save and restore stop the rotation from affecting the ring drawn below.
			  canvas.save();
			  canvas.rotate((float)degrees, arrowPosition.x, arrowPosition.y);
			  canvas.drawPath(path, linePaint);
			  canvas.restore();
			  // The field text is refreshed on every frame in which the arrow was drawn.
			  release();
		  } else{
			  // When the target cannot be projected, the ring and cross are skipped as well.
			  return;
		  }
	  }
	  // The ring and a cross 8 px wide are drawn at the center in every case that reaches here.
	  Paint paint = this.crossPaint;
	  canvas.drawCircle(center.x, center.y, radius, paint);
	  canvas.drawLine(center.x - 4, center.y, center.x + 4, center.y, paint);
	  canvas.drawLine(center.x, center.y - 4, center.x, center.y + 4, paint);
  }

  @Override
  public final void release()
  {
    if ((this.distanceField != null) && (this.bearingField != null))
    {
      this.googleKeyboard = Settings.Secure.getString(this.mapFragment.getActivity().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD).startsWith("com.google.android.inputmethod");
      double bearing;
      if (this.mode == 2)
      {
        // A focused distance field is left as it is, so a redraw does not reset what is being
        // typed.
        if (!this.distanceField.hasFocus())
        {
          Location position = AFTrack.getMapSettings();
          MapFragmentBase parentFragment = (MapFragmentBase)getParent();
          // distanceTo returns meters, and the division turns them into kilometres, e.g. 2500 m
          // becomes 2.5 before it is formatted in the chosen unit.
          String distance = GeoFormat.formatDistance(position.distanceTo(MapFragmentBase.getCenterLocation()) / 1000.0D, MapFragmentBase.distanceUnit);
          if (!this.googleKeyboard)
          {
            // Only a dot can be typed here, so commas from the formatter become dots to match the
            // field's allowed characters.
            distance = distance.replace(",", ".");
            this.distanceField.setText(distance);
          }
          else
          {
            this.distanceField.setText(distance);
          }
        }
        // A focused bearing field ends the refresh early and leaves its text untouched.
        if (this.bearingField.hasFocus())
          return;
        Location position = AFTrack.getMapSettings();
        MapFragmentBase parentFragment = (MapFragmentBase)getParent();
        // bearingTo returns degrees east of true north, from -180 to 180.
        bearing = position.bearingTo(MapFragmentBase.getCenterLocation());
      }
      else if (this.mode == 3)
      {
        if (!this.distanceField.hasFocus())
        {
          // Mode 3 measures from the current waypoint, converted to a route point, using the
          // TrackManager helpers.
          TrackPoint waypoint = WaypointManager.currentWaypoint.toRoutePoint();
          MapFragmentBase parentFragment = (MapFragmentBase)getParent();
          double meters = TrackManager.distanceToLocation(waypoint, MapFragmentBase.getCenterLocation());
          double kilometers = meters / 1000.0D;
          String distance = GeoFormat.formatDistance(kilometers, MapFragmentBase.distanceUnit);
          if (!this.googleKeyboard)
          {
            distance = distance.replace(",", ".");
            this.distanceField.setText(distance);
          }
          else
          {
            this.distanceField.setText(distance);
          }
        }
        if (this.bearingField.hasFocus())
          return;
        TrackPoint waypoint = WaypointManager.currentWaypoint.toRoutePoint();
        MapFragmentBase parentFragment = (MapFragmentBase)getParent();
        bearing = TrackManager.bearingToLocation(waypoint, MapFragmentBase.getCenterLocation());
      }
      else
      {
        // Modes other than 2 and 3 leave both fields unchanged.
        return;
      }
      this.bearingField.setText(GeoFormat.formatBearingInteger(bearing));
    }
  }

  @Override
  public final void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    drawOverlay(canvas, this);
  }

  @Override
  public void setMode(int mode)
  {
    // Mode is stored first because release reads it on the next draw.
    this.mode = mode;
    View bearingLabelView = this.bearingLabel;
    View distanceLabelView = this.distanceLabel;
    View bearingFieldView = this.bearingField;
    View distanceFieldView = this.distanceField;

    // Fields and labels switch between VISIBLE and INVISIBLE, never GONE, so the bar keeps its
    // layout size.
    if ((mode == 2) || (mode == 3))
    {
      distanceFieldView.setVisibility(View.VISIBLE);
      bearingFieldView.setVisibility(View.VISIBLE);
      distanceLabelView.setVisibility(View.VISIBLE);
      bearingLabelView.setVisibility(View.VISIBLE);
    }
    else
    {
      distanceFieldView.setVisibility(View.INVISIBLE);
      bearingFieldView.setVisibility(View.INVISIBLE);
      distanceLabelView.setVisibility(View.INVISIBLE);
      bearingLabelView.setVisibility(View.INVISIBLE);
    }

    // Modes 1 to 3 show a plus icon and mode 4 an OK icon; any other mode keeps the current icon.
    switch (this.mode)
    {
    case 1:
    case 2:
    case 3:
      ((ImageView)this.buttonsLayout.findViewById(R.id.addwptfrommap)).setImageResource(R.drawable.btn_plus);
      break;
    case 4:
      ((ImageView)this.buttonsLayout.findViewById(R.id.addwptfrommap)).setImageResource(R.drawable.btn_ok);
      break;
    default:
      break;
    }
  }

  @Override
  public void setVisibility(int visibility)
  {
    // Applies only to the button bar; the overlay's own visibility is not changed here.
    this.buttonsLayout.setVisibility(visibility);
  }
}
