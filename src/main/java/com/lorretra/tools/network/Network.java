/*
 * Builds Retrofit clients for the event API. getEventApi creates one EventApi against
 * Property.getEventHostName() on first use and returns that cached instance afterwards.
 * getEventTest builds a fresh one against the test host on every call. Both go through
 * getRetrofit, which shares one Gson converter factory.
 */
package com.lorretra.tools.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求统一入口，目前负责发送埋点请求
 */

public class Network
{
    private static EventApi eventApi;

    /**
     * Created once and reused by every Retrofit that getRetrofit builds.
     */
    private static final Converter.Factory gsonConverterFactory = GsonConverterFactory.create();

    // Reads the response body and hands back a response carrying a fresh copy of it
    private static class LogInterceptor implements Interceptor
    {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException
        {
            Response response = chain.proceed(chain.request());
            MediaType mediaType = response.body().contentType();
            // string() reads the whole body and closes it, so the original body can't be read
            // again; that is why a new body is wrapped around the text below.
            String responseString = response.body().string();

            Response newResponse = response;
            if (response.body() != null)
            {
                newResponse = response.newBuilder().body(ResponseBody.create(mediaType, responseString)).build();
            }
            return newResponse;
        }
    }

    public static EventApi getEventApi()
    {
        if (eventApi == null)
        {
            // Retrofit requires the base URL to end in '/', so the host name from Property must
            // end in '/'.
            eventApi = getRetrofit(Property.getEventHostName()).create(EventApi.class);
        }
        return eventApi;
    }

    private static Retrofit getRetrofit(String baseUrl)
    {
        // Each call creates a new OkHttpClient with default settings and no interceptors added.
        return new Retrofit.Builder()
                .client(new OkHttpClient.Builder().build())
                .baseUrl(baseUrl)
                .addConverterFactory(gsonConverterFactory)
                .build();
    }

    public static EventApi getEventTest()
    {
        // Nothing is cached here, so every call builds a new client, Retrofit and proxy.
        return getRetrofit(NetworkConstant.TEST_URL).create(EventApi.class);
    }
}
