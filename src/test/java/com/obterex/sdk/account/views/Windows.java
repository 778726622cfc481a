package com.obterex.sdk.account.views;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.R;
import com.obterex.stubs.GameServer;

import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/**
 * Works the account windows as a player does: through the shown dialogs' views.
 */
final class Windows {

    private Windows() {
    }

    /** Starts the game with no cached session: the delegate set, the session opened. */
    static SdkTestSupport.RecordingDelegate start(GameServer server, JSONObject account, JSONObject social)
            throws Exception {
        SdkTestSupport.startGame(SdkTestSupport.config(server, account, null, social));
        SdkTestSupport.RecordingDelegate delegate = new SdkTestSupport.RecordingDelegate();
        ObterexAccount.getInstance().setDelegate(delegate);
        ObterexAccount.getInstance().openSession();
        return delegate;
    }

    /** The window on top: the last dialog shown that is still open. */
    static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static Button button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the top window's button of this label, once it is there. */
    static void click(String label) throws InterruptedException {
        SdkTestSupport.await(() -> top() != null && button(top().getWindow().getDecorView(), label) != null);
        button(top().getWindow().getDecorView(), label).performClick();
    }

    /** Fills the top window's two inputs, once they are shown. */
    static void type(String first, String second) throws InterruptedException {
        SdkTestSupport.await(() -> top() != null
                && top().findViewById(R.id.fp__account_input_1).getVisibility() == View.VISIBLE);
        ((EditText) top().findViewById(R.id.fp__account_input_1)).setText(first);
        ((EditText) top().findViewById(R.id.fp__account_input_2)).setText(second);
    }

    static String message() {
        return ((TextView) top().findViewById(R.id.fp__account_message)).getText().toString();
    }

    static void awaitMessage(String part) throws InterruptedException {
        SdkTestSupport.await(() -> message().contains(part));
    }
}
