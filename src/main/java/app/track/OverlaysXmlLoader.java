package app.track;

import android.os.Handler;

import app.log.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the labels of the online overlay definitions (overlays.xml) into a list on its own thread
 * and sends an empty message 0 to the handler when the list is complete.
 */
public final class OverlaysXmlLoader extends Thread {

	public final File file;
	public final ArrayList list;
	public final Handler handler;

	public OverlaysXmlLoader(File file, ArrayList list, Handler handler) {
		super("OverlaysXmlLoader");
		this.file = file;
		this.list = list;
		this.handler = handler;
	}

	@Override
	public final void run() {
		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			InputStream in = new FileInputStream(file);
			try {
				synchronized (list) {
					list.clear();
					parser.parse(in, new MapSourceXmlHandler(list, 0));
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log2.error("OverlaysXmlLoader", "overlays.xml", e);
		}
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}
}
