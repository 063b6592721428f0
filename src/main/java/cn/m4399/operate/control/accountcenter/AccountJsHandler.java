/*
 * Receives response text from a web page through a JavaScript interface and, when it parses as a
 * JSON object carrying both "error" and "error_description", hands the description to the
 * registered AccountErrorListener.
 */
package cn.m4399.operate.control.accountcenter;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountJsHandler {
    private AccountErrorListener listener;

    public interface AccountErrorListener {

        void onAccountError(String errorDescription);

        void onErrorDescription(String errorDescription);
    }

    @JavascriptInterface
    public void checkResponse(String responseText) {
        // A null text, text that is not valid JSON, or an object missing either key produces no
        // callback; a matching object reaches the listener twice, first through onErrorDescription
        // and then through onAccountError, with the same description.
        if (responseText != null) {
            JSONObject responseObject = null;
            try {
                responseObject = new JSONObject(responseText);
            } catch (JSONException e) {
                // just ignore
            }
            if (responseObject != null &&
                    responseObject.has("error") && responseObject.has("error_description")) {
                try {
                    listener.onErrorDescription(responseObject.getString("error_description"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (responseObject != null &&
                    responseObject.has("error") && responseObject.has("error_description")) {
                try {
                    String errorDescription = responseObject.getString("error_description");
                    listener.onAccountError(errorDescription);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setListener(AccountErrorListener listener) {
        this.listener = listener;
    }
}
