package com.valdanex.EHealthpay.network;

/**
 * 各 presenter 回報結果的介面。BaseView 為共同部分：取得授權碼後的 onApproved 與失敗時的 onFailed。
 */
public class ResultViews {

    public interface BaseView {
        void onApproved(String action, String approval) throws Exception;

        void onFailed(String code, String message);
    }

    // 忘記密碼、重設與修改密碼
    public interface FormView extends BaseView {
        void onFormFilled(String method, String message, String code, String cookies);

        void onAccountLoaded(String message);

        void onMessageReceived(String message);

        void onPageLoaded(String message);

        void onCacheCleared(String message);

        void onBindView(String message);
    }

    // 登入與驗證狀態
    public interface MergeView extends BaseView {
        void onEntryAdded(String account, String approval, String method);

        void onTokenRefreshed(String account, String message);

        void onDetailsMerged(String uid, String message, String cookies, String grantCreditcard);

        void onVersionChecked(String message);

        void onHeadersSet(String hasVerified, String message, String uid);

        void onKeyRotated(String hasVerified, String message, String uid);
    }

    // 註冊
    public interface GroupView extends BaseView {
        void onGroupUpdated(String uid, String message, String code);

        void onCodeChecked(String message);
    }

    // 簡訊驗證碼
    public interface JsonView extends BaseView {
        void onLinkCreated(String method, String message, String code);

        void onStatusChanged(String message);

        void onJsonParsed(String uid, String message);

        void onQueryResult(String message);
    }

    // 掃碼訂單
    public interface PairView extends BaseView {
        void onPairSaved(String message, String order);

        void onRemoved(String message);
    }

    // 未讀訊息數
    public interface SubmitView extends BaseView {
        void onSubmitted(String unRead);

        void onUpdated(String message);
    }

    // 訊息已讀或刪除
    public interface NotifyView extends BaseView {
        void onHeaderLoaded(String message);

        void onNotifyCount(String message);
    }

    // 登出
    public interface DetailView extends BaseView {
        void onDetailsShown(String message);

        void onCancelled(String message);
    }

    // 網頁 cookie
    public interface AddressView extends BaseView {
        void onRecordRead(String message, String cookies);

        void onAddressChanged(String message);
    }
}
