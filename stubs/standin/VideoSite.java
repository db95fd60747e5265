// Stand-in for the video sites the video test resolves its resources on, and for their video
// host: handlers on a StandInServer. GET /get_video_info?video_id=ID answers as YouTube's video
// info service did (a form-encoded text whose url_encoded_fmt_stream_map lists the video's
// formats), GET /facebook/videos/ID as a Facebook video page (a script naming the HD and SD
// sources); both point at /videoplayback?id=ID&..., which answers HEAD with 200 and GET with the
// video file. Only the ids given to addVideo exist: for others the info says "fail", the page has
// no video and /videoplayback answers 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VideoSite {

    /**
     * itag, quality label and type of the formats the info lists.
     */
    private static final String[][] FORMATS = {
            {"22", "hd720", "video/mp4; codecs=\"avc1.64001F, mp4a.40.2\""},
            {"18", "medium", "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\""},
            {"36", "small", "video/3gpp; codecs=\"mp4v.20.3, mp4a.40.2\""}};

    private final StandInServer server;
    private final Set<String> videos = ConcurrentHashMap.newKeySet();
    private final byte[] videoFile = videoFile(32 * 1024);

    public VideoSite(StandInServer server) {
        this.server = server;
        server.addHandler("/get_video_info", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String id = queryValue(exchange, "video_id");
                send(exchange, 200, "application/x-www-form-urlencoded", videos.contains(id) ? videoInfo(id)
                        : "status=fail&errorcode=100&reason=" + encode("This video is unavailable."));
            }
        });
        server.addHandler("/facebook/videos/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String id = exchange.getRequestURI().getPath().substring("/facebook/videos/".length());
                if (videos.contains(id)) {
                    send(exchange, 200, "text/html", "<html><head><title>Video</title></head><body><script>"
                            + "new VideoController({video_id:\"" + id + "\",hd_src_no_ratelimit:\"" + pageVideoUrl(id, "hd")
                            + "\",sd_src_no_ratelimit:\"" + pageVideoUrl(id, "sd") + "\"});</script></body></html>");
                } else {
                    send(exchange, 404, "text/html", "<html><body>This video isn't available.</body></html>");
                }
            }
        });
        server.addHandler("/videoplayback", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!videos.contains(queryValue(exchange, "id"))) {
                    exchange.sendResponseHeaders(404, -1);
                } else if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(videoFile.length));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                    exchange.sendResponseHeaders(200, videoFile.length);
                    exchange.getResponseBody().write(videoFile);
                }
                exchange.close();
            }
        });
    }

    public VideoSite addVideo(String id) {
        videos.add(id);
        return this;
    }

    /**
     * The setting for the YouTube resolver (%s is the video id).
     */
    public String getVideoInfoUrl() {
        return server.getUrl() + "/get_video_info?video_id=%s";
    }

    /**
     * The setting for the Facebook resolver (%s is the video id).
     */
    public String getVideoPageUrl() {
        return server.getUrl() + "/facebook/videos/%s";
    }

    private String videoInfo(String id) throws UnsupportedEncodingException {
        StringBuilder streams = new StringBuilder();
        for (String[] format : FORMATS) {
            String url = server.getUrl() + "/videoplayback?id=" + id + "&itag=" + format[0] + "&quality=" + format[1];
            streams.append(streams.length() == 0 ? "" : ",").append("itag=").append(format[0]).append("&url=").append(encode(url))
                    .append("&type=").append(encode(format[2])).append("&quality=").append(format[1])
                    .append("&fallback_host=tc.v1.cache1.googlevideo.com");
        }
        return "status=ok&video_id=" + id + "&url_encoded_fmt_stream_map=" + encode(streams.toString());
    }

    private String pageVideoUrl(String id, String quality) {
        return server.getUrl() + "/videoplayback?id=" + id + "&quality=" + quality + "&mime=video/mp4";
    }

    /**
     * An MP4 made of its type box and a data box of zeros (nothing decodes it: the player under
     * Robolectric is a stand-in).
     */
    private static byte[] videoFile(int dataLength) {
        byte[] file = new byte[24 + 8 + dataLength];
        writeBox(file, 0, 24, "ftyp");
        System.arraycopy("isom\0\0\2\0isomiso2".getBytes(), 0, file, 8, 16);
        writeBox(file, 24, 8 + dataLength, "mdat");
        return file;
    }

    private static void writeBox(byte[] file, int offset, int size, String type) {
        for (int i = 0; i < 4; i++) {
            file[offset + i] = (byte) (size >>> (24 - 8 * i));
            file[offset + 4 + i] = (byte) type.charAt(i);
        }
    }

    private static String queryValue(HttpExchange exchange, String name) throws UnsupportedEncodingException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private static String encode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
