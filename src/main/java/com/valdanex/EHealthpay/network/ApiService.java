/*
 * Declares the Retrofit calls the app makes to its API, and every call answers with an
 * ApiResponse. Requests take one of two shapes. Form-encoded calls put an encrypted string in the
 * data field, and getAuth also sends the account beside it. Body calls send the text built by
 * AesCrypto.encryptToRequestBody. The paths have no leading slash, so Retrofit resolves them
 * against the client's base URL.
 */
package com.valdanex.EHealthpay.network;

import com.valdanex.EHealthpay.network.model.ApiResponse;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * API 呼叫。data 欄位與請求內容皆為 AesCrypto 加密後的 JSON。
 */
public interface ApiService {

    /**
     * The account travels as its own plain form field next to the encrypted data field.
     */
    @FormUrlEncoded
    @POST("api/auth")
    Call<ApiResponse> getAuth(@Field("account") String account, @Field("data") String data);

    /**
     * The body is already the encrypted text, so no form field names wrap it.
     */
    @POST("api/login")
    Call<ApiResponse> getLogin(@Body RequestBody body);

    @FormUrlEncoded
    @POST("api/checkVerified")
    Call<ApiResponse> checkVerified(@Field("data") String data);

    @POST("api/addMember")
    Call<ApiResponse> addMember(@Body RequestBody body);

    @POST("api/smsResend")
    Call<ApiResponse> getSmsResend(@Body RequestBody body);

    @FormUrlEncoded
    @POST("api/checkResend")
    Call<ApiResponse> checkResend(@Field("data") String data);

    // 忘記密碼：寄出驗證碼，回傳重設用的 cookie
    @POST("api/forgetPassword")
    Call<ApiResponse> forgetPassword(@Body RequestBody body);

    // 以驗證碼重設密碼，帶回忘記密碼時的 cookie
    @POST("api/resetPassword")
    Call<ApiResponse> resetPassword(@Body RequestBody body, @Header("Cookie") String cookies);

    // 以舊密碼修改密碼
    @POST("api/updatePassword")
    Call<ApiResponse> updatePassword(@Body RequestBody body);

    /**
     * Like the other form calls, the only field is the encrypted data string.
     */
    @FormUrlEncoded
    @POST("api/webCookies")
    Call<ApiResponse> getCookies(@Field("data") String data);

    /**
     * Body calls such as this one take a RequestBody, so callers build it with
     * AesCrypto.encryptToRequestBody rather than passing a raw string.
     */
    @POST("api/logout")
    Call<ApiResponse> logout(@Body RequestBody body);

    @POST("api/order")
    Call<ApiResponse> getOrder(@Body RequestBody body);

    @FormUrlEncoded
    @POST("api/unRead")
    Call<ApiResponse> getUnReadNotify(@Field("data") String data);

    @POST("api/notifyState")
    Call<ApiResponse> resetNotifyState(@Body RequestBody body);
}
