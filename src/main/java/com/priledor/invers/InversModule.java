/*
 * Exposes helpers to React Native JavaScript under the name InversAndroid. They turn a base64
 * token and a base64 HMAC key into signed base64 command strings. Each command method decodes both
 * inputs, takes the four-byte mask of one fixed action from Command, signs it with
 * Tools.generateSafeCommand and returns the base64 of the 20-byte result through the callback.
 * convertTokenToStringsArray instead splits a decoded token into length-prefixed chunks with
 * Tools.divideArray. No state is kept between calls.
 */
package com.priledor.invers;

import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import java.util.List;

/**
 *
 * Main preparation Model which can be callbacked to JS
 *
 */
public class InversModule extends ReactContextBaseJavaModule {

    private static final String TAG = "InversModule";

    public InversModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * The callback receives a single argument: the array of chunk strings, in the order
     * Tools.divideArray produced them. Each string decodes to at most 20 bytes, which is the
     * 2-byte prefix plus up to 18 token bytes.
     */
    @ReactMethod
    public void convertTokenToStringsArray(String token, Callback errorCallback) {
        List<byte[]> tokenInArray = Tools.divideArray(base64ToData(token));

        WritableArray writableToken = Arguments.createArray();

        for (byte[] item : tokenInArray) {
            writableToken.pushString(dataToBase64(item));
        }

        errorCallback.invoke(writableToken);
    }

    @ReactMethod
    public void getUnlockString(String token, String key, Callback errorCallback) {
        // A null or empty token or key ends the call without invoking the callback, so JavaScript
        // gets no reply in that case.
        if(token == null || token.isEmpty() || key == null || key.isEmpty())
            return;

        byte[] tokenBytes = base64ToData(token);
        byte[] keyBytes = base64ToData(key);

        byte[] safeCommand = Tools.generateSafeCommand(Command.UNLOCK.toByteArray(), tokenBytes, keyBytes);

        errorCallback.invoke(dataToBase64(safeCommand));
    }

    @ReactMethod
    public void getImmobilizerUnlockString(String token, String key, Callback errorCallback) {
        // Base64.decode throws IllegalArgumentException on malformed input, which leaves the
        // method before the callback runs.
        byte[] tokenBytes = base64ToData(token);
        byte[] keyBytes = base64ToData(key);

        byte[] safeCommand = Tools.generateSafeCommand(Command.IMMOBILIZER_UNLOCK.toByteArray(), tokenBytes, keyBytes);

        errorCallback.invoke(dataToBase64(safeCommand));
    }

    @ReactMethod
    public void getImmobilizerLockString(String token, String key, Callback errorCallback) {
        byte[] tokenBytes = base64ToData(token);
        byte[] keyBytes = base64ToData(key);

        byte[] safeCommand = Tools.generateSafeCommand(Command.IMMOBILIZER_LOCK.toByteArray(), tokenBytes, keyBytes);

        errorCallback.invoke(dataToBase64(safeCommand));
    }



    @ReactMethod
    public void getCentralLockOpenString(String token, String key, Callback errorCallback) {
        byte[] tokenBytes = base64ToData(token);
        byte[] keyBytes = base64ToData(key);

        byte[] safeCommand = Tools.generateSafeCommand(Command.CENTRAL_LOCK_OPEN.toByteArray(), tokenBytes, keyBytes);

        errorCallback.invoke(dataToBase64(safeCommand));
    }

    @ReactMethod
    public void getCentralLockCloseString(String token, String key, Callback errorCallback) {
        byte[] tokenBytes = base64ToData(token);
        byte[] keyBytes = base64ToData(key);

        byte[] safeCommand = Tools.generateSafeCommand(Command.CENTRAL_LOCK_CLOSE.toByteArray(), tokenBytes, keyBytes);

        errorCallback.invoke(dataToBase64(safeCommand));
    }

    @ReactMethod
    public void getLockString(String token, String key, Callback errorCallback) {
        byte[] tokenBytes = base64ToData(token);
        byte[] keyBytes = base64ToData(key);

        byte[] safeCommand = Tools.generateSafeCommand(Command.LOCK.toByteArray(), tokenBytes, keyBytes);

        errorCallback.invoke(dataToBase64(safeCommand));
    }

    /**
     * A null array becomes an empty string. generateSafeCommand returns null when its HMAC step
     * throws, so that failure reaches JavaScript as "". With Base64.DEFAULT the encoder also
     * inserts line terminators, including one at the end.
     */
    private String dataToBase64(byte[] data) {
        String base64String = "";
        if(data != null) {
            base64String = Base64.encodeToString(data, Base64.DEFAULT);
        }

        return base64String;
    }

    private byte[] base64ToData(String base64String) {
        return Base64.decode(base64String, Base64.DEFAULT);
    }

    /**
     * JavaScript looks this module up under the returned name in NativeModules.
     */
    @Override
    public String getName() {
        return "InversAndroid";
    }
}
