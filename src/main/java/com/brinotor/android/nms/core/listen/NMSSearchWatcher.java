/*
 * Dispatches two kinds of search results through separate static NMSWatchers. Objects-at-point
 * data passes straight to ObjectAtPointsExecutor, which casts it to a list of NMSGeoObject. Search
 * events are numbered: onSearchEvent collects results in mSearchList and sends each listener a
 * SearchEvent snapshot with the status and the results so far. The collected list is cleared at
 * start and again after the end event.
 */
package com.brinotor.android.nms.core.listen;

import com.brinotor.android.nms.NMSEnum.NMSGeoObjectSearchStatus;
import com.brinotor.android.nms.NMSGeoObject;
import com.brinotor.android.nms.BrinotorMobileServices.OnObjectsAtPointListener;
import com.brinotor.android.nms.BrinotorMobileServices.OnSearchWithStatusListListener;
import com.brinotor.android.nms.core.listen.NMSWatcher.NMSAbstractListener;

import java.util.ArrayList;
import java.util.List;

public class NMSSearchWatcher {
	private static NMSWatcher<OnSearchWithStatusListListener, SearchExecutor> searchtWatcher = new NMSWatcher<OnSearchWithStatusListListener, SearchExecutor>();
	private static SearchExecutor scExecutor = new SearchExecutor();
	private static NMSWatcher<OnObjectsAtPointListener, ObjectAtPointsExecutor> objectsAtPointWatcher = new NMSWatcher<OnObjectsAtPointListener, ObjectAtPointsExecutor>();
	private static ObjectAtPointsExecutor otpExecutor = new ObjectAtPointsExecutor();
	/**
	 * Shared across calls to onSearchEvent; every access is synchronized on this list.
	 */
	private static List<NMSGeoObject> mSearchList = new ArrayList<NMSGeoObject>();

	public static class ObjectAtPointsExecutor extends Executor {
		@Override
		public void processEvent(NMSAbstractListener listener, Object data) {
			((OnObjectsAtPointListener)listener).objectsAtPoint((List<NMSGeoObject>)data);
		}
	}

	public static class SearchEvent {
		public NMSGeoObjectSearchStatus status;
		public List<NMSGeoObject> list;
		/**
		 * The copy is what lets onSearchEvent clear mSearchList right after notifying, even when
		 * dispatch is posted to the main thread and runs later.
		 */
		public SearchEvent (NMSGeoObjectSearchStatus st, List<NMSGeoObject> l) {
			status = st;
			list = new ArrayList<NMSGeoObject>();
			list.addAll(l);
		}
	}

	public static class SearchExecutor extends Executor {

		@Override
		public void processEvent(NMSAbstractListener listener, Object data) {
			SearchEvent event = (SearchEvent)data;
			((OnSearchWithStatusListListener)listener).onSearchWithStatus(event.status, event.list);;
		}

	}

	public static void addListener(OnObjectsAtPointListener l) {
		objectsAtPointWatcher.addListener(l);
	}

	public static void removeListener(OnObjectsAtPointListener l) {
		objectsAtPointWatcher.removeListener(l);
	}

	public static void addListener(OnSearchWithStatusListListener l) {
		searchtWatcher.addListener(l);
	}

	public static void removeListener(OnSearchWithStatusListListener l) {
		searchtWatcher.removeListener(l);
	}

	/**
	 * data must be a List of NMSGeoObject, because ObjectAtPointsExecutor casts it without
	 * checking.
	 */
	public static void onObjectsAtPointEvent(Object data) {
		objectsAtPointWatcher.notifyChanged(otpExecutor, data);
	}

	/**
	 * Codes: 0 starts, 1 is in progress, 2 ends. For example, 0, then 1 with [a,b], then 2 with
	 * [c] sends Start [], InProgress [a,b] and End [a,b,c], then empties the list.
	 */
	public static void onSearchEvent(int type, Object data) {
		synchronized (mSearchList) {
			// Any other code also reports Start, but without clearing what has been collected.
			NMSGeoObjectSearchStatus status = NMSGeoObjectSearchStatus.NMSGeoObjectSearchStart;

			switch (type) {
			case 0:/*SearchStart*/
				mSearchList.clear();
				break;
			case 1:/*SearchInProgress*/
				status = NMSGeoObjectSearchStatus.NMSGeoObjectSearchInProgress;
				mSearchList.addAll((List<NMSGeoObject>)data);
				break;
			case 2:/*SearchEnd*/
				status = NMSGeoObjectSearchStatus.NMSGeoObjectSearchEnd;
				mSearchList.addAll((List<NMSGeoObject>)data);
				break;
			}

			searchtWatcher.notifyChanged(scExecutor, new SearchEvent(status, mSearchList));
			// Clearing after End means the next search starts empty even if no start event comes
			// first.
			if (status == NMSGeoObjectSearchStatus.NMSGeoObjectSearchEnd) {
				mSearchList.clear();
			}
		}
	}
}
