/*
 * Response interceptor that, when the entity's Content-Encoding names gzip, replaces the entity
 * with a wrapper that decompresses while it is read. Responses without an entity or an encoding
 * header pass through unchanged.
 */
package com.arcsoft.hpay100.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;

/**
 * 响应为 Content-Encoding: gzip 时，把响应体换成解压后的内容
 */
public class GzipResponseInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return;
        }
        Header encoding = entity.getContentEncoding();
        if (encoding == null) {
            return;
        }
        for (HeaderElement element : encoding.getElements()) {
            // Each header element is compared case-insensitively, and the loop returns after the
            // first gzip match so the body is wrapped only once.
            if (HttpRequestHelper.GZIP_ENCODING.equalsIgnoreCase(element.getName())) {
                response.setEntity(new HttpEntityWrapper(entity) {
                    @Override
                    public InputStream getContent() throws IOException {
                        // Each call wraps a new stream from the wrapped entity.
                        return new GZIPInputStream(wrappedEntity.getContent());
                    }

                    @Override
                    public long getContentLength() {
                        // -1 means unknown length, since the decompressed size differs from the
                        // compressed Content-Length.
                        return -1;
                    }
                });
                return;
            }
        }
    }
}
