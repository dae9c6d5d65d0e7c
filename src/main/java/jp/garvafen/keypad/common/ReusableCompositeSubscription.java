/*
 * Collects RxJava subscriptions so they can be dropped together, and keeps accepting new ones
 * afterwards.
 */
package jp.garvafen.keypad.common;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * A CompositeSubscription that takes new subscriptions again once it has been unsubscribed.
 */
public class ReusableCompositeSubscription {

    private CompositeSubscription subscriptions = new CompositeSubscription();

    public void add(Subscription subscription) {
        // An unsubscribed CompositeSubscription unsubscribes anything added to it at once, so a
        // fresh one is made first.
        if (subscriptions.isUnsubscribed()) {
            subscriptions = new CompositeSubscription();
        }
        subscriptions.add(subscription);
    }

    public void unsubscribe() {
        subscriptions.unsubscribe();
    }
}
