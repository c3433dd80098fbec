/*
 * Tests MapFragmentTask's handling of bounds and its fetching of radar frames. The second test
 * points the task's static radar URL template at a local HTTP server, which answers 404 for a
 * chosen number of first requests and a blank PNG after that. It then counts the frames returned
 * and the times requested.
 */
package com.zenbenix.rainalerteu.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;
import com.zenbenix.rainalerteu.android.model.GmapImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTaskTest {

    @Test
    public void boundsAreRoundedOutwardAndABoxOutsideEuropeFetchesNothing() {
        // Bounds round outward: north 52.3 goes to 53, east 4.7 to 5, south 50.2 to 50, and west
        // -3.1 to -4.
        MapFragmentTask task = new MapFragmentTask(null, true, new LatLng(52.3, 4.7), new LatLng(50.2, -3.1));
        assertEquals(53, task.getNorthEast().latitude, 0);
        assertEquals(5, task.getNorthEast().longitude, 0);
        assertEquals(50, task.getSouthWest().latitude, 0);
        assertEquals(-4, task.getSouthWest().longitude, 0);

        // A north edge at 75 gives no bounds, and doInBackground then returns null.
        MapFragmentTask outside = new MapFragmentTask(null, true, new LatLng(75, 10), new LatLng(50, 3));
        assertNull(outside.getNorthEast());
        assertNull(outside.doInBackground());
    }

    /**
     * A missing frame (404) adds one older frame, at most MAX_DECREMENT (4) times. The radar server
     * here is a local one that answers 404 for the first missing frames.
     */
    @Test
    public void missingFramesAddAtMostFourOlderOnes() throws Exception {
        List<String> times = new ArrayList<String>();
        // Two 404s: 8 requests yield 6 frames, so two older frames were requested to make up for
        // the missing ones.
        assertEquals(6, fetch(2, times).size());
        assertEquals(8, times.size());

        times.clear();
        // When every request fails, fetching stops after 10 requests, 6 plus the cap of 4, with no
        // frames.
        assertEquals(0, fetch(Integer.MAX_VALUE, times).size());
        assertEquals(10, times.size());
        // 135 minutes between the first and the tenth requested time is nine 15-minute steps, with
        // the first time later than the last.
        assertEquals(135 * 60000L, MapFragmentTask.UTC_DF.parse(times.get(0)).getTime() - MapFragmentTask.UTC_DF.parse(times.get(9)).getTime());
    }

    private List<GmapImage> fetch(final int missing, final List<String> requestedTimes) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB), "png", png);
        final byte[] image = png.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // tasks of other tests may still be running: only this task's box counts
            if (query.contains("sw=40,0&ne=61,21")) {
                requestedTimes.add(query.replaceAll(".*time=(\\d+).*", "$1"));
            }
            // The time is recorded before this check, so requests 1 to missing get 404; with
            // missing 2, the first two requests fail.
            if (requestedTimes.size() <= missing) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
            }
            exchange.close();
        });
        server.start();
        Field url = MapFragmentTask.class.getDeclaredField("URL_RADAR_MAPS");
        url.setAccessible(true);
        Object radarServer = url.get(null);
        // Port 0 at create picked a free port; the placeholders take time, width, height,
        // south-west and north-east in that order.
        url.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/image?time=%s&w=%d&h=%d&sw=%d,%d&ne=%d,%d");
        try {
            // This box rounds outward to sw 40,0 and ne 61,21, the text the handler filters on.
            return new MapFragmentTask(null, true, new LatLng(60.5, 20.5), new LatLng(40.2, 0.3)).doInBackground();
        } finally {
            // Restoring the static template keeps other tests on the original server.
            url.set(null, radarServer);
            server.stop(0);
        }
    }
}
