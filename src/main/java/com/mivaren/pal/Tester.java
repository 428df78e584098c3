/*
 * Runs the platform-abstraction test suite in native code. The static block loads the pal-tester
 * and engine libraries once, when the class initializes. TestPal builds a Pal asynchronously; on
 * success it runs InvokePalTests on a new thread and reports the native error count to the
 * listener, and on a failed build it reports a count of 1.
 */
package com.mivaren.pal;

import android.content.Context;

import com.mivaren.context.Diag;

public class Tester {

    private static final String LOG_AREA = "PalTester";

    public interface TestEventListener {
        void OnCompleted(int errorCount);
    }

    /**
     * Returns the number of failures, which is passed straight to OnCompleted.
     */
    private static native int InvokePalTests(ClassLoader cLoader, Pal pal);

    static {

        Diag.d(LOG_AREA, "Loading pal-tester from '" + System.getProperty("java.library.path") + "'");
        // pal-tester is loaded before engine; a missing library throws UnsatisfiedLinkError and
        // the class fails to initialize.
        System.loadLibrary("pal-tester");
        System.loadLibrary("engine");
        Diag.d(LOG_AREA, "load complete");
    }

    public static void TestPal(final Context ctx, final TestEventListener listener) {

        Pal.Build(ctx, new Pal.BuildCb() {

            @Override
            public void OnFail(int errorCount, String reason) {

                // errorCount and reason are ignored; for any build failure the listener sees 1.
                listener.OnCompleted(1);
                Diag.d(LOG_AREA, "Pal build failed");
            }

            @Override
            public void OnSuccess(final Pal pal) {

                // The tests run synchronously inside the native call, so they are moved off the
                // callback's thread; OnCompleted is therefore called on this new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Diag.d(LOG_AREA, "Invoking pal tests");
                        int errorCount = InvokePalTests(ctx.getClassLoader(), pal);
                        listener.OnCompleted(errorCount);
                        Diag.d(LOG_AREA, "Pal tests completed");

                    }
                }).start();
            }
        });
    }
}
