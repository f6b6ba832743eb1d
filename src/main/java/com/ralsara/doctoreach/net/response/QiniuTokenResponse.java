/*
 * Response carrying an upload token, its expiry and a URL, all kept as plain strings.
 */
package com.ralsara.doctoreach.net.response;

public class QiniuTokenResponse extends BaseResponse {
    public Data data;

    public class Data {
        public String token;
        public String expire;
        public String url;
    }
}
