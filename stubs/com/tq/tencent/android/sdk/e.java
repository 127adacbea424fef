/*
 * Stand-in for the game-hall SDK's entry class (com.tq.tencent.android.sdk.e), which cannot be had
 * here. a() opens a hall session, b() names the current one and b(session) hands it to the hall;
 * each call is recorded in `calls` and logged instead of reaching a hall app.
 */
package com.tq.tencent.android.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class e {
    /** Every call, in order, e.g. "a()" then "b(session-1)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static int sSession = 0;

    private static void record(String call) {
        calls.add(call);
        Log.i("HallSdk", call);
    }

    public static void a() {
        sSession++;
        record("a()");
    }

    public static String b() {
        return "session-" + sSession;
    }

    public static void b(String session) {
        record("b(" + session + ")");
    }
}
