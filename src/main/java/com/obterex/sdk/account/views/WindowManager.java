/*
 * Shows the account module's windows as a stack of dialogs on the game's current activity, with
 * the last list entry as the visible top. Each show method pushes a window and fills it with
 * inputs and buttons whose clicks call ObterexAccount. The on... methods take ObterexAccount's
 * results back to the window that asked, closing it, rewinding to it or writing a message into it.
 * Buttons that depend on the available account types are added later, when the asynchronous type
 * look-up answers, and only if that window is still open. Every method touches views, so calls
 * belong on the main thread.
 */
package com.obterex.sdk.account.views;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.account.R;
import com.obterex.sdk.utils.ContextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The account module's windows: a stack of dialogs over the game's current activity, hidden while
 * the game is paused. Results of ObterexAccount are shown in the window that asked for them.
 */
public class WindowManager {

    /**
     * One shared instance, so the stack is the same for every caller of getInstance.
     */
    private static final WindowManager instance = new WindowManager();

    public static WindowManager getInstance() {
        return instance;
    }

    /**
     * Tags each window so that find can locate it by purpose rather than by position.
     */
    private enum Kind { Login, EmailSignIn, ResetPassword, UserCenter, Bind, SwitchAccount, ChangePassword, Prompt }

    /** One window: a title, a message line, up to two inputs and a column of buttons. */
    private static class Screen {
        Kind kind;
        Dialog dialog;
        TextView message;
        EditText first;
        EditText second;
        LinearLayout buttons;
        /** The back or close button; the other buttons go above it. */
        Button close;
    }

    /** Called with each available account type, in the enum's order. */
    private interface TypeFiller {
        void add(ObterexAccountType type);
    }

    /**
     * push appends, so the last entry is the top window.
     */
    private final List<Screen> stack = new ArrayList<Screen>();

    private static ObterexAccount account() {
        return ObterexAccount.getInstance();
    }

    public void showLogin() {
        // The type buttons appear only after getAvailableAccountTypes answers, so the window first
        // shows with no buttons.
        final Screen s = push(Kind.Login, R.string.fp__account_login_title);
        // Each type is placed by its group. The guest group creates an express account at once,
        // the email group opens the sign-in form, and social types log in with that type directly;
        // other groups get no button.
        fillWithTypes(s, type -> {
            switch (type.getGroup()) {
                case Express:
                    button(s, text(R.string.fp__account_play_as_guest), v -> account().createNewExpressAccount());
                    break;
                case Email:
                    button(s, text(R.string.fp__account_sign_in_with, label(type)), v -> showEmailSignIn());
                    break;
                case Social:
                    button(s, text(R.string.fp__account_sign_in_with, label(type)), v -> account().login(type));
                    break;
                default:
                    break;
            }
        });
    }

    private void showEmailSignIn() {
        final Screen s = push(Kind.EmailSignIn, R.string.fp__account_sign_in);
        input(s.first, R.string.fp__account_email_hint);
        input(s.second, R.string.fp__account_password_hint);
        // Sign-in and register both read the two fields at click time, so whatever is typed when
        // the button is pressed is what gets sent.
        button(s, text(R.string.fp__account_sign_in), v -> account().login(ObterexAccountType.Email, credentials(s)));
        button(s, text(R.string.fp__account_register), v -> account().register(value(s.first), value(s.second)));
        // Passes the typed email on, so the reset window opens prefilled.
        button(s, text(R.string.fp__account_forgot_password), v -> showResetPassword(value(s.first)));
        back(s, R.string.fp__account_back);
    }

    private void showResetPassword(String email) {
        final Screen s = push(Kind.ResetPassword, R.string.fp__account_reset_password);
        input(s.first, R.string.fp__account_email_hint);
        s.first.setText(email);
        button(s, text(R.string.fp__account_send), v -> account().resetPassword(value(s.first)));
        back(s, R.string.fp__account_back);
    }

