/*
 * Submits one of two forms when its button is pressed. Kinds 0 and 1 check a key field, hash the
 * device id and start a request with the user name, two name fields, the key and a TrackHandler,
 * showing "...." until the answer arrives. Kind 2, set only by the TraccarPrefs constructor,
 * builds a server URL from the form and posts a session login through TraccarService.
 */
package app.ui2;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import app.aftrack.AftrackClient;
import app.elevation.MapAttributeParser;
import app.normevo.AppUtils;
import app.ui.TrackHandler;
import de.dortetia.aftrack.prefs.TraccarPrefs;
import de.dortetia.aftrack.util.online.gpsgate.TraccarService;

public final class SubmitClickListener implements View.OnClickListener {

    public final int kind;

    public final EditText keyField;
    public final Context context;
    public final EditText userField;
    public final EditText firstField;
    public final EditText secondField;

    public SubmitClickListener(EditText key, Context context, EditText userName, EditText first, EditText second, int kind) {
        this.kind = kind;
        keyField = key;
        this.context = context;
        userField = userName;
        firstField = first;
        secondField = second;
    }

    /**
     * The prefs object serves as the context, and kind is fixed at 2.
     */
    public SubmitClickListener(TraccarPrefs prefs, EditText key, EditText userName, EditText first, EditText second) {
        this.kind = 2;
        this.context = prefs;
        keyField = key;
        userField = userName;
        firstField = first;
        secondField = second;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // The trimmed key must be 19 or 16 characters long; a 19-character key made of
                // four groups of four joined by dashes becomes 16 characters once spaces and
                // dashes are removed before sending.
                if (keyField.getText().toString().trim().length() == 19 ||
                        keyField.getText().toString().trim().length() == 16) {
                    String id = AppUtils.getHashedDeviceId(context);
                    // set text message shown while waiting for response
                    AppUtils.dialogTextView.setText("....");
                    // kind is passed through, so cases 0 and 1 differ only in that value.
                    AftrackClient.startRequest(kind, userField.getText().toString().trim(), MapAttributeParser.textOf(firstField), MapAttributeParser.textOf(secondField), //FirstName and Name
                            keyField.getText().toString().trim().replace(" ","").replace("-",""), id, new TrackHandler(4));
                } else {
                    AppUtils.dialogTextView.setText("Problem CD-Key");
                }
                break;
            case 1:
                if (keyField.getText().toString().trim().length() == 19 ||
                        keyField.getText().toString().trim().length() == 16) {
                    // get device ID
                    String id = AppUtils.getHashedDeviceId(context);
                    // set text message shown while waiting for response
                    AppUtils.dialogTextView.setText("....");
                    AftrackClient.startRequest(kind, userField.getText().toString().trim(), MapAttributeParser.textOf(firstField), MapAttributeParser.textOf(secondField), //FirstName and Name
                            keyField.getText().toString().trim().replace(" ","").replace("-",""), id, new TrackHandler(4));
                } else {
                    AppUtils.dialogTextView.setText("Problem CD-Key");
                }
                break;
            default:
                String key = keyField.getText().toString();
                // A port that fails to parse stays 0 and still goes into the URL.
                int UUID = 0;
                try {
                    UUID = Integer.parseInt(userField.getText().toString());
                } catch(NumberFormatException e) {

                }
                String scale = firstField.getText().toString();
                String address = secondField.getText().toString();
                // the session login of TraccarService.startConnection, to the server the form names
                // (key: host, UUID: port, scale and address: user name and password)
                String url = "http://" + key + ":" + UUID + "/api/session";
                TraccarService ts = new TraccarService(context);
                // Both values are URI-encoded so characters like & or = in them cannot split the
                // form body.
                ts.sendRequest(0, url, "email=" + Uri.encode(scale) + "&password=" + Uri.encode(address));
                break;
        }
    }
}
