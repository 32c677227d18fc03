/*
 * Retrofit interface whose sendPoint posts a raw request body to new_market/service.php, resolved
 * against the base URL.
 */
package com.lorretra.tools.network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 上报 api 请求
 */
public interface EventApi
{
    @POST("new_market/service.php")
    Call<ResponseBody> sendPoint(@Body RequestBody requestBody);
}
