/*
 * Turns an app package name into a market page URL, and draws text as a QR code bitmap with an
 * optional logo in the centre. getQRCode first calls getChannelOrder, which fills the static
 * channelOrder map once, keyed by "from". It then calls getAppDetail, which writes "from" and
 * "appid" into the static appDetail map. Both fetches go through getJsonData, an HTTP GET whose
 * body convertStream2Json reads. For drawing, createQRCode encodes with ZXing, trims the margin in
 * deleteWhite, turns the bits into black and white pixels, and then calls addLogo.
 */
package com.lorretra.tools.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lorretra.tools.network.Property;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QRUtils {

    /**
     * Maps a "from" value to a channel id. Nothing here clears it, so the first filled result is
     * reused for the life of the process.
     */
    public static Map<String, String> channelOrder = new HashMap<String, String>();
    /**
     * getAppDetail returns this same map object, so a map returned earlier is overwritten by the
     * next call.
     */
    public static Map<String, String> appDetail = new HashMap<String, String>();
    private static int count = 0;

    /**
     * Returns null when the QR bitmap is missing or has zero size. Returns the QR bitmap itself
     * when the logo is missing or empty. Otherwise it draws both onto a new ARGB copy.
     */
    private static Bitmap addLogo(Bitmap qrBitmap, Bitmap logoBitmap) {
        if (qrBitmap == null) {
            return null;
        } else if (logoBitmap == null) {
            return qrBitmap;
        }
        int qrBitmapWidth = qrBitmap.getWidth();
        int qrBitmapHeight = qrBitmap.getHeight();

        int logoWidth = logoBitmap.getWidth();
        int logoHeight = logoBitmap.getHeight();
        if (qrBitmapWidth == 0 || qrBitmapHeight == 0) {
            return null;
        } else if (logoWidth == 0 || logoHeight == 0) {
            return qrBitmap;
        }
        int borderW = 2;
        // The logo gets a 2 px white frame on each side.
        int rectLogoWidth = logoWidth + borderW * 2;
        int rectLogoHeight = logoHeight + borderW * 2;
        // Scales the framed logo to one fifth of the QR width. For a 500 px QR code and a 46 px
        // logo, the frame is 50 px and rate = 500 / 5 / 50 = 2.0.
        float rate = ((float) qrBitmapWidth) * 1.0f / 5 / rectLogoWidth;

        Bitmap bm = Bitmap.createBitmap(qrBitmapWidth, qrBitmapHeight,
                Bitmap.Config.ARGB_8888);
        Bitmap rectLogo =  Bitmap.createBitmap(rectLogoWidth, rectLogoHeight,
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        Canvas canvas = null;
        try {
            canvas = new Canvas(bm);
            canvas.drawBitmap(qrBitmap, 0, 0, null);
            //缩放
            canvas.scale(rate, rate, qrBitmapWidth / 2, qrBitmapHeight / 2);
            // The frame is centred on the bitmap's centre, which is also the pivot of the scale,
            // so it stays centred once scaled.
            canvas.drawRect((qrBitmapWidth - rectLogoWidth) / 2, (qrBitmapHeight - rectLogoHeight) / 2,
                            (qrBitmapWidth - rectLogoWidth) / 2 + rectLogoWidth, (qrBitmapHeight - rectLogoHeight) / 2 + rectLogoHeight,
                    paint);
            canvas.drawBitmap(logoBitmap, (qrBitmapWidth - rectLogoWidth) / 2 + 3, (qrBitmapHeight - rectLogoHeight) / 2 + 3, null);
            canvas.save();
            canvas.restore();

        } catch (Exception e) {
            // Any drawing failure yields null, not a partly drawn bitmap.
            e.printStackTrace();
            return null;
        }
        return bm;
    }

    /**
     * Reads the stream as UTF-8, line by line, and joins the lines without their line breaks. It
     * returns null on a read error and closes the reader, and with it the stream, in every case.
     */
    public static String convertStream2Json(InputStream inputStream) {
        StringBuffer jsonString = new StringBuffer();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                jsonString.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonString.toString();
    }

    public static Bitmap createQRCode(String content, int widthAndHeight, Bitmap headImg) {
        BitMatrix matrix = null;
        try {
            // ZXing pads the code with a quiet zone to fill the requested size. An encoding
            // failure returns null.
            matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }

        // After trimming, the bitmap is usually smaller than widthAndHeight.
        matrix = deleteWhite(matrix);//删除白边

        //生成二维码图片的格式
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // Row-major layout: module (x, y) is at index y * width + x. Set bits become opaque black
        // and clear bits opaque white.
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
                boolean mask = matrix.get(x, y);
                if(mask){
                    pixels[y * matrixWidth + x] = 0xff000000;
                }else{
                    pixels[y * matrixWidth + x] = 0xffffffff;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        // When headImg is null, addLogo returns this bitmap unchanged.
        return addLogo(bitmap, headImg);
    }


    /**
     * getEnclosingRectangle gives {left, top, width, height} for the set bits. Those bits are
     * copied so the box starts at (0, 0), which drops the white margin.
     */
    private static BitMatrix deleteWhite(BitMatrix matrix) {
            int[] rec = matrix.getEnclosingRectangle();
            int resWidth = rec[2] + 1;
            int resHeight = rec[3] + 1;
            BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
            resMatrix.clear();
            for (int i = 0; i < resWidth; i++) {
                for (int j = 0; j < resHeight; j++) {
                    if (matrix.get(i + rec[0], j + rec[1])) {
                        resMatrix.set(i, j);
                    }
                }
            }
            return resMatrix;
    }

    /**
     * The package name, channel and version come from Property and form the query string. It
     * returns null if the fetch fails, or if the JSON has no "app" object, because getJSONObject
     * throws and the catch handles it.
     */
    public static Map<String, String> getAppDetail(String bundleid){
        try {
            String host = Property.getBaseHostName() + "new_market/service.php?action=getappinfo&packagename=" + bundleid + "&channel=" + Property.getChannel() + "&memuVersion=" + Property.getMemuVersion();
            String json = getJsonData(host);
            if (json == null) return null;
            JSONObject object = new JSONObject(json);
            JSONObject app = object.getJSONObject("app");
            if(app!=null){
                appDetail.put("from",app.getString("from"));
                appDetail.put("appid",app.getString("id"));
            }
            // This is the shared static map, not a copy.
            return appDetail;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The early return means the request is sent only until one call leaves entries in the map.
     */
    public static void getChannelOrder(){
        try {
            if (channelOrder != null && channelOrder.size()>0) return;
            String host = Property.getBaseHostName() + "new_market/?action=GetChannelOrder&channel=" + Property.getChannel();
            String json = getJsonData(host);
            if (json == null) return;
            JSONObject object = new JSONObject(json);
            JSONArray order = object.getJSONArray("order");
            // An empty array leaves the map empty, so the next call fetches again.
            if (order == null || order.length() == 0) return;
            for (int i = 0; i < order.length(); i++) {
                JSONObject channel = (JSONObject) order.opt(i);
                // If a "from" value appears twice, the later id wins. If an element is not an
                // object, the cast throws, and only the entries read before it are kept.
                channelOrder.put(channel.getString("from"), channel.getString("id"));
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Returns the body only for HTTP 200. Any other status or any exception yields null.
     */
    private static String getJsonData(String url) {
        String data = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(connection.getInputStream());
                String json = convertStream2Json(in);
                in.close();
                data = json;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Releases the connection on success and on failure alike.
            if (connection != null)
                connection.disconnect();
        }
        return data;


    }

    /**
     * Returns null if the app details can't be fetched, or if their "from" value has no entry in
     * channelOrder. For example, with from "x", appid "42" and channelOrder x→"7", it returns
     * .../apps-42-7.html.
     */
    public static String getQRCode(String bundleid){
        String qrCode = null;
        // The channel order has to be loaded before the lookup below.
        getChannelOrder();
        Map<String, String> appDetail = getAppDetail(bundleid);
        if (appDetail == null) return null;
        String from = appDetail.get("from");
        String appid = appDetail.get("appid");
        if (null != channelOrder && channelOrder.containsKey(from)) {
            qrCode = "http://www.market.example/apps-" + appid + "-" + channelOrder.get(from) + ".html";
        }
        return qrCode;
    }

}
