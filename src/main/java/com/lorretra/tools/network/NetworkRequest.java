/*
 * Two separate ways to reach the server. getJsonData makes a blocking GET with HttpURLConnection
 * and returns the body as text, using convertStream2Json to read it. sendPointEvent turns a header
 * object into JSON with Gson and posts it asynchronously through Network.getEventApi.
 */
package com.lorretra.tools.network;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NetworkRequest {

    /**
     * 将请求回来的流转换成 json
     */
    private static String convertStream2Json(InputStream in)
    {
        // readLine strips line breaks, so the lines are joined without them; for example, a body
        // of "{", "\"a\":1", "}" on three lines becomes {"a":1}.
        StringBuffer out = new StringBuffer();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = "";
            while ((line = reader.readLine()) != null)
            {
                out.append(line);
            }
            // The return still runs the finally block, so the reader is closed on success too.
            return out.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException; any text already read is dropped and null is
        // returned.
        return null;
    }

    public static String getJsonData(String httpUrl)
    {
        String jsonData = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        try
        {
            URL url = new URL(httpUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Only the read timeout is set, at 20 seconds per read.
            connection.setReadTimeout(20 * 1000);
            // getResponseCode sends the request. Any status other than 200 leaves jsonData null,
            // so the caller gets null for both a non-200 reply and a failure.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // 获取服务器返回的数据
                in = new BufferedInputStream(connection.getInputStream());
                jsonData = convertStream2Json(in);
                in.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // A malformed URL, an I/O error or a timeout all end here with null; finally still
            // runs before the method returns.
            return null;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // connection is null only if URL parsing or openConnection threw first.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return jsonData;
    }

    /**
     * 发送埋点
     */
    public static void sendPointEvent(CommonHeader header)
    {
        // Gson serializes the object's runtime class, so a ClickHeader or CrashHeader passed in
        // keeps its own fields as well as the common ones.
        String content = new Gson().toJson(header);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), content);
        // enqueue returns at once and the call runs in the background. Both callbacks are empty,
        // so the server's reply and any failure are discarded.
        Network.getEventApi().sendPoint(requestBody).enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {

            }
        });
    }
}
