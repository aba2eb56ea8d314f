package app.aftrack;

import android.text.TextUtils;

import app.gps.RegisterTask;
import app.ui.TrackHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Client of the registration server. RegisterTask builds the request from the parameter names
 * below and the values kept in status; the answer is kept in status and shown with
 * buildStatusHtml(). Kind 0 asks for the state of a key, kind 1 registers (personalises) it.
 */
public final class AftrackClient {

    public static final String statParam = "action=status";
    public static final String personaliseParam = "action=personalise";
    public static final String userParam = "user=aftrack";
    // the app holds no credential of its own for the server
    public static final String authParam = "auth=none";
    public static final String productIdParam = "productid=";
    public static final String installIdParam = "installid=";
    public static final String name1Param = "name1=";
    public static final String name2Param = "name2=";
    public static final String emailParam = "email=";

    /** The last request and its answer. */
    public static final Status status = new Status();

    public static final class Status {
        /** the key (CD number) sent as product id */
        public String name1 = "";
        /** the device id sent as install id */
        public String name2 = "";
        /** 200 when the server accepted the request; the HTTP code or -1..-3 otherwise */
        public int code;
        public String message = "";
        public String info = "";
        public String cdKey;
        public String activeKey;
        public String key;
    }

    private AftrackClient() {
    }

    /**
     * Sends a request of the given kind in the background; handler gets message kind when the
     * answer is in status.
     */
    public static void startRequest(int kind, String name1, String name2, String mail, String cdKey, String deviceId,
                                    TrackHandler handler) {
        status.name1 = cdKey;
        status.name2 = deviceId;
        status.code = 0;
        status.message = "";
        status.info = "";
        status.cdKey = null;
        status.activeKey = null;
        status.key = null;
        new RegisterTask(kind, name1, name2, mail, handler).start();
    }

    /**
     * Reads the body of an HTTP 200 answer: one "name=value" per line with the names code,
     * message, info, cdkey, activekey and key. An answer without a code counts as refused.
     */
    public static void parseResponse(int kind, String body) {
        status.code = -1;
        status.message = "No valid answer";
        status.info = "";
        for (String line : body.split("\n")) {
            int sep = line.indexOf('=');
            if (sep <= 0) {
                continue;
            }
            String name = line.substring(0, sep).trim().toLowerCase();
            String value = line.substring(sep + 1).trim();
            if (name.equals("code")) {
                try {
                    status.code = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    status.code = -1;
                }
            } else if (name.equals("message")) {
                status.message = value;
            } else if (name.equals("info")) {
                status.info = value;
            } else if (name.equals("cdkey")) {
                status.cdKey = value;
            } else if (name.equals("activekey")) {
                status.activeKey = value;
            } else if (name.equals("key")) {
                status.key = value;
            }
        }
    }

    /** The state of the last request as HTML for the registration dialog. */
    public static String buildStatusHtml() {
        StringBuilder html = new StringBuilder();
        html.append("<b>").append(status.code == 200 ? "Registered" : "Not registered").append("</b><br>");
        html.append("Status ").append(status.code);
        if (status.message != null && status.message.length() > 0) {
            html.append(": ").append(TextUtils.htmlEncode(status.message));
        }
        if (status.info != null && status.info.length() > 0) {
            html.append("<br>").append(TextUtils.htmlEncode(status.info));
        }
        if (status.code == 200 && status.activeKey != null) {
            html.append("<br>Key: ").append(TextUtils.htmlEncode(status.activeKey));
        }
        return html.toString();
    }

    /** Unpacks the zip file path into the folder dir. */
    public static void extractZip(String dir, String path) throws IOException {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(path));
        try {
            byte[] buffer = new byte[8192];
            String base = new File(dir).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (!(file.getCanonicalPath() + File.separator).startsWith(base)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                OutputStream out = new FileOutputStream(file);
                try {
                    int read;
                    while ((read = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }
}
