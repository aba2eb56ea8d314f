/*
 * Builds spinner rows for four overlay types, each tied to one constructor that fixes viewType,
 * the row layout and the owner. createRow builds the actual row. AreaEditOverlay and
 * MapTransparencyOverlay rows show only an icon from that owner's array. RouteOverlay rows show an
 * icon plus the item text. SearchPanel rows show text only. getDropDownView always delegates to
 * createRow, and getView does too except for the text-only type, whose closed spinner shows an
 * empty label. Because owner is cast back to the concrete class that matches viewType, the two
 * must stay paired.
 */
package app.map5;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.dortetia.aftrack.lite.R;

public final class SpinnerRowAdapter extends ArrayAdapter implements SpinnerAdapter {
    // Row style picked by the owner's constructor: 0 and 3 icon only, 2 icon with text, otherwise text only
    public final int viewType;
    /**
     * Cast back in createRow to the overlay class matching viewType; a mismatch would throw
     * ClassCastException.
     */
    public final OverlayBase owner;
    /**
     * Taken from the owner's fragment activity, not from the activity argument passed to the
     * constructor.
     */
    public final LayoutInflater inflater;
    /**
     * The same array given to the superclass; a row position indexes both it and the owner's icon
     * array, so icon arrays need at least as many entries.
     */
    public final String[] items;

    /**
     * viewType 4 has no case of its own and falls to the default, text-only branches.
     */
    public SpinnerRowAdapter(SearchPanel overlayBase, FragmentActivity activity, String[] stringArray) {
        super(activity, R.layout.spinner_row_text, stringArray);
        this.viewType = 4;
        this.owner = overlayBase;
        this.inflater = (LayoutInflater) overlayBase.mapFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = stringArray;
    }

    @Override // android.widget.ArrayAdapter, android.widget.SpinnerAdapter
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        switch (this.viewType) {
            case 0:
                return createRow(position, convertView);
            case 2:
                return createRow(position, convertView);
            case 3:
                return createRow(position, convertView);
            default:
                return createRow(position, convertView);
        }
    }

    @Override // android.widget.ArrayAdapter, android.widget.SpinnerAdapter
    public final View getView(int position, View convertView, ViewGroup parent) {
        switch (this.viewType) {
            case 0:
                return createRow(position, convertView);
            case 2:
                return createRow(position, convertView);
            case 3:
                return createRow(position, convertView);
            default:
                // For the text-only type the closed spinner reuses or inflates a text row and
                // blanks it, so no item text is shown there.
                View view = convertView;
                if (view == null) {
                    view = this.inflater.inflate(R.layout.spinner_row_text, (ViewGroup) null);
                }
                ((TextView) view.findViewById(android.R.id.text1)).setText("");
                return view;
        }
    }

    /**
     * A non-null convertView is reused as is; this works because each adapter instance only ever
     * inflates one layout.
     */
    public final View createRow(int position, View view) {
        switch (this.viewType) {
            case 0:
                View view2 = view;
                if (view2 == null) {
                    view2 = this.inflater.inflate(R.layout.spinner_icon_row, (ViewGroup) null);
                }
                ImageView imageView = (ImageView) view2.findViewById(R.id.type);
                // If the layout lacks the icon view, the row is returned without an icon instead
                // of failing.
                if (imageView != null) {
                    // The icon is set as a background here, whereas the icon-with-text case uses
                    // setImageResource.
                    imageView.setBackgroundResource(((AreaEditOverlay) this.owner).icons[position]);
                }
                return view2;
            case 2:
                View view4 = view;
                if (view4 == null) {
                    // This case has no null checks, so the spinner_row layout must contain both
                    // the text and the icon views.
                    view4 = this.inflater.inflate(R.layout.spinner_row, (ViewGroup) null);
                }
                ((TextView) view4.findViewById(androidx.media.R.id.text)).setText(this.items[position]);
                ((ImageView) view4.findViewById(R.id.type)).setImageResource(((RouteOverlay) this.owner).areaIcons[position]);
                return view4;
            case 3:
                View view5 = view;
                if (view5 == null) {
                    view5 = this.inflater.inflate(R.layout.spinner_icon_row, (ViewGroup) null);
                }
                ImageView imageView2 = (ImageView) view5.findViewById(R.id.type);
                if (imageView2 != null) {
                    imageView2.setBackgroundResource(((MapTransparencyOverlay) this.owner).modeIcons[position]);
                }
                return view5;
            default:
                View view6 = view;
                if (view6 == null) {
                    view6 = this.inflater.inflate(R.layout.spinner_row_text, (ViewGroup) null);
                }
                ((TextView) view6.findViewById(android.R.id.text1)).setText(this.items[position]);
                return view6;
        }
    }

    public SpinnerRowAdapter(AreaEditOverlay areaEditOverlay, FragmentActivity activity, String[] strArr) {
        super(activity, R.layout.spinner_icon_row, strArr);
        // Uses the AreaEditOverlay icons as icon-only rows.
        this.viewType = 0;
        this.owner = areaEditOverlay;
        this.inflater = (LayoutInflater) areaEditOverlay.mapFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = strArr;
    }

    public SpinnerRowAdapter(RouteOverlay routeOverlay, FragmentActivity activity, String[] stringArray) {
        super(activity, R.layout.spinner_row, stringArray);
        // Uses the RouteOverlay area icons together with item text.
        this.viewType = 2;
        this.owner = routeOverlay;
        this.inflater = (LayoutInflater) routeOverlay.mapFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = stringArray;
    }

    public SpinnerRowAdapter(MapTransparencyOverlay mapTransparencyOverlay, FragmentActivity activity, String[] strArr) {
        super(activity, R.layout.spinner_icon_row, strArr);
        // Uses the MapTransparencyOverlay mode icons as icon-only rows.
        this.viewType = 3;
        this.owner = mapTransparencyOverlay;
        this.inflater = (LayoutInflater) mapTransparencyOverlay.mapFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = strArr;
    }
}
