/*
 * Holds one record for the content URI below: id stays -1 until set, and the four-argument
 * constructor stores desc in comment and loc in source.
 */
package app.track;

import android.net.Uri;

public final class NormeVoRecord {
  public long id = -1L;
  public String name;
  public String comment;
  public String source;
  public String extra;
  
  public static final Uri CONTENT_URI = Uri.parse("content://org.example.trackapp.lite/nvcharts");

  public NormeVoRecord() {
  }

  public NormeVoRecord(String name, String desc, String loc, String extra) {
    this.name = name;
    this.comment = desc;
    this.source = loc;
    this.extra = extra;
  }
}
