package com.obterex.sdk.account.views;

import com.obterex.sdk.ObterexError;

/**
 * The account module's windows. (Placeholder until the windows land.)
 */
public class WindowManager {

    private static final WindowManager instance = new WindowManager();

    public static WindowManager getInstance() {
        return instance;
    }

    public void showLogin() {}
    public void showBind() {}
    public void showUserCenter() {}
    public void showSwitchToBoundAccount() {}
    public void showAccountMismatch() {}
    public void onLoginSuccess() {}
    public void onLoginError(ObterexError error) {}
    public void onBindAccountSuccess() {}
    public void onBindAccountError(ObterexError error) {}
    public void onLogout() {}
    public void onChangePasswordPending(String fpid) {}
    public void onChangePasswordError(ObterexError error) {}
    public void onResetPasswordPending(String fpid) {}
    public void onResetPasswordError(ObterexError error) {}
    public boolean isMainLoginInStack() { return false; }
    public boolean isUserCenterInStack() { return false; }
    public boolean isChangePasswordInStack() { return false; }
    public boolean isResetPasswordInStack() { return false; }
    public int getStackSize() { return 0; }
    public void onPause() {}
    public void onResume() {}
}
