package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Stand-in for the dictation service at test.nvoq.com: REST dictations and events dictations under
 * /SCDictation/rest (any tenant), transcripts under /SCVmcServices/rest and the WebSocket dictation
 * API. Accounts are not rebuilt: a REST call needs Basic credentials and STARTDICTATION an id. No
 * speech recognition can be had here, so a dictation's text is computed from the audio it
 * received: its length in seconds and its peak level.
 */
public class DictationService {
    /** 16 kHz mono 16-bit PCM. */
    static final int BYTES_PER_SECOND = 32000;
    public final Map<String, Dictation> dictations = new LinkedHashMap<>();
    /** Registered destinations: id and display name. */
    public final Map<String, String> destinations = new LinkedHashMap<>();
    private int nextId = 1001;

    public static class Dictation {
        public final String id;
        public final String destinationId;
        /** Binary frames or audio batches, as they came. */
        public final List<byte[]> frames = new ArrayList<>();
        /** The text pieces sent back. */
        public final List<String> texts = new ArrayList<>();
        public final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        public String format;
        public int releases;
        public boolean done;

        Dictation(String id, String destinationId) {
            this.id = id;
            this.destinationId = destinationId;
        }

        void add(byte[] frame) {
            frames.add(frame);
            audio.write(frame, 0, frame.length);
        }
    }

    synchronized MockResponse answer(RecordedRequest request) {
        String path = request.getPath();
        if (path.equals("/wsapi/v2/dictation/topics/general_medicine")) {
            return new MockResponse().withWebSocketUpgrade(new Session());
        }
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return reply(401, "Basic credentials needed");
        }
        byte[] body = request.getBody().readByteArray();
        boolean isForm = String.valueOf(request.getHeader("Content-Type")).startsWith("application/x-www-form-urlencoded");
        Map<String, String> form = form(isForm ? new String(body, StandardCharsets.UTF_8) : "");
        Matcher m;
        if ((m = Pattern.compile("/SCVmcServices/rest/transactions/([^/]+)/originalText").matcher(path)).matches()) {
            Dictation dictation = dictations.get(m.group(1));
            return dictation != null && dictation.done ? reply(200, dictation.texts.get(0)) : reply(404, "No text yet");
        }
        if (!(m = Pattern.compile("/SCDictation/rest/([^/]+)/(.*)").matcher(path)).matches()) {
            return reply(404, "Not found");
        }
        String tenant = m.group(1), route = request.getMethod() + " " + m.group(2);
        if (route.equals("POST factory/dictations")) {
            Dictation dictation = create(null);
            String link = "https://test.nvoq.com/SCDictation/rest/" + tenant + "/dictations/" + dictation.id;
            return reply(201, "<html><body><a href=\"" + link + "\">" + dictation.id + "</a></body></html>");
        }
        if (route.equals("POST events/registration")) {
            if (form.getOrDefault("destinationId", "").isEmpty()) {
                return reply(400, "destinationId needed");
            }
            destinations.put(form.get("destinationId"), form.get("displayName"));
            return reply(200, "Registered " + form.get("destinationId") + " as " + form.get("displayName"));
        }
        if (route.equals("POST events/dictation/key-pressed")) {
            if (!destinations.containsKey(form.get("destinationId"))) {
                return reply(404, "Destination not registered");
            }
            Dictation dictation = create(form.get("destinationId"));
            dictation.format = form.get("audio-format");
            return reply(201, events(tenant, dictation)).setHeader("Location",
                    "https://test.nvoq.com/SCDictation/rest/" + tenant + "/events/" + dictation.id);
        }
        if (!(m = Pattern.compile("(PUT|POST) (dictations|events)/([^/]+)/(.+)").matcher(route)).matches()
                || !dictations.containsKey(m.group(3))) {
            return reply(404, "Not found");
        }
        Dictation dictation = dictations.get(m.group(3));
        switch (m.group(1) + " " + m.group(2) + " " + m.group(4)) {
            case "PUT dictations audio/format/pcm-16khz":
                dictation.format = "pcm-16khz";
                return reply(200, "");
            case "POST dictations audio":
            case "POST events dictation/audio":
                dictation.add(body);
                return reply(200, "");
            case "POST events dictation/key-released":
                dictation.releases++;
                return reply(200, events(tenant, dictation));
            case "POST dictations audio/done":
            case "POST events dictation/audio-complete":
                dictation.done = true;
                dictation.texts.add(describe(dictation.audio.toByteArray()));
                return reply(200, dictation.texts.get(0));
            default:
                return reply(404, "Not found");
        }
    }

    /**
     * One WebSocket dictation: a STABLETEXT piece for each second of audio received, the rest with
     * textDone on AUDIODONE, then the socket closes.
     */
    class Session extends WebSocketListener {
        Dictation dictation;
        int described;

        @Override
        public void onMessage(WebSocket socket, String text) {
            synchronized (DictationService.this) {
                JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                String method = message.get("method").getAsString();
                if (method.equals("STARTDICTATION")) {
                    JsonObject params = message.getAsJsonObject("params");
                    if (params == null || !params.has("id") || params.get("id").getAsString().isEmpty()) {
                        socket.close(1008, "STARTDICTATION needs an id");
                        return;
                    }
                    dictation = create(null);
                    socket.send("{\"apiVersion\":\"1.1\",\"method\":\"STARTDICTATION\",\"data\":{\"id\":\"" + dictation.id + "\"}}");
                } else if (method.equals("AUDIODONE") && dictation != null) {
                    dictation.done = true;
                    byte[] audio = dictation.audio.toByteArray();
                    send(socket, Arrays.copyOfRange(audio, described, audio.length), true);
                    socket.close(1000, "Dictation done");
                }
            }
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            synchronized (DictationService.this) {
                if (dictation == null) {
                    socket.close(1008, "STARTDICTATION first");
                    return;
                }
                dictation.add(bytes.toByteArray());
                byte[] audio = dictation.audio.toByteArray();
                for (; audio.length - described >= BYTES_PER_SECOND; described += BYTES_PER_SECOND) {
                    send(socket, Arrays.copyOfRange(audio, described, described + BYTES_PER_SECOND), false);
                }
            }
        }

        private void send(WebSocket socket, byte[] pcm, boolean done) {
            String text = pcm.length == 0 ? "" : describe(pcm);
            dictation.texts.add(text);
            JsonObject data = new JsonObject();
            data.addProperty("kind", "STABLETEXT");
            data.addProperty("text", text);
            data.addProperty("substitutedText", text);
            data.addProperty("textDone", done);
            JsonObject frame = new JsonObject();
            frame.addProperty("apiVersion", "1.1");
            frame.add("data", data);
            socket.send(frame.toString());
        }
    }

    private Dictation create(String destinationId) {
        Dictation dictation = new Dictation(String.valueOf(nextId++), destinationId);
        dictations.put(dictation.id, dictation);
        return dictation;
    }

    /** The text computed from this audio. */
    static String describe(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return String.format(Locale.ROOT, "%.2f seconds of dictation, peak level %d",
                pcm.length / (double) BYTES_PER_SECOND, peak);
    }

    private static String events(String tenant, Dictation dictation) {
        return "<dictation><id>" + dictation.id + "</id><value>/SCDictation/rest/" + tenant + "/events/"
                + dictation.id + "/dictation/audio</value></dictation>";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static MockResponse reply(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }
}
