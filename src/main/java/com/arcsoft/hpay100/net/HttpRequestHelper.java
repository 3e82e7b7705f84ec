/*
 * Builds and sends HTTP GET and POST requests with the Apache HttpClient and wraps accepted
 * responses in an HttpResult. Each request method prepares a params map, optionally passing it
 * through CommonParams.addCommonParams, and turns it into a URL-encoded form body, a JSON body or
 * a query string. It always sets an Accept-Encoding: gzip header and hands the request to execute.
 * Some variants create a new DefaultHttpClient per call; others reuse a caller-supplied one, whose
 * cookie store then carries over between calls. execute returns null on any sending error or on a
 * status other than 200, 301 or 302.
 */
package com.arcsoft.hpay100.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.arcsoft.hpay100.utils.CommonParams;
import com.arcsoft.hpay100.utils.DebugLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * 网络请求辅助类
 * 
 * 
 */
public class HttpRequestHelper {
	public static final int CONNECT_TIMEOUT = 20000;
	public static final int READ_TIMEOUT = 30000;
	public static final String UTF8_CHARSET = "utf-8";
	public static final String GZIP_ENCODING = "gzip";

	/**
	 * 添加支持GZIP 到请求头中
	 * 
	 * @param headers
	 */
	public static void addGzipHeader(Map headers) {
		// This overwrites any Accept-Encoding the caller set, and when the caller passed a map,
		// that map keeps this entry after the call.
		headers.put("Accept-Encoding", GZIP_ENCODING);
	}

