// Stand-in for the game's native library, written for this project: a Robolectric shadow of
// UtilActivity's native methods (Robolectric skips System.loadLibrary). It records each answer
// that the native side gets, in order, for a reader.
package com.qualedex.nativelib;

import com.qualedex.utils.UtilActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UtilActivity.class)
public class ShadowUtilActivity extends ShadowActivity {

    private static final LinkedBlockingQueue<List<Object>> mAnswers = new LinkedBlockingQueue<List<Object>>();

    @Implementation
    protected static void nativeResponseBilling(int type, int result, String data) {
        mAnswers.add(Arrays.<Object>asList(type, result, data));
    }

    @Implementation
    protected static void nativeResponseRequestData(int type, int result, Object[] data) {
        mAnswers.add(Arrays.<Object>asList(type, result, Arrays.asList(data)));
    }

    // Answers arrive on the GL thread: waits for the next one, null after 10 seconds.
    public static List<Object> nextAnswer() throws InterruptedException {
        return mAnswers.poll(10, TimeUnit.SECONDS);
    }

    @Resetter
    public static void reset() {
        mAnswers.clear();
    }
}
