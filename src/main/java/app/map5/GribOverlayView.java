/*
 * Builds the GRIB time-selection panel, inflates it into the parent view and wires its controls.
 * The close, next and previous buttons get GribNavClickListener modes 0, 1 and 2. The spinner
 * lists WindDataManager.getTimes() and reports picks to a SpinnerItemSelectedListener that holds
 * the text view. The overlay draws nothing on the map itself, and release() brings the spinner in
 * line with the current time list.
 */
package app.map5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.track.WindDataManager;

import app.files.FileUtils;

public final class GribOverlayView extends OverlayBase
{
    /**
     * The inflated panel holds every control, and the overlay is dismissed by hiding it.
     */
    public final View panelView;
    public int selectedIndex;
    public final Spinner spinner;
    /**
     * These are the time labels now in the spinner, compared with getTimes() in release(); null
     * forces a reload on the next release().
     */
    public String options[];

    public GribOverlayView(Activity context, ViewGroup parentView)
    {
        super(context);
        Paint paint = new Paint();
        paint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(2.0F);
        paint.setAlpha(128);
        final float dpiScale = Resources.getSystem().getDisplayMetrics().density;
        FileUtils.initDirectories(AFTrack.getAppContext());
        // The panel is inflated with a null root, so its layout comes from the RelativeLayout
        // params passed to addView below.
        panelView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_grib_buttons, null);
        panelView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ImageView imageButton = (ImageView)panelView.findViewById(R.id.butdistanz);
        // In fullscreen the distance button is taken out of the layout (GONE), not just hidden.
        if (AFTrack.fullscreen)
            imageButton.setVisibility(View.GONE);
        imageButton = (ImageView)panelView.findViewById(R.id.closegrib);
        imageButton.setOnClickListener(new GribNavClickListener(this, 0));
        options = WindDataManager.getTimes();
        final TextView ft = (TextView)panelView.findViewById(R.id.textspinner);
        // getTimes() must return at least one entry, since options[0] is read without a check. The
        // first time is shown and selected before the spinner is set up.
        ft.setText(options[0]);
        selectedIndex = 0;
        WindDataManager.setTimeIndex(0);
        spinner = ((Spinner)panelView.findViewById(R.id.spinnergrib));
        // Only the spinner is null-checked; the image buttons are assumed to be present in the
        // layout.
        if (spinner != null)
        {
            spinner.setAdapter(new ArrayAdapter(context, R.layout.spinner_row_text, options));
            spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this, ft, 1));
        }
        imageButton = (ImageView)panelView.findViewById(R.id.imagenext);
        imageButton.setOnClickListener(new GribNavClickListener(this, 1));
        imageButton = (ImageView)panelView.findViewById(R.id.imageprev);
        imageButton.setOnClickListener(new GribNavClickListener(this, 2));
        parentView.addView(panelView, params);
        panelView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void drawOverlay(Canvas canvas, View view)
    {
    }

    @Override
    public final void release()
    {
        // Only a change in the list of times rebuilds the adapter. An identical list
        // keeps the old entries.
        if (options == null || !java.util.Arrays.equals(options, WindDataManager.getTimes()))
        {
            options = WindDataManager.getTimes();
            // Without a spinner, options goes back to null, so every later release() reloads the
            // list again.
            if (spinner != null)
                spinner.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_row_text, options));
            else
                options = null;
        }
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    @Override
    public void setMode(int i)
    {
    }

    @Override
    public void setVisibility(int i)
    {
        // The argument is ignored: any call hides the panel, and this view's own visibility is
        // left unchanged.
        panelView.setVisibility(View.INVISIBLE);
    }
}
