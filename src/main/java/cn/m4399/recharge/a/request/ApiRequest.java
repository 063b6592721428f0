/*
 * Base for API calls that holds a URL and request params set once in the constructor. Subclasses
 * turn a JSON reply into Type through parseResponse and react to completion through onFinish.
 */
package cn.m4399.recharge.a.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public abstract class ApiRequest<Type> {
    protected String url;
    protected RequestParams params;

    public ApiRequest(String url, RequestParams p) {
        this.url = url;
        this.params = p;
    }

    public String getUrl() {
        return url;
    }

    public RequestParams getParams() {
        return params;
    }

    /**
     * Type fixes what callers get back, for example a String for the amount and URL requests.
     */
    public abstract Type parseResponse(JSONObject json);

    public abstract void onFinish(boolean ok, int code);
}
