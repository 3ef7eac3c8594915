/*
 * Groups the callback interfaces that presenters use to hand API outcomes back to a screen. A
 * screen implements the nested interface for its own flow, and each one pairs success and failure
 * callbacks. Every interface extends BaseView, so any flow can also receive onApproved or
 * onFailed. All values arrive as strings, including flags such as hasVerified and grantCreditcard
 * and the unread count.
 */
package com.valdanex.EHealthpay.network;

/**
 * 各 presenter 回報結果的介面。BaseView 為共同部分：取得授權碼後的 onApproved 與失敗時的 onFailed。
 */
public class ResultViews {

    public interface BaseView {
        /**
         * Declared to throw Exception, so whoever calls it must catch or pass on a failure raised
         * by the implementing screen.
         */
        void onApproved(String action, String approval) throws Exception;

        /**
         * Takes a code as well as a message, while the flow-specific failure callbacks below take
         * only a message.
         */
        void onFailed(String code, String message);
    }

    // 忘記密碼、重設與修改密碼
    public interface FormView extends BaseView {
        /**
         * Carries method and code next to the message, and also a cookies string for the flow that
         * follows.
         */
        void onSmsCodeSent(String method, String message, String code, String cookies);

        void onForgetPasswordFailed(String message);

        void onPasswordReset(String message);

        void onResetPasswordFailed(String message);

        void onPasswordUpdated(String message);

        void onUpdatePasswordFailed(String message);
    }

    // 登入與驗證狀態
    public interface MergeView extends BaseView {
        void onAuthReceived(String account, String approval, String method);

        void onAuthFailed(String account, String message);

        /**
         * grantCreditcard is passed on as a string, not a boolean, so the implementer decides how
         * to read it.
         */
        void onLoggedIn(String uid, String message, String cookies, String grantCreditcard);

        void onLoginFailed(String message);

        /**
         * Both verification outcomes receive the same three values, so the raw hasVerified flag
         * and uid are available on either path.
         */
        void onVerified(String hasVerified, String message, String uid);

        void onNotVerified(String hasVerified, String message, String uid);
    }

    // 註冊
    public interface GroupView extends BaseView {
        void onMemberAdded(String uid, String message, String code);

        void onAddMemberFailed(String message);
    }

    // 簡訊驗證碼
    public interface JsonView extends BaseView {
        void onSmsResent(String method, String message, String code);

        void onSmsResendFailed(String message);

        void onSmsCodeChecked(String uid, String message);

        void onSmsCodeCheckFailed(String message);
    }

    // 掃碼訂單
    public interface PairView extends BaseView {
        void onOrderCreated(String message, String order);

        void onOrderFailed(String message);
    }

    // 未讀訊息數
    public interface SubmitView extends BaseView {
        /**
         * The count comes as text, not a number.
         */
        void onUnReadCount(String unRead);

        void onUnReadFailed(String message);
    }

    // 訊息已讀或刪除
    public interface NotifyView extends BaseView {
        void onNotifyStateReset(String message);

        void onNotifyStateFailed(String message);
    }

    // 登出
    public interface DetailView extends BaseView {
        void onLoggedOut(String message);

        void onLogoutFailed(String message);
    }

    // 網頁 cookie
    public interface AddressView extends BaseView {
        void onCookiesReceived(String message, String cookies);

        void onCookiesFailed(String message);
    }
}
