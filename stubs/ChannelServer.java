// Stand-in for the operator's channel server, which can't be had here. On loopback, at the port given
// at its start, it serves from CANALES the channel JSON that PlayerActivity.crearreproductor reads
// (/tvplay/canal?numero=N), each channel's logo (/tvplay/img/canales/<imagen>) and a stream of
// silence (/tvplay/stream/N.wav). Run: java stubs/ChannelServer.java <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class ChannelServer {
    // numero, title, imagen (logo file), logo colour, seconds of stream (0: live, without end)
    static final String[][] CANALES = {
        {"2", "Canal Dos", "dos.png", "C62828", "0"},
        {"5", "Noticias", "cinco.png", "1565C0", "0"},
        {"12", "Deportes", "doce.png", "2E7D32", "1"},
    };

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tvplay/canal", ChannelServer::canal);
        server.createContext("/tvplay/img/canales/", ChannelServer::logo);
        server.createContext("/tvplay/stream/", ChannelServer::stream);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("channel data: http://127.0.0.1:" + server.getAddress().getPort() + "/tvplay/canal?numero=" + CANALES[0][0]);
    }

    static int indice(String numero) {
        for (int i = 0; i < CANALES.length; i++) {
            if (CANALES[i][0].equals(numero)) return i;
        }
        return -1;
    }

    static void canal(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        int i = indice(query == null ? "" : query.replaceFirst("^numero=", ""));
        if (i < 0) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/tvplay/";
        StringBuilder list = new StringBuilder();
        for (String[] c : CANALES) {
            list.append(list.length() == 0 ? "" : ",")
                .append(String.format("{\"numero\":\"%s\",\"url\":\"%scanal?numero=%s\"}", c[0], base, c[0]));
        }
        String[] c = CANALES[i];
        int n = CANALES.length;
        String json = String.format("{\"Items\":[{\"numero\":\"%s\",\"title\":\"%s\",\"stream\":\"%sstream/%s.wav\","
                + "\"imagen\":\"%s\",\"next\":\"%scanal?numero=%s\",\"previous\":\"%scanal?numero=%s\",\"list\":[%s]}]}",
            c[0], c[1], base, c[0], c[2], base, CANALES[(i + 1) % n][0], base, CANALES[(i + n - 1) % n][0], list);
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    // One solid rectangle in the channel's colour, as PNG.
    static void logo(HttpExchange ex) throws IOException {
        String imagen = ex.getRequestURI().getPath().substring("/tvplay/img/canales/".length());
        for (String[] c : CANALES) {
            if (c[2].equals(imagen)) {
                BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
                var g = image.createGraphics();
                g.setColor(new Color(Integer.parseInt(c[3], 16)));
                g.fillRect(0, 0, 160, 90);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(ex, 200, "image/png", png.toByteArray());
                return;
            }
        }
        send(ex, 404, "text/plain", new byte[0]);
    }

    // Silence as WAV, PCM 16-bit mono 8 kHz: the channel's seconds of it, or a live feed that goes on
    // until the player hangs up.
    static void stream(HttpExchange ex) throws IOException {
        int i = indice(ex.getRequestURI().getPath().replaceAll("^/tvplay/stream/|\\.wav$", ""));
        if (i < 0) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int seconds = Integer.parseInt(CANALES[i][4]);
        int data = seconds == 0 ? -1 : 16000 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(data);
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, seconds == 0 ? 0 : 44 + data);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(header.array());
            for (int s = 0; seconds == 0 || s < seconds; s++) {
                out.write(new byte[16000]);
            }
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
