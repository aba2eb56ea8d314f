/*
 * Passes the full text to the owning list fragment after each edit. Variant 0 calls
 * OfflineMapListFragment.applySearch; any other variant calls WaypointListFragment.applyFilter.
 * Both calls get a null first argument, and the fragment must match the variant.
 */
package app.ui2;

import android.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.fragment.app.ListFragment;

public final class SearchTextWatcher implements TextWatcher {
   public final int variant;
   public final ListFragment listFragment;

   public SearchTextWatcher(ListFragment listFragment, int variant) {
      this.variant = variant;
      this.listFragment = listFragment;
   }

   @Override
   public final void afterTextChanged(Editable editable) {
      switch(this.variant) {
      case 0:
         ((OfflineMapListFragment)this.listFragment).applySearch(null, editable.toString());
         break;
      default:
         ((WaypointListFragment)this.listFragment).applyFilter((SearchView)null, editable.toString());
      }

   }

   /**
    * Only the text after the change is used, so this hook and the next do nothing.
    */
   @Override
   public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
   }

   @Override
   public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
   }
}
