/*
 * Checks that Server joins address, port and user into its id exactly as Server.createId does, and
 * that its URLs and display text follow useSsl, the port and the name. The helper sets only
 * address, port and SSL, so the name stays unset unless a test sets it.
 */
package cz.obranix.mobile.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A server's id (one per user and endpoint, as the QR lookup rebuilds it) and its URLs. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Test
    public void idJoinsAddressPortAndUserAsTheQrLookupDoes() {
        Server server = server("print.example.com", "8090", true);
        // The id has no separators: "print.example.com" + "8090" + "alice".
        server.createAndSetId("alice");
        assertEquals("print.example.com8090alice", server.id);
        assertEquals(server.id, Server.createId("print.example.com", 8090, "alice"));

        server.port = "-1";
        // The no-argument form reuses the user from the earlier call, so only the changed port
        // shows in the new id.
        server.createAndSetId();
        assertEquals(Server.createId("print.example.com", -1, "alice"), server.id);

        server.port = "";
        server.createAndSetId();
        // An empty port adds nothing, so the address and the user join directly.
        assertEquals("print.example.comalice", server.id);
    }

    @Test
    public void urlsFollowSslAndLeaveOutAnEmptyPort() {
        Server secure = server("print.example.com", "8090", true);
        assertEquals("https://print.example.com:8090", secure.getUrl());
        assertEquals("print.example.com:8090", secure.getUrlWithoutProtocol());
        assertEquals("https://print.example.com", secure.getUrlWithoutPort());
        // With no name set, toString falls back to the URL without the port.
        assertEquals("https://print.example.com", secure.toString());

        Server plain = server("10.0.0.5", "", false);
        plain.name = "Office";
        // With useSsl false the scheme is http, and an empty port drops the colon as well as the
        // port.
        assertEquals("http://10.0.0.5", plain.getUrl());
        assertEquals("10.0.0.5", plain.getUrlWithoutProtocol());
        assertEquals("Office", plain.toString());
    }

    private static Server server(String address, String port, boolean ssl) {
        Server server = new Server();
        server.address = address;
        server.port = port;
        server.useSsl = ssl;
        return server;
    }
}
