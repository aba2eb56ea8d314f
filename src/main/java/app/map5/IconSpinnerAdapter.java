/*
 * Spinner adapter whose rows show only an image, with the image's background taken from a parallel
 * array of drawable ids. The label strings are used only to set the item count. The closed view
 * and the drop-down view are built by the same method.
 */
package app.map5;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.FragmentActivity;

import de.dortetia.aftrack.lite.R;

public final class IconSpinnerAdapter extends ArrayAdapter
  implements SpinnerAdapter
{
  /**
   * Indexed by position, so it needs at least as many entries as there are labels.
   */
  public final int[] iconIds;
  public final LayoutInflater inflater;

  public IconSpinnerAdapter(RouteOverlay routeOverlay, FragmentActivity activity, String[] labels, int[] iconIds)
  {
    super(activity, R.layout.spinner_icon_row, labels);
    // The inflater is taken from the route overlay's fragment activity, not from the activity that
    // was passed in.
    this.inflater = ((LayoutInflater)routeOverlay.mapFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    this.iconIds = iconIds;
  }

  public final View getIconView(int position, View convertView)
  {
    if (convertView == null)
    {
      // A given convertView is reused; otherwise a new row is inflated with no parent.
      convertView = this.inflater.inflate(R.layout.spinner_icon_row, null);
    }

    ImageView iconView = (ImageView)convertView.findViewById(R.id.type);
    // A row without the type view is returned without an icon.
    if (iconView != null)
    {
      iconView.setBackgroundResource(this.iconIds[position]);
    }
    return convertView;
  }

  @Override
  public final View getDropDownView(int position, View convertView, ViewGroup parent)
  {
    return getIconView(position, convertView);
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    return getIconView(position, convertView);
  }
}
