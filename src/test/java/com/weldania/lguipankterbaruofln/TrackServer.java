/*
 * A JUnit rule that gives each test a fresh app and runs an HTTP server at the host and port of
 * the track_server_url setting. Each request path names a file under stubs/tracks: a file is
 * served as audio/mpeg, a missing file gets a 404, and a name ending in .html gets a fixed web
 * page whether or not such a file exists.
 */
package com.weldania.lguipankterbaruofln;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A test's rule: a fresh app (Host.reset) and the track server, which serves stubs/tracks at the
 * address of the app's track_server_url setting; a name ending in .html gets a web page instead.
 */
final class TrackServer extends ExternalResource
{
    /**
     * A relative path, resolved against the directory the tests run in.
     */
    static final File TRACKS = new File("stubs/tracks");

    private HttpServer server;

    @Override
    protected void before() throws Exception
    {
        Host.reset();
        URI setting = URI.create(RuntimeEnvironment.getApplication().getString(R.string.track_server_url));
        // A backlog of 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress(setting.getHost(), setting.getPort()), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped, so "/track1.mp3" becomes "track1.mp3" under TRACKS.
            String name = exchange.getRequestURI().getPath().substring(1);
            File track = new File(TRACKS, name);
            byte[] body = name.endsWith(".html") ? "<html></html>".getBytes(StandardCharsets.UTF_8)
                    : track.isFile() ? Files.readAllBytes(track.toPath()) : null;
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of -1 sends no body, which a 404 has.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the body ends the exchange, even when nothing was written.
            try(OutputStream out = exchange.getResponseBody())
            {
                if(body != null)
                    out.write(body);
            }
        });
        server.start();
    }

    @Override
    protected void after()
    {
        // A delay of 0 stops the server at once, so the next test can bind the same port.
        server.stop(0);
    }
}
