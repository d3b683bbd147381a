/*
 * Runnable that calls one of two MainActivity static methods with the held activity and argument,
 * chosen by the action code.
 */
package app.pricing;

import ai.jalrotro.blindvpn.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MainDispatchRunnable implements Runnable {
        public final int action;
        public final MainActivity activity;
        public final Object argument;
        public MainDispatchRunnable(MainActivity mainActivity, Object object, int category) {
            this.action = category;
            this.activity = mainActivity;
            this.argument = object;
        }

        @Override
        public final void run() {
            switch (this.action) {
                case 0: {
                    MainActivity.runPassOrderDispatch(this.activity, (String)this.argument);
                    return;
                }
            }
            // Every action other than 0 shows the disclosure dialog, so the argument must then be
            // a Function1; for action 0 it must be a String, or the cast throws.
            MainActivity.runDisclosureDialog(this.activity, (Function1<Boolean, Unit>) this.argument);
        }
    }
