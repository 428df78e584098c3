/*
 * Adapts a Firebase one-shot read into an RxJava Observable that emits one DataSnapshot and
 * completes, or errors if the read is cancelled.
 */
package com.beldario.cityguides.helper;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RxFirebaseDatabase {

    /**
     * Create an observable which will emit a single DataSnapshot of the query
     *
     * @param query database query
     * @return observable
     */
    @NonNull
    public static Observable<DataSnapshot> observeSingleValueEvent(@NonNull final Query query) {
        // Logs the thread that builds the Observable, not the one that later subscribes.
        Log.d("ThreadTest", "observeSingleValueEvent: "+Thread.currentThread().getName());
        return Observable.create(new ObservableOnSubscribe<DataSnapshot>() {
            @Override
            public void subscribe(final ObservableEmitter<DataSnapshot> observableEmitter) {
                // The listener is attached inside subscribe, so each subscriber starts its own
                // read and nothing is fetched before subscription.
                query.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Log.d("ThreadTest", "onDataChange: "+Thread.currentThread().getName());
                        // Exactly one snapshot is emitted, then the stream completes.
                        observableEmitter.onNext(dataSnapshot);
                        observableEmitter.onComplete();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Log.d("ThreadTest", "onCancelled: "+Thread.currentThread().getName());
                        // Once the subscriber has disposed, the cancellation is not delivered.
                        if (!observableEmitter.isDisposed()) {
                            // Only the error's message text is carried into the RuntimeException.
                            observableEmitter.onError(new RuntimeException(databaseError.getMessage()));
                            observableEmitter.onComplete();
                        }
                    }
                });
            }
        });
    }
}