	/**
	 * 使用post发起请求,数据格式是form
	 * 
	 * @param urlStr
	 * @param headers
	 * @param params
	 * @return
	 */
	public static HttpResult postForm(Context context, String urlStr, Map headers, Map params) {
		// Sends a form POST on a new client with UTF-8 encoding, without the CommonParams step
		// that the other form variants run.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		if (params == null) {
			params = new HashMap();
		}

		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		Iterator keyIterator = params.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = (String) keyIterator.next();
			// Each value is cast to String, so a non-String value throws ClassCastException before
			// anything is sent; pairs follow the map's iteration order, which a HashMap leaves
			// unspecified.
			NameValuePair nameValuePair = new BasicNameValuePair(key, (String) params.get(key));
			httpParams.add(nameValuePair);
		}
		HttpPost httpPost = new HttpPost(urlStr);
		if (headers == null) {
			headers = new HashMap();
		}
		addGzipHeader(headers);
		/* 附加headers */
		if (headers != null) {
			httpPost.setHeaders(HttpRequestHelper.toHeaderArray(headers));
		}
		// 2. 设置待处理数据集合
		try {
			HttpEntity entity = new UrlEncodedFormEntity(httpParams, UTF8_CHARSET);
			httpPost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the exception is only printed and the POST is still executed
			// without a body.
			e.printStackTrace();
		}
		return execute(httpClient, httpPost);
	}

	/**
	 * 使用post发起请求,数据格式是json
	 * 
	 * @param urlStr
	 * @param headers
	 * @param json
	 * @return
	 */
	public static HttpResult postJson(Context context, String urlStr, Map headers, String json) {
		// Sends the JSON string as the body with Content-Type application/json, after writing it
		// to the debug log.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(urlStr);
		if (headers == null) {
			headers = new HashMap();
		}
		addGzipHeader(headers);
		/* 附加headers */
		if (headers != null) {
			httpPost.setHeaders(HttpRequestHelper.toHeaderArray(headers));
		}
		// 2. 设置待处理数据集合
		try {
			DebugLogger.debug("devTest", "json:" + json);
			StringEntity query = new StringEntity(json, UTF8_CHARSET);
			query.setContentEncoding("UTF-8");
			query.setContentType("application/json");
			httpPost.setEntity(query);
		} catch (Exception e) {
			// Any failure while building the entity is only printed, and the POST is still
			// executed without a body.
			e.printStackTrace();
		}
		return execute(httpClient, httpPost);
	}

	/**
	 * 使用post发起请求
	 * 
	 * @param urlStr
	 * @param headers
	 * @param params
	 * @param charset
	 *            编码utf-8 UTF-8_CHARSET
	 * 
	 * @return
	 */
	public static HttpResult postForm(Context context, String urlStr, Map headers, Map params, String charset) {
		// Uses a new client and runs the CommonParams step.
		return postFormWithSync(context, urlStr, headers, params, charset, true);
	}

	/**
	 * 使用post发起请求
	 * 
	 * @param urlStr
	 * @param headers
	 * @param params
	 * @param charset
	 *            编码utf-8 UTF-8_CHARSET
	 * @param client
	 *            httpclient
	 * @return
	 */
	public static HttpResult postForm(Context context, String urlStr, Map headers, Map params, String charset,
			DefaultHttpClient client) {
		// Reuses the caller's client, so its cookies and settings apply to this request, and runs
		// the CommonParams step.
		return postFormWithClient(context, urlStr, headers, params, charset, client, true);
	}

	/**
	 * 使用post发起请求
	 * 
	 * @param urlStr
	 * @param headers
	 * @param params
	 * @param charset
	 *            编码utf-8 UTF-8_CHARSET
	 * @param client
	 *            httpclient
	 * @param isLogDP
	 *            是否附加公共参数
	 * @return
	 */
	public static HttpResult postFormWithClient(Context context, String urlStr, Map headers, Map params,
			String charset, DefaultHttpClient client, boolean isLogDP) {
		if (params == null) {
			params = new HashMap();
		}
		if (isLogDP) {
			// addCommonParams gets the same map that is encoded below, so whatever it puts there
			// is sent; when the caller passed a map, it is that map that changes.
			CommonParams.addCommonParams(context, params);
		}

		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		Iterator keyIterator = params.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = (String) keyIterator.next();
			NameValuePair nameValuePair = new BasicNameValuePair(key, (String) params.get(key));
			httpParams.add(nameValuePair);
		}
		HttpPost httpPost = new HttpPost(urlStr);
		if (headers == null) {
			headers = new HashMap();
		}
		addGzipHeader(headers);
		/* 附加headers */
		if (headers != null) {
			httpPost.setHeaders(HttpRequestHelper.toHeaderArray(headers));
		}
		// 2. 设置待处理数据集合
		try {
			HttpEntity entity = new UrlEncodedFormEntity(httpParams, charset);
			httpPost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			// charset comes from the caller; an unsupported name is only printed and the request
			// goes out without a body.
			e.printStackTrace();
		}
		return execute(client, httpPost);
	}

	/**
	 * 使用post发起请求
	 * 
	 * @param urlStr
	 * @param headers
	 * @param params
	 * @param charset
	 *            编码utf-8 UTF-8_CHARSET
	 * @param isLogDP
	 *            是否附加公共参数
	 * @return
	 */
	public static HttpResult postFormWithSync(Context context, String urlStr, Map headers, Map params, String charset,
			boolean isLogDP) {
		// Same steps as postFormWithClient, but on a new client, so no cookies from earlier calls
		// are sent.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		if (params == null) {
			params = new HashMap();
		}
		if (isLogDP) {
			CommonParams.addCommonParams(context, params);
		}

		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		Iterator keyIterator = params.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = (String) keyIterator.next();
			NameValuePair nameValuePair = new BasicNameValuePair(key, (String) params.get(key));
			httpParams.add(nameValuePair);
		}
		HttpPost httpPost = new HttpPost(urlStr);
		if (headers == null) {
			headers = new HashMap();
		}
		addGzipHeader(headers);
		/* 附加headers */
		if (headers != null) {
			httpPost.setHeaders(HttpRequestHelper.toHeaderArray(headers));
		}
		// 2. 设置待处理数据集合
		try {
			HttpEntity entity = new UrlEncodedFormEntity(httpParams, charset);
			httpPost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return execute(httpClient, httpPost);
	}

	/**
	 * 发起请求
	 * 
	 * @param httpClient
	 * @param request
	 * @return
	 */
	public static HttpResult execute(AbstractHttpClient httpClient, HttpUriRequest request) {
		try {
			// Sets the hostname verifier on the shared default SSLSocketFactory instance, so the
			// change reaches every client using that factory, not only this request.
			SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The interceptor is registered on the client itself, so a caller-supplied client keeps it
		// after this call.
		httpClient.addResponseInterceptor(new GzipResponseInterceptor());
		// 执行请求
		HttpResponse httpResponse = null;
		try {
			// Protocol, I/O, argument and any other exceptions are each printed and turned into
			// null, the same result a rejected status gives below.
			httpResponse = httpClient.execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		HttpResult result = new HttpResult();
		if (httpResponse == null) {
			return null;
		}
		int httpCode = httpResponse.getStatusLine().getStatusCode();
		// Only 200, 301 and 302 are accepted; a 404 or 500, for example, goes to the else branch
		// and returns null with the response dropped.
		if (HttpStatus.SC_OK == httpCode || HttpStatus.SC_MOVED_PERMANENTLY == httpCode || HttpStatus.SC_MOVED_TEMPORARILY == httpCode) {
			/* 成功接收到 */
			result.setStatusCode(httpCode);
			result.setHeaders(httpResponse.getAllHeaders());
			// Cookies come from the client's whole cookie store, so with a reused client they
			// include cookies from earlier responses as well.
			result.setCookieString(buildCookieHeader(httpClient.getCookieStore().getCookies()));
			result.setCookieMap(cookiesToMap(httpClient.getCookieStore().getCookies()));
			// The entity is stored here without being read.
			result.setEntity(httpResponse.getEntity());
			result.setRequest(request);
			if (HttpStatus.SC_MOVED_PERMANENTLY == httpCode || HttpStatus.SC_MOVED_TEMPORARILY == httpCode) {
				HashMap headers = result.getHeaderMap();
				if (headers != null && headers.get("Location") != null) {
					// For 301 or 302, the Location header's value becomes the redirect URL when
					// the header map contains one.
					result.setRedirectUrl(((org.apache.http.Header) headers.get("Location")).getValue());
				}
			}
		} else {
			return null;
		}

		return result;
	}

	/**
	 * 由url和请求参数组合出带参数的url
	 * 
	 * @param urlStr
	 * @param params
	 * @return
	 */
	public static String buildQueryString(String urlStr, Map params) {
		// The separator is "&" only when "?" appears after the first character; a URL that is
		// empty, or starts with "?", gets "?".
		String queryString = "?";
		/* 看看用什么方式连接字符串 */
		if (!TextUtils.isEmpty(urlStr) && urlStr.indexOf("?") > 0) {
			/* 已经有?存在了，连接字符串使用& */
			queryString = "&";
		}

		// params must not be null, or keySet() throws NullPointerException.
		Iterator keyIterator = params.keySet().iterator();

		while (keyIterator.hasNext()) {
			/* 附加一个参数，键和值各自编码，使用key=value&的方式 */
			String key = (String) keyIterator.next();
			queryString += Uri.encode(key) + "=" + Uri.encode((String) params.get(key)) + "&";
		}
		/* 丢弃最后一个不需要的& */
		return queryString.substring(0, queryString.length() - 1);
	}

	/**
	 * 从cookies列表中获取合适的可用于置入http请求头的cookie字符串，一般用于http请求中。
	 * 
	 * @param cookies
	 * @return
	 */
	public static String buildCookieHeader(List cookies) {

		// Joins cookies as name=value separated by ";" with no space, e.g. cookies a=1 and b=2
		// give "a=1;b=2"; an empty list gives "", since the trailing-semicolon removal only runs
		// when something was appended.
		StringBuffer cookiesHeader = new StringBuffer();

		for (Iterator iterator = cookies.iterator(); iterator.hasNext();) {
			Cookie cookie = (Cookie) iterator.next();

			cookiesHeader.append(cookie.getName());
			cookiesHeader.append("=");
			cookiesHeader.append(cookie.getValue());
			cookiesHeader.append(";");
		}

		/* 删除最后一个分号 */
		if (cookiesHeader.length() > 0) {
			cookiesHeader.deleteCharAt(cookiesHeader.length() - 1);
		}

		return cookiesHeader.toString();
	}

	/**
	 * 将Map中的header项转换成Header数组
	 * 
	 * @param headers
	 * @return
	 */
	public static Header[] toHeaderArray(Map headers) {

		// Map keys are unique, so each slot is filled once and no header name repeats; values must
		// be Strings, or the cast throws.
		BasicHeader[] headerArray = new BasicHeader[headers.size()];

		int i = 0;
		for (Iterator iterator = headers.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			headerArray[i++] = new BasicHeader(key, (String) headers.get(key));
		}

		return headerArray;
	}

	/**
	 * http get 请求
	 * 
	 * @param urlStr
	 *            请求地址
	 * @param headers
	 *            header信息
	 * @param params
	 *            请求参数
	 * @return
	 */
	public static HttpResult get(Context context, String urlStr, Map headers, Map params) {
		// Uses a new client, passes "UTF-8" and runs the CommonParams step.
		return getWithSync(context, urlStr, headers, params, "UTF-8", true);
	}

	/**
	 * http get 请求
	 * 
	 * @param urlStr
	 *            请求地址
	 * @param headers
	 *            header信息
	 * @param params
	 *            请求参数
	 * @param charset
	 *            编码utf-8 UTF-8_CHARSET
	 * @param client
	 *            httpclient
	 * @return
	 */
	public static HttpResult get(Context context, String urlStr, Map headers, Map params, String charset,
			DefaultHttpClient client) {
		return getWithClient(context, urlStr, headers, params, charset, client, true);
	}

	/**
	 * http get 请求
	 * 
	 * @param urlStr
	 *            请求地址
	 * @param headers
	 *            header信息
	 * @param params
	 *            请求参数
	 * @param charset
	 *            编码utf-8 UTF-8_CHARSET
	 * @param client
	 *            httpclient
	 * @param isLogDP
	 *            是否附加公共参数
	 * @return
	 */
	public static HttpResult getWithClient(Context context, String urlStr, Map headers, Map params, String charset,
			DefaultHttpClient client, boolean isLogDP) {
		if (params == null) {
			params = new HashMap();
		}
		if (isLogDP) {
			CommonParams.addCommonParams(context, params);
		}
		urlStr = urlStr + (params == null ? "" : buildQueryString(urlStr, params));
		org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet(urlStr);
		if (headers == null) {
			headers = new HashMap();
		}
		addGzipHeader(headers);
		/* 附加headers */
		if (headers != null) {
			request.setHeaders(HttpRequestHelper.toHeaderArray(headers));
		}
		// Runs on the caller's client, so its cookie store is both sent and read back into the
		// result.
		return execute(client, request);
	}

	/**
	 * 
	 * get请求
	 * 
	 * @param urlStr
	 *            请求地址
	 * @param params
	 *            请求参数
	 * @param headers
	 *            header信息
	 * @param charset
	 *            编码集：UTF-8_CHARSET
	 * @param isLogDP
	 *            是否附加公共参数
	 * @return
	 */
	public static HttpResult getWithSync(Context context, String urlStr, Map headers, Map params, String charset,
			boolean isLogDP) {
		if (params == null) {
			params = new HashMap();
		}
		if (isLogDP) {
			CommonParams.addCommonParams(context, params);
		}
		// A new client per call, so no cookies carry over from earlier requests.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		urlStr = urlStr + (params == null ? "" : buildQueryString(urlStr, params));
		org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet(urlStr);
		if (headers == null) {
			headers = new HashMap();
		}
		addGzipHeader(headers);
		/* 附加headers */
		if (headers != null) {
			request.setHeaders(HttpRequestHelper.toHeaderArray(headers));
		}
		return execute(httpClient, request);
	}

	/**
	 * Maps each cookie name to its value; when two cookies share a name, for example from
	 * different paths, the later one in the list wins.
	 */
	public static Map cookiesToMap(List cookies) {
		Map cookiesMap = new HashMap(cookies.size());

		for (Iterator iterator = cookies.iterator(); iterator.hasNext();) {
			Cookie cookie = (Cookie) iterator.next();
			cookiesMap.put(cookie.getName(), cookie.getValue());
		}

		return cookiesMap;
	}

}
