/*
 * Performs one blocking SOAP 1.1 request. The envelope is built by joining strings, posted over
 * HttpURLConnection, and the reply is scanned with a pull parser for the method's Result element.
 * The instance holds only the endpoint and namespace set in the constructor, so one object can
 * call several methods in turn.
 */
package com.m2.wifirecorder.Server;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A blocking SOAP 1.1 call of the practice's .asmx web service.
 */
public class WebServiceCall {
    Context mContext;
    /**
     * The full endpoint the POST goes to; mNamespace below is both the method element's xmlns and
     * the start of SOAPAction.
     */
    URI mUri;
    String mNamespace;

    public WebServiceCall(Context context, URI uri, String namespace) {
        mContext = context;
        mUri = uri;
        mNamespace = namespace;
    }

    /**
     * Sends the parameters, in their order, as the method's child elements and returns the text of
     * the method's Result element, or null when the call fails.
     */
    public String getServiceResponse(String method, LinkedHashMap<String, Object> params) {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + method + " xmlns=\"" + mNamespace + "\">");
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Values are HTML-encoded so markup characters stay text, e.g. a<b& becomes
            // a&lt;b&amp;, and a null value gives an empty element; keys and the method name go in
            // as given.
            String value = param.getValue() == null ? "" : TextUtils.htmlEncode(param.getValue().toString());
            body.append("<").append(param.getKey()).append(">").append(value)
                    .append("</").append(param.getKey()).append(">");
        }
        body.append("</").append(method).append("></soap:Body></soap:Envelope>");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) mUri.toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAPAction is the namespace and method joined with nothing between, in quotes:
            // namespace ns/ and method Login give "ns/Login".
            connection.setRequestProperty("SOAPAction", "\"" + mNamespace + method + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // An error status makes getInputStream throw, and the catch turns that into a null
            // result; the finally disconnects even after a return.
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "utf-8");
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // The first start tag named after the method plus Result wins; if none
                    // appears, the loop reaches END_DOCUMENT and null is returned.
                    if (event == XmlPullParser.START_TAG && parser.getName().equals(method + "Result")) {
                        return parser.nextText();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
