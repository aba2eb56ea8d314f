/*
 * Builds, in code, a page that stacks a download overlay above the map view and exposes both views
 * to callers. onCreateView creates a page FrameLayout holding a map FrameLayout. Into that layout
 * it adds the NMSMapView first and the DownloadMapView second, so the overlay draws on top;
 * showDownload and hideDownload toggle that overlay. A hidden LinearLayout holding the text hint
 * and an area hint layout goes to DownloadMapView with the map layout, and is not added to the
 * page here. The getters, showDownload and hideDownload depend on views that exist only after
 * onCreateView has run.
 */
package com.brinotor.android.nms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brinotor.android.nms.NMSMapView;

public class NMSMapFragment extends Fragment
{
	public static final int    VISIBLE_FLAG = View.VISIBLE;
    NMSMapView mapView;
    DownloadMapView dwnView;
    FrameLayout page;
    private View rootView;

    public NMSMapFragment()
    {
    }

	TextView textHintView;
	TextView areaHintView;
    
	public DownloadMapView getDownloadMapView() {
		return dwnView;
	}
	
    public NMSMapView getMapView()
    {
        return mapView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes; page and mapView are rebuilt in
        // onCreateView after each onDestroyView.
        setRetainInstance(true);
    }

    /**
     * dwnView is assigned only in onCreateView, so this and hideDownload must not run before the
     * view has been created.
     */
    public void showDownload()
    {
        dwnView.setVisibility(View.VISIBLE);
    }
    
    public void hideDownload()
    {
       // INVISIBLE hides the overlay but keeps its place in layout, unlike GONE.
       dwnView.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// The view tree is built once per view lifecycle. A view that still has a parent cannot be added to a new
    	// container, so it is detached before being returned again.
    	if (this.page != null)
    	{
    		if (this.page.getParent() != null){
    			ViewGroup parent = (ViewGroup)this.page.getParent();
    			parent.removeView(this.page);
    		}
    		return this.page;
    	} 
    	this.page = new FrameLayout(inflater.getContext());
    	page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    	
        FrameLayout mapLayout = new FrameLayout(inflater.getContext());
        mapLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout textParentLayout = new LinearLayout(inflater.getContext());
        textParentLayout.setVisibility(View.INVISIBLE);

        FrameLayout areaHintLayout = new FrameLayout(inflater.getContext());
        textHintView = new TextView(inflater.getContext());
        textHintView.setVisibility(View.INVISIBLE);
        textParentLayout.addView(textHintView);
        textParentLayout.addView(areaHintLayout);

        // The map view is handed this fragment, so it can reach the fragment and through it the
        // download view.
        mapView = new NMSMapView(inflater.getContext(), this);
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        // The inflater's context is cast to Activity, so the fragment must be inflated with an
        // Activity context; any other context throws ClassCastException here.
        dwnView = new DownloadMapView((Activity) inflater.getContext(), mapLayout, textHintView, areaHintLayout, textParentLayout);
        dwnView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay starts hidden and becomes visible only through showDownload.
        dwnView.setVisibility(View.INVISIBLE);

        mapLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        // Adding the map before the download view sets the drawing order: the later child, the
        // download view, draws over the map.
        mapLayout.addView(mapView);

        mapLayout.addView(dwnView);

        page.addView(mapLayout);
        return page;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Dropping the page makes the next onCreateView build a new tree, replacing mapView,
        // dwnView and textHintView with fresh instances.
        this.page = null;
    }
}
