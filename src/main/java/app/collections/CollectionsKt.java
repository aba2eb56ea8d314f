/*
 * Joins iterables into text and copies them into collections or sets. joinToString resolves its
 * defaults from a bit mask, then hands off to joinTo with a fixed ", " separator and no transform.
 * toSet fills its LinkedHashSet through toCollection and returns an empty set, a singleton or a
 * hash set depending on size.
 */
package app.collections;

import app.files.FileUtils;

import app.functions.UnaryFunction;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class CollectionsKt extends CollectionsBase {
   /**
    * Writes prefix, then each element (preceded by separator from the second one on), then the
    * truncation marker if the limit was passed, then postfix. A negative limit means no limit.
    */
   public static final void joinTo(Iterable iterable, StringBuilder buffer, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, UnaryFunction transform) {
      FileUtils.checkParameterNotNull(iterable, "<this>");
      FileUtils.checkParameterNotNull(separator, "separator");
      FileUtils.checkParameterNotNull(prefix, "prefix");
      FileUtils.checkParameterNotNull(postfix, "postfix");
      FileUtils.checkParameterNotNull(truncated, "truncated");
      buffer.append(prefix);
      int count = 0;

      for (Object element : iterable) {
         ++count;
         // The separator goes in before the limit check. With elements a, b, c, limit 2, separator
         // ", " and marker "...", the text between prefix and postfix is "a, b, ...".
         if (count > 1) {
            buffer.append(separator);
         }

         if (limit >= 0 && count > limit) {
            break;
         }

         CharSequence it;
         // A transform overrides every built-in conversion, and its result must be a CharSequence.
         // Without one, a null element reaches StringBuilder.append, which writes "null", and a
         // Character is appended as a single char.
         if (transform != null) {
            it = (CharSequence) transform.invoke(element);
         } else if (element == null || element instanceof CharSequence) {
            it = (CharSequence) element;
         } else if (element instanceof Character) {
            buffer.append(((Character) element).charValue());
            continue;
         } else {
            it = String.valueOf(element);
         }

         buffer.append(it);
      }

      // count can only exceed limit when the loop broke early, so the marker appears only when
      // output was cut off.
      if (limit >= 0 && count > limit) {
         buffer.append(truncated);
      }

      buffer.append(postfix);
   }

   // Bits in defaults select default values: 2 prefix, 4 postfix, 8 limit, 16 truncated.
   public static String joinToString(Iterable iterable, String prefix, String postfix, int defaults) {
      String prefixText = (defaults & 2) != 0 ? "" : prefix;
      String postfixText = (defaults & 4) != 0 ? "" : postfix;
      // The value -1 turns the limit off. With bit 8 clear the limit is 0, so joinTo breaks on the
      // first element and writes only prefix, marker and postfix.
      int limit = (defaults & 8) != 0 ? -1 : 0;
      String truncated = (defaults & 16) != 0 ? "..." : null;
      FileUtils.checkParameterNotNull(iterable, "<this>");
      FileUtils.checkParameterNotNull(prefixText, "prefix");
      FileUtils.checkParameterNotNull(postfixText, "postfix");
      FileUtils.checkParameterNotNull(truncated, "truncated");

      StringBuilder builder = new StringBuilder();
      joinTo(iterable, builder, ", ", prefixText, postfixText, limit, truncated, null);
      String result = builder.toString();
      FileUtils.checkValueNotNull(result, "joinTo(StringBuilder(), \u2026ed, transform).toString()");
      return result;
   }

   /**
    * Elements are added in iteration order; whether duplicates are kept depends on destination's
    * add.
    */
   public static final void toCollection(Iterable iterable, AbstractCollection destination) {
      FileUtils.checkParameterNotNull(iterable, "<this>");

      for (Object element : iterable) {
         destination.add(element);
      }

   }

   /**
    * An empty input returns the shared empty set and one element returns an immutable
    * singleton. Otherwise the result is a LinkedHashSet in iteration order, with duplicates
    * collapsed. A non-collection is copied first, and the result's shape is then chosen by size.
    */
   public static final Set toSet(Iterable iterable) {
      FileUtils.checkParameterNotNull(iterable, "<this>");
      if (iterable instanceof Collection) {
         switch (((Collection) iterable).size()) {
            case 0:
               return Collections.emptySet();
            case 1: {
               // A List supplies its element by index; any other collection supplies it through
               // its iterator.
               Set single = Collections.singleton(iterable instanceof List ? ((List) iterable).get(0) : iterable.iterator().next());
               FileUtils.checkValueNotNull(single, "singleton(element)");
               return single;
            }
            default:
               // The shape is chosen from the input's size before copying. A list holding x twice
               // therefore yields a one-element LinkedHashSet, not a singleton.
               LinkedHashSet result = new LinkedHashSet(FileUtils.hashCapacity(((Collection) iterable).size()));
               toCollection(iterable, result);
               return result;
         }
      } else {
         LinkedHashSet result = new LinkedHashSet();
         toCollection(iterable, result);
         // Here the size is known only after copying, so duplicates have already collapsed: an
         // iterable yielding x, x returns a singleton.
         switch (result.size()) {
            case 0:
               return Collections.emptySet();
            case 1: {
               Set single = Collections.singleton(result.iterator().next());
               FileUtils.checkValueNotNull(single, "singleton(element)");
               return single;
            }
            default:
               return result;
         }
      }
   }
}