    public void showBind() {
        final Screen s = push(Kind.Bind, R.string.fp__account_bind);
        // Back on the forced bind window finishes the login, as a failed forced bind does.
        s.close = button(s, text(R.string.fp__account_back), v -> {
            close(s);
            account().onBindCancel();
        });
        fillWithTypes(s, type -> {
            ObterexSession session = account().getSession();
            // The email form is offered only while the session has no email. Social types are
            // offered except the one already signed in with.
            if (type == ObterexAccountType.Email && session.getEmail() == null) {
                input(s.first, R.string.fp__account_email_hint);
                input(s.second, R.string.fp__account_password_hint);
                button(s, text(R.string.fp__account_bind_with, label(type)), v -> account().bind(type, credentials(s)));
            } else if (type.getGroup() == ObterexAccountType.Group.Social && type != session.getAccountType()) {
                button(s, text(R.string.fp__account_bind_with, label(type)), v -> account().bind(type));
            }
        });
    }

    public void showUserCenter() {
        fillUserCenter(push(Kind.UserCenter, R.string.fp__account_user_center), null);
    }

    private void fillUserCenter(Screen s, String status) {
        final ObterexAccount account = account();
        ObterexSession session = account.getSession();
        String info = text(R.string.fp__account_user_info, session.getFpid(), label(session.getAccountType()));
        // The status line, when given, goes under the user info, for example the bound message
        // after a successful bind.
        say(s, status == null ? info : info + "\n" + status);
        // Clears the old buttons and the close reference, so a refill appends its buttons afresh
        // in the order below rather than above a stale close button.
        s.buttons.removeAllViews();
        s.close = null;
        if (account.isEnableBindAccountInUserCenter()) {
            button(s, text(R.string.fp__account_bind), v -> showBind());
        }
        if (account.isEnableSwitchAccountInUserCenter()) {
            button(s, text(R.string.fp__account_switch), v -> showSwitchAccount());
        }
        if (account.isEnableChangePassword() && session.getAccountType() == ObterexAccountType.Email) {
            button(s, text(R.string.fp__account_change_password), v -> showChangePassword());
        }
        if (account.isEnableLogoutInUserCenter()) {
            button(s, text(R.string.fp__account_logout), v -> account.logout());
        }
        if (account.isEnableFanpage()) {
            button(s, text(R.string.fp__account_fanpage), v -> ContextUtils.getCurrentActivity()
                    .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(account.getFanpageUrl()))));
        }
        // The close button is always added last. It closes all windows, tells the account, and
        // then runs ObterexAccount's queued jobs.
        button(s, text(R.string.fp__account_close), v -> {
            closeAll();
            account.onCloseUserCenter();
            account.runJobsInQueue();
        });
    }

    private void showSwitchAccount() {
        final Screen s = push(Kind.SwitchAccount, R.string.fp__account_switch);
        // Back is added first, so the type buttons go above it.
        back(s, R.string.fp__account_back);
        fillWithTypes(s, type -> {
            // switchAccount logs in with the type alone, which an email sign-in cannot do.
            if ((type == ObterexAccountType.Express || type.getGroup() == ObterexAccountType.Group.Social)
                    && type != account().getSession().getAccountType()) {
                button(s, text(R.string.fp__account_switch_to, label(type)), v -> account().switchAccount(type));
            }
        });
    }

    private void showChangePassword() {
        final Screen s = push(Kind.ChangePassword, R.string.fp__account_change_password);
        input(s.first, R.string.fp__account_old_password_hint);
        // Only the old password field is given the masked password input type here.
        s.first.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input(s.second, R.string.fp__account_new_password_hint);
        button(s, text(R.string.fp__account_change_password),
                v -> account().changePassword(value(s.first), value(s.second)));
        back(s, R.string.fp__account_back);
    }

    public void showSwitchToBoundAccount() {
        prompt(R.string.fp__account_relogin_message, R.string.fp__account_relogin, () -> account().socialReLogin(),
                R.string.fp__account_not_now, () -> account().onSwitchToSocialLoginCancel());
    }

    public void showAccountMismatch() {
        prompt(R.string.fp__account_mismatch_message, R.string.fp__account_continue,
                () -> account().onAccountMismatchContinue(),
                R.string.fp__account_cancel, () -> account().onAccountMismatchCancel());
    }

    /** A question with two answers; either closes the window before its call runs. */
    private void prompt(int question, int yes, final Runnable onYes, int no, final Runnable onNo) {
        final Screen s = push(Kind.Prompt, question);
        button(s, text(yes), v -> {
            // Each answer closes the prompt before its call runs, so any window that call opens
            // goes onto a stack without the prompt.
            close(s);
            onYes.run();
        });
        button(s, text(no), v -> {
            close(s);
            onNo.run();
        });
    }

    public void onLoginSuccess() {
        closeAll();
    }

    public void onLoginError(ObterexError error) {
        // Writes into the top window; it needs at least one open window, because an empty stack
        // makes get throw.
        say(stack.get(stack.size() - 1), errorText(error));
    }

    public void onBindAccountSuccess() {
        // With the user center open, the windows above it are closed and it is rebuilt with the
        // bound message; otherwise the whole stack closes.
        Screen center = find(Kind.UserCenter);
        if (center == null) {
            closeAll();
        } else {
            backTo(center);
            fillUserCenter(center, text(R.string.fp__account_bound));
        }
    }

    public void onBindAccountError(ObterexError error) {
        Screen center = find(Kind.UserCenter);
        Screen bind = find(Kind.Bind);
        // If neither window is open, the error is not shown anywhere.
        if (center != null) {
            backTo(center);
            fillUserCenter(center, errorText(error));
        } else if (bind != null) {
            say(bind, errorText(error));
        }
    }

    /** Logging out closes the user center, so its held-back result goes to the game now. */
    public void onLogout() {
        closeAll();
        account().runJobsInQueue();
    }

    public void onChangePasswordPending(String fpid) {
        // find returns null when no such window is open, and say then throws, so these four
        // handlers expect their window to be on the stack.
        say(find(Kind.ChangePassword), text(R.string.fp__account_password_changed));
    }

    public void onChangePasswordError(ObterexError error) {
        say(find(Kind.ChangePassword), errorText(error));
    }

    public void onResetPasswordPending(String fpid) {
        say(find(Kind.ResetPassword), text(R.string.fp__account_reset_sent));
    }

    public void onResetPasswordError(ObterexError error) {
        say(find(Kind.ResetPassword), errorText(error));
    }

    public boolean isMainLoginInStack() {
        return find(Kind.Login) != null;
    }

    public boolean isUserCenterInStack() {
        return find(Kind.UserCenter) != null;
    }

    public boolean isChangePasswordInStack() {
        return find(Kind.ChangePassword) != null;
    }

    public boolean isResetPasswordInStack() {
        return find(Kind.ResetPassword) != null;
    }

    public int getStackSize() {
        return stack.size();
    }

    public void onPause() {
        // Hiding keeps the dialogs and the stack intact, so onResume can show the same windows
        // again in stack order.
        for (Screen s : stack) {
            s.dialog.hide();
        }
    }

    public void onResume() {
        for (Screen s : stack) {
            s.dialog.show();
        }
    }

    /** Opens a window over the game's current activity on top of the stack. */
    private Screen push(Kind kind, int title) {
        Screen s = new Screen();
        s.kind = kind;
        s.dialog = new Dialog(ContextUtils.getCurrentActivity());
        s.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Every window shares one layout; input and say make a field or the message visible only
        // when a window uses it.
        s.dialog.setContentView(R.layout.fp__account_window);
        // Only the window's own buttons close it, so the stack stays as shown.
        s.dialog.setCancelable(false);
        ((TextView) s.dialog.findViewById(R.id.fp__account_title)).setText(title);
        s.message = s.dialog.findViewById(R.id.fp__account_message);
        s.first = s.dialog.findViewById(R.id.fp__account_input_1);
        s.second = s.dialog.findViewById(R.id.fp__account_input_2);
        s.buttons = s.dialog.findViewById(R.id.fp__account_buttons);
        // Added to the stack before showing, so find and the type callback see the window as open
        // at once.
        stack.add(s);
        s.dialog.show();
        return s;
    }

    private void close(Screen s) {
        stack.remove(s);
        s.dialog.dismiss();
    }

    private void backTo(Screen s) {
        // Closes from the top down until s is on top. s must be on the stack, or the loop empties
        // it and then fails on get.
        while (stack.get(stack.size() - 1) != s) {
            close(stack.get(stack.size() - 1));
        }
    }

    private void closeAll() {
        while (!stack.isEmpty()) {
            close(stack.get(stack.size() - 1));
        }
    }

    private Screen find(Kind kind) {
        // Searches from the bottom, so with two windows of one kind the earlier one is returned.
        for (Screen s : stack) {
            if (s.kind == kind) {
                return s;
            }
        }
        return null;
    }

    /** Adds a button per available account type; a failed look-up shows the error and a retry. */
    private void fillWithTypes(final Screen s, final TypeFiller filler) {
        account().getAvailableAccountTypes(new ObterexAccount.OnGetAccountTypesListener() {
            @Override
            public void onSuccess(Set<ObterexAccountType> types) {
                for (ObterexAccountType type : ObterexAccountType.values()) {
                    // Checked per type because the window may have closed before the answer
                    // arrived. Types are offered in enum order, not the set's order.
                    if (stack.contains(s) && types.contains(type)) {
                        filler.add(type);
                    }
                }
            }

            @Override
            public void onError(ObterexError error) {
                if (stack.contains(s)) {
                    say(s, errorText(error));
                    // Created without a listener because the listener removes this very button,
                    // which needs the reference first.
                    final Button retry = button(s, text(R.string.fp__account_retry), null);
                    retry.setOnClickListener(v -> {
                        s.buttons.removeView(retry);
                        // Retries with the same filler, so the buttons added on success are the
                        // ones the first attempt would have made.
                        fillWithTypes(s, filler);
                    });
                }
            }
        });
    }

    private Button button(Screen s, String label, View.OnClickListener listener) {
        Button b = new Button(s.dialog.getContext());
        b.setText(label);
        b.setOnClickListener(listener);
        // Index -1 appends; when a close button is set, the new button goes just before it. On the
        // bind window, back sits at index 0, so the first type goes to index 0 and pushes back to
        // 1. The next type then goes to index 1, so the types keep their order above back.
        s.buttons.addView(b, s.close == null ? -1 : s.buttons.indexOfChild(s.close));
        return b;
    }

    private void back(final Screen s, int label) {
        s.close = button(s, text(label), v -> close(s));
    }

    private static void say(Screen s, String message) {
        s.message.setText(message);
        s.message.setVisibility(View.VISIBLE);
    }

    private static void input(EditText input, int hint) {
        input.setHint(hint);
        input.setVisibility(View.VISIBLE);
    }

    private static String value(EditText input) {
        return input.getText().toString();
    }

    /**
     * Keys email and password, read from the two inputs at call time.
     */
    private static Map<String, String> credentials(Screen s) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("email", value(s.first));
        parameters.put("password", value(s.second));
        return parameters;
    }

    private static String text(int id, Object... args) {
        // Formats with the current activity's resources, so the activity must be set before any
        // window is built.
        return ContextUtils.getCurrentActivity().getString(id, args);
    }

    private static String errorText(ObterexError error) {
        // The fp__account_error format receives the numeric code and then the enum name.
        return text(R.string.fp__account_error, error.getIntValue(), error.name());
    }

    private static String label(ObterexAccountType type) {
        switch (type.getGroup()) {
            case Express:
                // Guest and email types get translated labels; every other group shows the enum
                // name as it is.
                return text(R.string.fp__account_guest);
            case Email:
                return text(R.string.fp__account_email);
            default:
                return type.name();
        }
    }
}
