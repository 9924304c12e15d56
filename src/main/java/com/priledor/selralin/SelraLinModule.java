/*
 * Bridges the KeylessClient SDK to React Native JavaScript under the name SelraLinAndroid.
 * JavaScript calls initSelraLinModule first, then connectBLE with a token, then checkOut, lock or
 * unlock. SDK results return through the delegate methods and reach JavaScript only as bleInfo
 * events carrying name, value and sdkMessage strings. The client, the last connect token and the
 * last requested action label persist between calls.
 */
package com.priledor.selralin;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selralin.keyless.AndroidLogger;
import com.selralin.keyless.Error;
import com.selralin.keyless.KeylessClient;
import com.selralin.keyless.KeylessClientDelegate;
import com.selralin.keyless.Operation;
import com.selralin.keyless.statusdataerror.StatusDataError;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SelraLinModule extends ReactContextBaseJavaModule implements KeylessClientDelegate {
    final static String TAG = "SelraLinModule";
    /**
     * This is null until initSelraLinModule runs. Every other bridge method dereferences it, so
     * calling them earlier throws NullPointerException.
     */
    private KeylessClient keylessClient;
    /**
     * Holds the token passed to the last connect. checkOut, lock and unlock reuse it, and
     * connectBLE compares against it to tell whether the open connection belongs to another token.
     */
    private String keylessToken;
    /**
     * Holds the label of the most recent request, sent as the event value by
     * onClientOperationsSucceed.
     */
    private String command;

    public SelraLinModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Events go out through the device event emitter, so JavaScript listeners subscribe to
     * "bleInfo" and branch on the name field.
     */
    private void sendEventsToJs(String eventName, String value, String sdkMessage) {
        WritableMap params = Arguments.createMap();
        params.putString("name", eventName);
        params.putString("value", value);
        params.putString("sdkMessage", sdkMessage);

        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("bleInfo", params);
    }

    @ReactMethod
    public void initSelraLinModule() {
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        // The null check stops repeat calls from replacing the client and its delegate.
        if (keylessClient == null) {
            keylessClient = new KeylessClient(reactApplicationContext, new AndroidLogger());
            keylessClient.setDelegate(this);
        }
    }

    @ReactMethod
    public void connectBLE(String token) {
        // A connection opened with a different token is closed first. Connectivity is then checked
        // again, so a connection for the same token is reused and reported as connected at once.
        if (keylessClient.isConnected() && !token.equals(keylessToken)) {
            keylessClient.disconnect();
        }

        if (keylessClient.isConnected()) {
            sendEventsToJs("connected", "", "");
        } else {
            // "connected" is not sent here; it arrives later through onClientConnect.
            sendEventsToJs("scanning", "", "");
            keylessToken = token;
            keylessClient.connect(token);
        }
    }

    @ReactMethod
    public void checkOut() {
        if (keylessClient.isConnected()) {
            // The label is set before execute so that the success callback reports it.
            command = "checkOut";
            Set<Operation> operation = new HashSet<>(Arrays.asList(Operation.CHECK_OUT));
            // Each set is built from the Operation constants, and lock and unlock also pass
            // CHECK_IN with their action.
            keylessClient.execute(operation, keylessToken);
        } else {
            sendEventsToJs("disconnected", "", "");
        }
    }

    @ReactMethod
    public void lock() {
        if (keylessClient.isConnected()) {
            command = "lock";
            Set<Operation> operations =  new HashSet<>(Arrays.asList(Operation.CHECK_IN, Operation.LOCK, Operation.IGNITION_INHIBIT));
            keylessClient.execute(operations, keylessToken);
        } else {
            sendEventsToJs("disconnected", "", "");
        }
    }

    @ReactMethod
    public void unlock() {
        if (keylessClient.isConnected()) {
            command = "unlock";
            Set<Operation> operations =  new HashSet<>(Arrays.asList(Operation.CHECK_IN, Operation.UNLOCK_ALL, Operation.IGNITION_ENABLE));
            keylessClient.execute(operations, keylessToken);
        } else {
            sendEventsToJs("disconnected", "", "");
        }
    }

    @ReactMethod
    public void disconnect() {
        command = "disconnect";
        keylessClient.disconnect();
        // This event is sent immediately, without waiting for the SDK to confirm the disconnect.
        sendEventsToJs("disconnected", "", "");
    }

    @ReactMethod
    public void isConnected(Callback errorCallback) {
        // The callback is Node-style: a null error comes first, then the connection flag.
        errorCallback.invoke(null, keylessClient.isConnected());
    }

    @Override
    public void onClientConnect(KeylessClient keylessClient) {
        sendEventsToJs("connected", "", "");
    }

    @Override
    public void onClientDisconnectedUnexpectedly(KeylessClient keylessClient, Error error) {
        sendEventsToJs("commandFailed", error.toString(), "");
    }

    public void onCommandFailed(Operation command, Error error) {
        // The cast requires the SDK error to be a StatusDataError. The event value joins the
        // operation name with the error text, and sdkMessage carries the error list.
        StatusDataError sdkError = (StatusDataError) error;
        sendEventsToJs("commandFailed", command.toString() + error.toString(), sdkError.getErrorList().toString());
    }

    public void onCommandSucceed(Operation command) {
        sendEventsToJs("commandSuccess", command.toString(), "");
    }

    @Override
    public void onClientOperationsFailed(Set<? extends Operation> operations, Error error) {
        StatusDataError sdkError = (StatusDataError) error;
        sendEventsToJs("commandFailed", operations.toString() + error.toString(), sdkError.getErrorList().toString());
    }

    @Override
    public void onClientOperationsSucceed() {
        sendEventsToJs("commandSuccess", command, "");
    }

    @Override
    public String getName() {
        return "SelraLinAndroid";
    }
}
