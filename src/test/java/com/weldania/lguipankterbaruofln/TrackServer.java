package com.weldania.lguipankterbaruofln;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The track server for the tests: serves stubs/tracks at the address of the app's
 * track_server_url setting; a name ending in .html gets a web page instead.
 */
final class TrackServer implements AutoCloseable
{
    static final File TRACKS = new File("stubs/tracks");

    private final HttpServer server;

    TrackServer() throws Exception
    {
        URI setting = URI.create(RuntimeEnvironment.getApplication().getString(R.string.track_server_url));
        server = HttpServer.create(new InetSocketAddress(setting.getHost(), setting.getPort()), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File track = new File(TRACKS, name);
            byte[] body = name.endsWith(".html") ? "<html></html>".getBytes(StandardCharsets.UTF_8)
                    : track.isFile() ? Files.readAllBytes(track.toPath()) : null;
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try(OutputStream out = exchange.getResponseBody())
            {
                if(body != null)
                    out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
