package com.priledor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.selralin.godevice.GoDevice;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The start, not a test: under Robolectric, the Android host here, it launches MainActivity
 * through MainApplication, switches the phone's Bluetooth on and plays the JavaScript side from
 * the file named by the system property "calls", one `Module.method arg …` a line (an argument
 * `@file` stands for that file's text) and the hosts' events that hostAction names. The GO device
 * stand-in is the phone's only peer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    // Set before MainActivity is built, so the app finds BLE and an enabled adapter from its
    // start.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
    bluetooth.setEnabled(true);
    bluetooth.setIsMultipleAdvertisementSupported(true);

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ReactApplicationContext context = activity.getReactContext();
    System.out.println("main component: " + activity.getMainComponentName());
    System.out.println("native modules: " + context.getNativeModules().keySet());
    // Events emitted during setup, before this line, go to ReactApplicationContext's default
    // emitter, which drops them.
    context.setEventEmitter((eventName, data) -> System.out.println(eventName + ": " + data));
    Callback printer = values -> System.out.println("callback: " + Arrays.toString(values));

    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      String[] words = line.trim().split("\\s+");
      // A blank line splits to one empty word and is skipped, as is a line starting with #.
      if (words[0].isEmpty() || words[0].startsWith("#")) continue;
      System.out.println("> " + words[0]);
      if (hostAction(words[0])) continue;
      String[] name = words[0].split("\\.");
      NativeModule module = context.getNativeModules().get(name[0]);
      Method method = Arrays.stream(module.getClass().getMethods())
          .filter(m -> m.getName().equals(name[1]) && m.isAnnotationPresent(ReactMethod.class))
          .findFirst().orElseThrow();
      Object[] args = new Object[method.getParameterCount()];
      for (int i = 0, word = 1; i < args.length; i++) {
        // Callback parameters take the printer and use no word; the rest take the next words in
        // order, as strings. For example, m(String, Callback) on "M.m x" gets x and the printer.
        if (method.getParameterTypes()[i] == Callback.class) {
          args[i] = printer;
        } else {
          String arg = words[word++];
          args[i] = arg.startsWith("@") ? Files.readString(Paths.get(arg.substring(1))).trim() : arg;
        }
      }
      method.invoke(module, args);
      // Runs what was posted to the main looper, the GO device's replies included, before the next
      // line is read.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The hosts' own events: `Bluetooth.off` on the phone, `GoDevice.disconnect` on the device. */
  private static boolean hostAction(String action) {
    if (action.equals("Bluetooth.off")) {
      shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
      // The adapter already reports off when the broadcast goes out, so receivers that query it
      // agree with STATE_OFF.
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
          .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    } else if (action.equals("GoDevice.disconnect")) {
      GoDevice.disconnect();
    } else {
      return false;
    }
    shadowOf(Looper.getMainLooper()).idle();
    return true;
  }
}
