package com.jaltalio.hlddz.shellhelper;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AndroidLogcatCatch {
  private static String m_Tag = "AndroidLogcatCatch";

  // Get all of the logs currently in the logcat buffer.
  public static String catchEntireLog() {
    // "-d" makes logcat dump the buffer and exit, so the read loop in getLog ends.
    return getLog(new String[] {"logcat", "-d"}, "Entire", "");
  }

  // Only get unity logs.
  public static String catchUnityLog() {
    return getLog(new String[] {"logcat", "-d", "-s", "Unity"}, "Unity", "");
  }

  // Only get unity shader logs.
  public static String catchUnityShaderLog() {
    // No shell runs the command, so the lines are filtered here.
    return getLog(new String[] {"logcat", "-d", "-s", "Unity"}, "UnityShader", "shader");
  }


  // Clear all of the logs buffered so far.
  public static boolean clearPreviousLog() {
    Log.i(m_Tag, "logcat clear previous log.");
    try {
      // Returns true as soon as the process starts. It does not wait for the buffer to actually be
      // cleared.
      Runtime.getRuntime().exec("logcat -c");
      return true;
    } catch (IOException exception) {
      Log.e(m_Tag, String.format("logcat -c failed. Throw exception: "), exception);
      return false;
    }
  }


  // Get other customized logs
  public static String catchCustomLog(String command, String logMarkDescription) {
    // Only commands beginning with "logcat" are run. Anything else is logged and yields an empty
    // string.
    if (command.startsWith("logcat")) {
      return getLog(command.split("\\s+"), logMarkDescription, "");
    }
    else {
      Log.e(m_Tag, String.format("logcat command invalid: %s", command));
      return "";
    }
  }


  /**
   * Returns the output lines that contain filter ("" keeps all), each ending in "\n". Returns "" on
   * IOException, which looks the same as empty output.
   */
  private static String getLog(String[] command, String logMarkDescription, String filter) {
    Log.i(m_Tag, String.format("get %s log.", logMarkDescription));
    try {
      Process _process = Runtime.getRuntime().exec(command);
      BufferedReader _bufferedReader = new BufferedReader(new InputStreamReader(_process.getInputStream()));
      String _line;
      StringBuilder _logBuilder = new StringBuilder();

      // readLine blocks until the process closes its output, so a custom command without "-d"
      // never returns.
      while ((_line = _bufferedReader.readLine()) != null) {
        if (_line.contains(filter)) {
          _logBuilder.append(_line);
          _logBuilder.append("\n");
        }
      }
      _bufferedReader.close();
      _process.destroy();
      Log.i(m_Tag, String.format("get %s log successfully.", logMarkDescription));
      return _logBuilder.toString();
    }
    catch (IOException exception) {
      Log.e(m_Tag, String.format("get %s log failed. Throw exception: ", logMarkDescription), exception);
      return "";
    }
  }

  public static String getMessage() {
    return "Test: Hello from AndroidShellHelper.AndroidLogcatCatch!";
  }
}
