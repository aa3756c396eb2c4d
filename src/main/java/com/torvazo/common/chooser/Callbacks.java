/*
 * Nests small generic callback interfaces; Callbacks itself declares only run(), so any
 * implementation is a no-argument action.
 */
package com.torvazo.common.chooser;

public interface Callbacks {

    interface Supplier<R> {
        R get();
    }

    interface Predicate<T> {
        boolean test(T t);
    }

    interface Condition {
        boolean check();
    }

    interface BiConsumer<T, U> {
        void accept(T t, U u);
    }

    interface Consumer<T> {
        void accept(T t);
    }

    void run();
}
