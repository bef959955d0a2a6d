/*
 * Abstract list base built on Kotlin's AbstractCollection; its single Companion instance supplies
 * bounds checks that throw IndexOutOfBoundsException naming the bad index and the size.
 */
package app.collections;

import java.util.List;

import kotlin.collections.AbstractCollection;

public abstract class AbstractImmutableList extends AbstractCollection implements List {

    public static final class Companion {
        public final void checkElementIndex(int index, int size) {
            if (index < 0 || index >= size) {
                throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
            }
        }

        /**
         * Unlike checkElementIndex, index equal to size passes here, so for size 3 the accepted
         * positions are 0 through 3.
         */
        public final void checkPositionIndex(int index, int size) {
            if (index < 0 || index > size) {
                throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
            }
        }

        private Companion() {
        }

    }

    public static final Companion Companion = new Companion();
}
