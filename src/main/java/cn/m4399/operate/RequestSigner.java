/*
 * Adds a seconds timestamp and a short signature to request params. The signature hashes the last
 * path segment of the API address, slash included and lowercased, then the timestamp, a
 * per-address key from ApiUrls, and the params sorted by key as "k=v" pairs joined with "&".
 */
package cn.m4399.operate;

import com.loopj.android.http.RequestParams;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class RequestSigner {

    public static RequestParams buildSignedParams(Map<String, String> params, String apiAddress) {

        RequestParams signedParams = new RequestParams();
        for (String key : params.keySet()) {
            signedParams.put(key, params.get(key));
        }
        //当前的时间戳
        String timeStamp = String.valueOf(new Date().getTime() / 1000);
        signedParams.put("time", timeStamp);
        // time and sign are added after the copy, so they are not among the signed values.
        signedParams.put("sign", computeSign(timeStamp, params, apiAddress));
        return signedParams;
    }

    private static String computeSign(String timestamp, Map<String, String> params, String apiAddress) {
        Map<String, String> sortedParams = sortParams(params);
        String paramValues = "";
        for (String key : sortedParams.keySet()) {
            paramValues += key + "=" + sortedParams.get(key) + "&";
        }
        // This drops the trailing "&", and Math.max keeps an empty map from calling substring(0,
        // -1); for example {b=2, a=1} gives "a=1&b=2".
        paramValues = paramValues.substring(0, Math.max(0, paramValues.length() - 1));
        String originSign = apiAddress.substring(apiAddress.lastIndexOf("/"), apiAddress.length()).toLowerCase() + "&" + timestamp + "&" + ApiUrls.SIGN_KEYS.get(apiAddress) + "&" + paramValues;
        // The sign is characters 10 to 19 of the md5 string, ten characters long.
        return StringUtils.md5(originSign).substring(10, 20);
    }

    static class KeyComparator implements Comparator<String> {

        @Override
        public int compare(String key1, String key2) {
            return key1.compareTo(key2);
        }


    }


    public static Map<String, String> sortParams(Map<String, String> params) {
        if(params==null) {
            return null;
        }
        TreeMap<String, String> treeMap = new TreeMap<String, String>(new KeyComparator());
        treeMap.putAll(params);
        return treeMap;
    }

}
