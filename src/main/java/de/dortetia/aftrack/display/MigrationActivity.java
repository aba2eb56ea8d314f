package de.dortetia.aftrack.display;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.files.FileUtils;
import app.paths.AppPaths;
import app.ui2.BackgroundTask;
import app.ui2.MigrationHandler;
import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.io.File;
import java.io.IOException;

/**
 * Moves the data of older versions from the shared storage folder (AppPaths.DATA_DIRECTORY) into
 * the app's storage: first the data folder, then every map file the map database lists, with a
 * progress bar. Afterwards, or when the user skips it, the main activity opens with the intent
 * this screen was started with.
 */
public class MigrationActivity extends Activity {

	/** The folder the old data is moved from. */
	public String sourceDir;
	public int migratedCount;
	public int mapCount;
	public boolean running;
	public ProgressBar progressBar;
	public TextView statusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppPaths.prepareDirectories();
		sourceDir = AppPaths.DATA_DIRECTORY;

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		TextView message = new TextView(this);
		message.setText(R.string.dir_move_to_internal);
		layout.addView(message);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		layout.addView(progressBar);
		statusView = new TextView(this);
		layout.addView(statusView);
		Button move = new Button(this);
		move.setText(R.string.move);
		layout.addView(move);
		Button skip = new Button(this);
		skip.setText(R.string.cancel);
		layout.addView(skip);
		setContentView(layout);

		move.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (running)
					return;
				running = true;
				move.setEnabled(false);
				skip.setEnabled(false);
				startMigration();
			}
		});
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!running)
					finish();
			}
		});
	}

	/** Copies the data folder, then moves the maps; the MigrationHandler finishes the screen. */
	public final void startMigration() {
		statusView.setText(R.string.waiting);
		final MigrationActivity activity = this;
		final MigrationHandler mapsDone = new MigrationHandler(this, 1);
		Handler dataDone = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				new Thread(new BackgroundTask(activity, progressBar, mapsDone, statusView)).start();
			}
		};
		File oldData = new File(sourceDir);
		File newData = new File(AppPaths.dataDir);
		if (oldData.getAbsolutePath().equals(newData.getAbsolutePath()))
			dataDone.sendEmptyMessage(0);
		else
			new Thread(new Runnable() {
				@Override
				public void run() {
					// BackgroundTask mode 0 copies only into a folder that does not exist yet, and the data
					// folder always exists (AppPaths.prepareDirectories, getExternalFilesDir)
					migrateFile(activity, oldData, newData);
					dataDone.sendEmptyMessage(0);
				}
			}).start();
	}

	/** Opens the main activity with the intent this screen got. */
	@Override
	public void finish() {
		Intent start = new Intent(getIntent());
		start.setClass(this, AFTrack.class);
		startActivity(start);
		super.finish();
	}

	/**
	 * Moves source to target, creating the target's folder. A rename is tried first; across file
	 * systems the file is copied and the source deleted. Returns false when the file could not be
	 * moved; the source then stays in place.
	 */
	public static boolean migrateFile(MigrationActivity activity, File source, File target) {
		if (!source.exists())
			return false;
		File parent = target.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs())
			return false;
		if (source.renameTo(target))
			return true;
		try {
			if (source.isDirectory())
				FileUtils.copyFolder(source, target);
			else
				FileUtils.copyFile(source, target);
		} catch (IOException e) {
			return false;
		}
		if (!target.exists() || (source.isFile() && target.length() != source.length()))
			return false;
		return deleteRecursively(source);
	}

	/** Deletes a file or a folder with everything in it; returns whether it is gone. */
	private static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursively(child);
		return file.delete();
	}
}
