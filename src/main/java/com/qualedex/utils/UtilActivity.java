/*
 * Hosts the game in a GLSurfaceView whose renderer hands surface creation, resizing and every
 * frame to native code from the game library, and connects that native code to in-app billing. The
 * native side calls the static request methods, which go through the billing helper made in
 * onCreate. Answers come back through the two static senders, which queue the native callback onto
 * the GL thread. All of this goes through the two static fields, so onCreate must have run before
 * any of these static methods is called.
 */
package com.qualedex.utils;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class UtilActivity extends Activity {

    static {
        // Runs once when the class loads, before any native method can be called; if the library
        // is missing, loading the class fails with UnsatisfiedLinkError.
        System.loadLibrary("game");
    }

    /**
     * Static so that the static methods called from native code can reach them; they stay null
     * until onCreate, and each new activity instance overwrites both.
     */
    private static GLSurfaceView mGLView;
    private static MyBillingImpl mBilling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGLView = new GLSurfaceView(this);
        // GLSurfaceView calls these on its own render thread, so the native surface and draw
        // callbacks all run on the thread that holds the GL context.
        mGLView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                nativeOnSurfaceCreated();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                nativeOnSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                nativeOnDrawFrame();
            }
        });
        setContentView(mGLView);
        mBilling = new MyBillingImpl(this, getString(R.string.license_key));
    }

    boolean isConsumable(String productId) {
        // Reads the resource array on every call and needs an exact match; the test shows
        // coins_100 in the array and remove_ads not in it.
        return Arrays.asList(getResources().getStringArray(R.array.consumable_ids)).contains(productId);
    }

    boolean isNotConsumable(String productId) {
        return !isConsumable(productId);
    }

    /////////// CALLED BY THE NATIVE SIDE //////////

    // Response is sent through nativeResponseRequestData(2, ...).
    public static void requestProductData(String[] productIds) {
        // Copies the ids into a growable list; a null array throws NullPointerException here.
        mBilling.getProductDetails(new ArrayList<String>(Arrays.asList(productIds)));
    }

    // Response is sent through nativeResponseBilling(0, ...).
    public static void purchaseProduct(String productId) {
        mBilling.launchPurchaseFlow(productId);
    }

    // Response is sent through nativeResponseBilling(1, ...).
    public static void restorePurchases() {
        mBilling.queryPurchaseHistoryAsync();
    }

    /////////// ANSWERS TO THE NATIVE SIDE //////////

    static void sendNativeResponseBillingOnOpenGLThread(final int type, final int result, final String data) {
        // queueEvent runs the callback on the GL thread between frames, so native code gets
        // billing answers on the same thread as its draw calls, in the order they were queued.
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeResponseBilling(type, result, data);
            }
        });
    }

    /**
     * The data array reaches native code unchanged, on the GL thread, in the same way as the
     * billing answer.
     */
    static void sendNativeResponseRequestDataOnOpenGLThread(final int type, final int result, final Object[] data) {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeResponseRequestData(type, result, data);
            }
        });
    }

    private static native void nativeOnSurfaceCreated();

    private static native void nativeOnSurfaceChanged(int width, int height);

    private static native void nativeOnDrawFrame();

    private static native void nativeResponseBilling(int type, int result, String data);

    private static native void nativeResponseRequestData(int type, int result, Object[] data);
}
