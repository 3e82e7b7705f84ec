package cn.m4399.operate;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 把一条统计记录同步 POST 到统计地址，成功时返回服务器应答文本，网络或 HTTP 错误时抛 IOException
 */
public class StatisticClient {
    public Object send(Context context, String record) throws IOException {
        String body = "package=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
                + "&record=" + URLEncoder.encode(record, "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(ApiUrls.STATISTICS_URL).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("statistic http " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                response.write(buffer, 0, n);
            }
            in.close();
            return response.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
