/*
 * Fills the dock's hint list with one row per route hint. The first row uses a large layout with
 * the hint label and its distance. It also puts the hint's direction into the dock's direction
 * view, either as a drawn turn picture or as a stock icon. Later rows show the label, an optional
 * distance and the type icon in the row itself. DockView3 feeds live distances in through
 * fixedDistance and the first hint's endLat.
 */
package de.dortetia.aftrack.display.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dortetia.aftrack.lite.R;

import java.util.concurrent.CopyOnWriteArrayList;

import app.files.FileUtils;
import app.log.GeoFormat;
import app.overlay.RouteOverlay;
import app.track.RouteManager;
import util.StringUtils;

public final class HintRowAdapter extends ArrayAdapter {
  /**
   * -1 means unset; the big first row then falls back to the hint's own endLat.
   */
  public double fixedDistance;
  public boolean firstRow;
  public final DockView3 dock;

  public HintRowAdapter(DockView3 dock, Context context, CopyOnWriteArrayList items) {
    super(context, 0, items);
    this.fixedDistance = -1.0D;
    this.dock = dock;
    this.firstRow = true;
  }

  @Override
  public final int getItemViewType(int position) {
    // Row 0 gets the large layout, all other rows the standard one.
    return position == 0 ? 0 : 1;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    RouteOverlay item = (RouteOverlay)this.getItem(position);
    byte viewType;
    if (position == 0) {
      viewType = 0;
    } else {
      viewType = 1;
    }

    // firstRow turns false once any row past the first has been drawn.
    if (this.firstRow && position > 0 && viewType == 1) {
      this.firstRow = false;
    }

    // A new row is inflated on every call rather than reusing the recycled view.
    convertView = LayoutInflater.from(this.getContext()).inflate(viewType == 0 ? R.layout.list_row_rte_big : R.layout.list_row_rte, parent, false);
    ListState holder = new ListState(this);
    holder.viewType = viewType;
    holder.topText = (TextView)convertView.findViewById(R.id.textoben);
    holder.bottomText = (TextView)convertView.findViewById(R.id.textunten);
    holder.hintImage = (ImageView)convertView.findViewById(R.id.hint);
    convertView.setTag(holder);
    DockView3 dockView = this.dock;
    // The big row shows its direction in the dock's direction view, not in the row's
    // own icon.
    if (viewType == 0) {
      ((ImageView)holder.hintImage).setVisibility(View.GONE);
      ((TextView)holder.topText).setText(item.label + "");
      // No distance is shown when there is neither a fixed distance nor a positive endLat.
      if (this.fixedDistance != -1.0D || item.endLat > 0.0D) {
        TextView bottomText = (TextView)holder.bottomText;
        double distance;
        if (this.fixedDistance == -1.0D) {
          distance = item.endLat;
        } else {
          distance = this.fixedDistance;
        }

        bottomText.setText(GeoFormat.formatDistanceAuto(distance, dockView.unitMode));
      }

      // The hint type comes from the first path point value and selects either a drawn picture or
      // a stock icon.
      int hintType = item.pathPoints[0];
      int hintParam = item.pathPoints[1];
      ImageView directionView = dockView.directionView;
      // Types 10 to 17 and hints without a tag use the stock icon; other types are drawn.
      if (hintType != 15 && hintType != 10 && hintType != 11 && hintType != 13 && hintType != 14 && hintType != 16 && hintType != 17 && hintType != 12 && item.tag != null) {
        // Shared paints for the drawn turn icon are created once
        if (FileUtils.outlinePaint == null) {
          FileUtils.outlinePaint = new Paint();
          FileUtils.outlinePaint.setStyle(Paint.Style.STROKE);
          FileUtils.outlinePaint.setAlpha(128);
          FileUtils.outlinePaint.setStrokeJoin(Paint.Join.ROUND);
          FileUtils.outlinePaint.setColor(Color.BLACK);
          FileUtils.strokePaint = StringUtils.copyPaint(FileUtils.outlinePaint, 45.0F);
          FileUtils.strokePaint.setStyle(Paint.Style.STROKE);
          FileUtils.strokePaint.setAlpha(128);
          FileUtils.strokePaint.setStrokeJoin(Paint.Join.ROUND);
          FileUtils.strokePaint.setColor(Color.WHITE);
          FileUtils.circlePaint = StringUtils.copyPaint(FileUtils.strokePaint, 35.0F);
          FileUtils.circlePaint.setStyle(Paint.Style.FILL);
          FileUtils.circlePaint.setAlpha(128);
          FileUtils.circlePaint.setColor(Color.WHITE);
          FileUtils.arrowPaint = new Paint();
          FileUtils.arrowPaint.setColor(Color.BLACK);
          FileUtils.arrowPaint.setAntiAlias(true);
          FileUtils.arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
          FileUtils.arrowPaint.setStrokeWidth(35.0F);
          // The arrow head is a triangle with its tip at (0,-4) and base corners at (8,8) and
          // (-8,8); it is later moved to the end of the road line.
          FileUtils.arrowPath = new Path();
          FileUtils.arrowPath.moveTo(0.0F, -4.0F);
          FileUtils.arrowPath.lineTo(8.0F, 8.0F);
          FileUtils.arrowPath.lineTo(-8.0F, 8.0F);
          FileUtils.arrowPath.close();
        }

        // The picture is a 300 by 300 bitmap with its centre at (150,150). It is kept on the hint
        // and handed to the dock's direction view.
        item.bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565);
        RectF bounds = new RectF(0.0F, 0.0F, 100.0F, 100.0F);
        // The shared canvas field is replaced with one drawing on this hint's bitmap, which is
        // first filled white.
        FileUtils.canvas = new Canvas(item.bitmap);
        FileUtils.canvas.drawColor(Color.WHITE);
        if (hintType == 13 || hintType == 14) {
          float width = 45.0F * 0.75F;
          FileUtils.outlinePaint.setStrokeWidth(width);
          FileUtils.strokePaint.setStrokeWidth(width - 10.0F);
        } else {
          // Each road is drawn twice: a 45 wide outline, then a 35 wide white stroke on top,
          // leaving a 5 wide border on each side.
          FileUtils.outlinePaint.setStrokeWidth(45.0F);
          FileUtils.strokePaint.setStrokeWidth(35.0F);
        }

        // The tag holds the angles of the side roads, separated by ';'
        if (item.tag.length() > 0) {
          // Each angle in degrees becomes a side road of length 90 from the centre, with 0
          // pointing up, so 0 ends at (150,60). Entries that are not numbers are skipped.
          String[] angles = item.tag.split(";");

          for(int index = 0; index < angles.length; ++index) {
            try {
              double sideAngle = Double.parseDouble(angles[index]);
              int endX = (int)((double)90.0F * Math.sin(sideAngle / 180.0D * 3.141592653589793D) + 150.0D);
              int endY = (int)(150.0D - (double)90.0F * Math.cos(sideAngle / 180.0D * 3.141592653589793D));
              FileUtils.canvas.drawLine(150.0F, 150.0F, (float)endX, (float)endY, FileUtils.outlinePaint);
              FileUtils.canvas.drawLine(150.0F, 150.0F, (float)endX, (float)endY, FileUtils.strokePaint);
            } catch (NumberFormatException e) {
              e.printStackTrace();
            }
          }
        }

        // The hint's scale value is used as the turn angle in degrees for the main road and the
        // arrow.
        double angle = item.scale;
        Path path;
        RectF circle;
        if (hintType == 13) {
          circle = new RectF(100.0F, 100.0F, 200.0F, 200.0F);
          FileUtils.canvas.drawArc(circle, 0.0F, 360.0F, false, FileUtils.outlinePaint);
          FileUtils.canvas.drawArc(circle, 0.0F, 360.0F, false, FileUtils.strokePaint);
          float startAngle = (float)angle - 90.0F;
          FileUtils.canvas.drawArc(circle, startAngle, 90.0F - startAngle, false, FileUtils.outlinePaint);
        } else if (hintType == 14) {
          circle = new RectF(100.0F, 100.0F, 200.0F, 200.0F);
          FileUtils.canvas.drawArc(circle, 0.0F, 360.0F, false, FileUtils.outlinePaint);
          FileUtils.canvas.drawArc(circle, 0.0F, 360.0F, false, FileUtils.strokePaint);
          FileUtils.canvas.drawArc(circle, 90.0F, (float)angle + 180.0F, false, FileUtils.outlinePaint);
        }

        // Line from the bottom to the centre, then out to the arrow tip
        path = new Path();
        path.moveTo(150.0F, 280.0F);
        path.lineTo(150.0F, 150.0F);
        // The tip lies 110 from the centre at that angle, so 0 gives (150,40), straight ahead.
        float tipX = (float)((int)((double)110.0F * Math.sin(angle / 180.0D * 3.141592653589793D) + 150.0D));
        float tipY = (float)((int)(150.0D - (double)110.0F * Math.cos(angle / 180.0D * 3.141592653589793D)));
        path.lineTo(tipX, tipY);
        FileUtils.canvas.drawPath(path, FileUtils.outlinePaint);
        if (hintType == 13 || hintType == 14) {
          FileUtils.canvas.drawCircle(150.0F, 150.0F, 33.0F, FileUtils.circlePaint);
        }

        // A copy of the arrow path is moved to the tip, and the canvas is rotated about the tip by
        // the turn angle so the arrow points along the road. Save and restore keep the rotation
        // from affecting later drawing.
        path = new Path(FileUtils.arrowPath);
        path.offset(tipX, tipY);
        FileUtils.canvas.save();
        FileUtils.canvas.rotate((float)angle, tipX, tipY);
        FileUtils.canvas.drawPath(path, FileUtils.arrowPaint);
        FileUtils.canvas.restore();
        directionView.setImageBitmap(item.bitmap);
      } else {
        directionView.setImageResource(FileUtils.getIconResource(hintType, false));
      }
    } else {
      ((TextView)holder.topText).setText(item.label);
      // Standard rows append the hint's distance to the label only when it is positive.
      if (item.endLat > 0.0D) {
        TextView topText = (TextView)holder.topText;
        StringBuilder text = new StringBuilder();
        text.append(((TextView)holder.topText).getText());
        text.append(" - ");
        text.append(GeoFormat.formatDistanceAuto(item.endLat, dockView.unitMode));
        topText.setText(text.toString());
      }

      int hintType = item.pathPoints[0];
      int hintParam = item.pathPoints[1];
      boolean jsonRequested = RouteManager.jsonRequested;
      int pointCount = dockView.route.pointCount;
      ((ImageView)holder.hintImage).setImageResource(FileUtils.getIconResource(hintType, false));
      ((ImageView)holder.hintImage).setVisibility(View.VISIBLE);
    }

    return convertView;
  }
}
