package app.settings;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Tag of one GPS connection row (layout list_gps_conn) in the connection list of
 * GPSConnectionPrefs, holding the row's views so a recycled row needs no repeated findViewById.
 */
public final class ConnectionRowHolder {

    public LinearLayout mainEntry;

    public TextView textName;

    public RadioButton rbUse;

    public ImageView moreImage;

    public LinearLayout extra;

    public CheckBox cbNMEA;

    public LinearLayout online;

    public EditText hostEdit;

    public EditText portEdit;

    public EditText filterEdit;

    public RadioButton rbTCP;

    public RadioButton rbUDP;

    public RadioButton rbSignalK;

    public LinearLayout delete;

    public ImageView ivDelete;
}
