/*
 * Static helpers that keep listener lists and log misuse. createListenerList hands out a
 * CopyOnWriteArrayList. addListenerToList and removeListenerFromList lock on the list itself, so
 * the contains check and the change that follows happen as one step. They warn through
 * warnListener about null listeners, double adds and repeated same-class listeners. When a
 * debugger was attached at class load, each change also logs a per-class count through
 * printListenerStatistics.
 */
package com.brinotor.android.nms.core.listen;

import android.os.Debug;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ListenerListOwner {

	/**
	 * Read once, when the class loads; attaching a debugger later does not turn on the extra
	 * warnings or statistics.
	 */
	private static final boolean DEBUG = Debug.isDebuggerConnected();

	/**
	 * Counts entries with exactly the same runtime class as the new listener. With two such
	 * entries already present, it warns with a count of 2, but the add still goes ahead.
	 */
	private static <T extends AbstractListener> void checkSameClassListenersPresent(final String TAG, final List<T> list, final T listener, final String listenerType) {
		int numberOfListenersOfSameClass = 0;
		for (T oneListener : list) {
			if (oneListener.getClass() == listener.getClass()) {
				numberOfListenersOfSameClass++;
			}
		}
		if (numberOfListenersOfSameClass > 0) {
			warnListener(
					TAG,
					"Memory leak warning! Tried to add same-class listener - already present "+ numberOfListenersOfSameClass +" listeners with same class",
					listener, listenerType);
		}
	}

	public static <T extends AbstractListener> boolean addListenerToList(
			final String TAG, final List<T> list, final T listener,
			final String listenerType) {
		// Null is the only case that returns false; a duplicate reference still returns true.
		if (listener == null) {
			warnListener(TAG, "Tried to add null-reference for listener", null,
					listenerType);
			return false;
		}

		synchronized (list) {
			// Membership is decided by contains, so the same reference is never stored twice, and
			// a second add changes nothing.
			if (!list.contains(listener)) {

				// Listeners that implement MultiInstanceAllowedListener skip the same-class leak
				// check.
				if (!(listener instanceof MultiInstanceAllowedListener)) {
					checkSameClassListenersPresent(TAG, list, listener,
							listenerType);
				}

				list.add(listener);
			} else {
				if (DEBUG) {
					warnListener(TAG,
							"Tried to add same listener reference again",
							listener, listenerType);
				}
			}
		}

		// Statistics are built outside the synchronized block, so they can reflect changes made by
		// other threads in the meantime.
		if (DEBUG){
			printListenerStatistics(TAG, list, listenerType, "+");
		}

		return true;
	}

	/**
	 * The class argument only fixes T. Copy-on-write lets callers iterate while other threads add
	 * or remove.
	 */
	public static <T extends AbstractListener> List<T> createListenerList(final Class<T> listenerCls) {
		return new CopyOnWriteArrayList<T>();
	}

	/**
	 * Groups by simple class name and sorts the names. For example, two A listeners and one B,
	 * with operation "+", log "+ type stat: A: 2 | B: 1 | ".
	 */
	private static void printListenerStatistics(final String TAG, final List<? extends AbstractListener> listenerList, final String listenerType, final String operation) {
		final HashMap<String, Integer> classToListenerCountMap = new HashMap<String, Integer>();

		for (final AbstractListener listener : listenerList) {
			final String className = listener.getClass().getSimpleName();

			if (classToListenerCountMap.containsKey(className)) {
				classToListenerCountMap.put(className, classToListenerCountMap.get(className) + 1);
			} else {
				classToListenerCountMap.put(className, 1);
			}
		}

		final StringBuilder sb = new StringBuilder();

		final ArrayList<String> classNames = new ArrayList<String>( classToListenerCountMap.keySet());
		Collections.sort(classNames);

		for (final String name : classNames) {
			sb.append(name);
			sb.append(": ");
			sb.append(classToListenerCountMap.get(name));
			sb.append(" | ");
		}

		Log.i(TAG, String.format("%s %s stat: %s", operation, listenerType, sb.toString()));
	}

	public static <T extends AbstractListener> void removeListenerFromList(
			String TAG, List<T> list, T listener, String listenerType) {
		if (listener == null) {
			warnListener(TAG, "Tried to remove null-reference for listener",
					null, listenerType);
		} else {
			synchronized (list) {
				// The not-registered warning appears only in debug; otherwise removing an absent
				// listener is a silent no-op.
				if (DEBUG && !list.contains(listener)) {
					warnListener(TAG,
							"Tried to remove not registered listener reference",
							listener, listenerType);
				}

				list.remove(listener);
			}

			if (DEBUG) {
				printListenerStatistics(TAG, list, listenerType, "-");
			}
		}
	}

	private static void warnListener(String TAG, String message,
			Object listener, String listenerType) {
		StringBuilder b = new StringBuilder("[" + ListenerListOwner.class.getSimpleName() + "] " + message);

		if (listener != null) {
			b.append("\n- listener class: ");
			b.append(listener.getClass().getCanonicalName());
		}

		b.append("\n- listener type: ");
		b.append(listenerType);
		b.append("\n- Invocation stack trace:");
		// The exception is never thrown; it exists only to capture the current call stack.
		Exception e1 = new Exception();
		for (StackTraceElement elem : e1.getStackTrace()) {
			String className = elem.getClassName();
			// Drops this class's own frames and the framework frames, so the logged trace starts
			// near the code that made the bad call.
			if (className == null
					|| className.equals(ListenerListOwner.class
							.getCanonicalName())
					|| className.startsWith("com.android.internal.os")
					|| className.startsWith("java.lang.reflect.Method")
					|| className.startsWith("android.app.ActivityThread")
					|| className.startsWith("android.os")) {
				continue;
			}
			b.append("\n");
			b.append(elem.toString());
		}

		Log.w(TAG, b.toString());
	}

	/**
	 * Marker interfaces only: AbstractListener bounds the generic helpers, and
	 * MultiInstanceAllowedListener opts out of the same-class warning.
	 */
	public static interface AbstractListener {
	}

	public static interface MultiInstanceAllowedListener extends
			AbstractListener {
	}
}
