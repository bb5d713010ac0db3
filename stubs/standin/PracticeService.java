package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the practice's SOAP 1.1 web service (.asmx, namespace http://tempuri.org/): reads
 * the method and its parameters from the SOAP body and answers the method's Result. Doctors and
 * their macros are kept in memory, seeded from stubs/webservice.json; saved texts and macro
 * choices are kept as they arrive.
 */
public class PracticeService {
    static final String NAMESPACE = "http://tempuri.org/";
    private final JsonArray doctors;
    /** userId, dictation id ("" for SaveVrTextFromNvoq) and text of each saved text. */
    public final List<String[]> savedTexts = new ArrayList<>();
    /** doctorId, macroId and audioId of each macro applied. */
    public final List<String[]> appliedMacros = new ArrayList<>();

    PracticeService(File data) throws IOException {
        doctors = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), "UTF-8")).getAsJsonArray();
    }

    synchronized MockResponse answer(RecordedRequest request) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = element(factory.newDocumentBuilder().parse(new ByteArrayInputStream(
                    request.getBody().readByteArray())).getDocumentElement().getFirstChild());
            Element call = element(body.getFirstChild());
            String method = call.getLocalName();
            Map<String, String> params = new LinkedHashMap<>();
            for (Element param = element(call.getFirstChild()); param != null; param = element(param.getNextSibling())) {
                params.put(param.getLocalName(), param.getTextContent());
            }
            String result = ("\"" + NAMESPACE + method + "\"").equals(request.getHeader("SOAPAction"))
                    ? call(method, params) : null;
            if (result == null) {
                return new MockResponse().setResponseCode(500).setBody(envelope(
                        "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown call " + escape(method)
                                + "</faultstring></soap:Fault>"));
            }
            return new MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8").setBody(envelope(
                    "<" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>" + escape(result)
                            + "</" + method + "Result></" + method + "Response>"));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
    }

    private String call(String method, Map<String, String> params) {
        switch (method) {
            case "AuthenticateMobilePhoneUser": {
                JsonObject doctor = find("DoctorLoginName", params.get("loginId"));
                if (doctor == null || !doctor.get("Password").getAsString().equals(params.get("password"))) {
                    return "Invalid login id or password";
                }
                JsonObject login = doctor.deepCopy();
                login.remove("Password");
                login.remove("Macros");
                return login.toString();
            }
            case "ChangePassword": {
                JsonObject doctor = find("DoctorId", params.get("userId"));
                if (doctor == null || params.getOrDefault("newPassword", "").isEmpty()) {
                    return "false";
                }
                doctor.addProperty("Password", params.get("newPassword"));
                return "true";
            }
            case "GetDoctorMacroListForMobilePhone": {
                JsonObject doctor = find("DoctorId", params.get("doctorId"));
                return doctor == null ? "[]" : doctor.get("Macros").toString();
            }
            case "SaveSelectedMacroInfo": {
                JsonObject doctor = find("DoctorId", params.get("doctorId"));
                if (doctor == null) {
                    return "false";
                }
                for (JsonElement macro : doctor.getAsJsonArray("Macros")) {
                    if (macro.getAsJsonObject().get("MacroId").getAsString().equals(params.get("macroId"))) {
                        appliedMacros.add(new String[]{params.get("doctorId"), params.get("macroId"), params.get("audioId")});
                        return "true";
                    }
                }
                return "false";
            }
            case "SaveVrTextFromNvoqTest":
            case "SaveVrTextFromNvoq":
                savedTexts.add(new String[]{params.get("userId"), params.getOrDefault("did", ""), params.get("vrText")});
                return "true";
            default:
                return null;
        }
    }

    /** The texts saved for this user and dictation, in the order they came. */
    public synchronized List<String> textsOf(String userId, String dictationId) {
        List<String> texts = new ArrayList<>();
        for (String[] saved : savedTexts) {
            if (saved[0].equals(userId) && saved[1].equals(dictationId)) {
                texts.add(saved[2]);
            }
        }
        return texts;
    }

    private JsonObject find(String key, String value) {
        for (JsonElement doctor : doctors) {
            if (doctor.getAsJsonObject().get(key).getAsString().equals(value)) {
                return doctor.getAsJsonObject();
            }
        }
        return null;
    }

    /** The first element at or after this node. */
    private static Element element(Node node) {
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
