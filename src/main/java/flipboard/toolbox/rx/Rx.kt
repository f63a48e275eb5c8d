/*
 * Small RxJava adapters: a flatMap function that turns a nullable value into zero or one emission,
 * and observers that do nothing on any event, errors included.
 */
package flipboard.toolbox.rx

import rx.Observable
import rx.Observer
import rx.Subscriber
import rx.functions.Func1

/** For flatMap: drops null results. */
class ResultFilter<T> : Func1<T?, Observable<T>> {
    override fun call(result: T?): Observable<T> = if (result == null) Observable.empty() else Observable.just(result)
}

open class ObserverAdapter<T> : Observer<T> {
    override fun onCompleted() {}

    override fun onError(e: Throwable) {}

    override fun onNext(t: T) {}
}

class SimpleSubscriber<T> : Subscriber<T>() {
    override fun onCompleted() {}

    override fun onError(e: Throwable) {}

    override fun onNext(t: T) {}
}
