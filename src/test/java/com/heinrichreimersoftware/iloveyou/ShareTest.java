/*
 * Tests the note's share action against a local HTTP server that stands in for the link shortener.
 * The server's root URL reaches the app through the system property iloveyou.shortener.rootUrl,
 * set before the note starts and cleared after each test, when the server is also stopped. share
 * taps the menu item and polls until the chooser intent appears, because the result arrives
 * asynchronously: each round sleeps in real time and then drains the main looper. Both tests
 * decode the long link and expect the names and genders swapped, as the partner would see them.
 */
package com.heinrichreimersoftware.iloveyou;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import urlshortener.UrlShortenerStub;

import static com.heinrichreimersoftware.iloveyou.UserStarts.launcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static final String LINK = "https://lovenotes.example/iloveyou/share/";

    /**
     * This stays null in the fallback test, which starts no server. stop(0) shuts the server down
     * without waiting for open exchanges.
     */
    private HttpServer stub;

    @After
    public void stopStub() {
        // The property is cleared so it does not carry over to later tests in the same JVM.
        System.clearProperty("iloveyou.shortener.rootUrl");
        if (stub != null) stub.stop(0);
    }

    /** Taps "share" and waits for the chooser; returns the link that it offers. */
    private static String share(MainActivity note) throws InterruptedException {
        shadowOf(note).clickMenuItem(R.id.menu_item_share);
        // The progress dialog shown while shortening must be closed by the time the chooser
        // starts.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof MaterialDialog);
        Intent chooser = null;
        // Polls up to 200 rounds of 50 ms, about 10 seconds, before giving up.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(note).getNextStartedActivity();
        }
        assertNotNull("no share chooser", chooser);
        assertFalse(progress.isShowing());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(note.getString(R.string.label_share), send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private MainActivity openNote(String rootUrl) {
        System.setProperty("iloveyou.shortener.rootUrl", rootUrl);
        UserStarts.saveSettings();
        return (MainActivity) launcher().get();
    }

    private static void assertPartnersView(String longLink) {
        // The long link must be the prefix followed only by Base64 characters.
        assertTrue(longLink, longLink.matches(LINK + "[A-Za-z0-9+/=]+"));
        Configuration partner = Configuration.fromEncodedString(longLink.substring(LINK.length()));
        // The decoded view is mirrored: the partner becomes "your" side, with the male gender, and
        // the saved user becomes the female partner.
        assertEquals("Paul", partner.getYourName());
        assertFalse(partner.isYourGenderFemale());
        assertEquals("Nina", partner.getPartnerName());
        assertTrue(partner.isPartnerGenderFemale());
        assertEquals(new DateTime(2014, 4, 14, 14, 14), partner.getAnniversary());
    }

    @Test
    public void shareOffersTheShortenersLink() throws Exception {
        stub = UrlShortenerStub.start(0);
        // Port 0 let the server pick a free port, so the root URL is built from the port actually
        // bound.
        String root = "http://127.0.0.1:" + stub.getAddress().getPort() + "/";
        String shortLink = share(openNote(root));
        assertTrue(shortLink, shortLink.startsWith(root));
        HttpURLConnection follow = (HttpURLConnection) new URL(shortLink).openConnection();
        // Redirects are not followed, so the 301 response and its Location header, which holds the
        // long link, stay visible.
        follow.setInstanceFollowRedirects(false);
        assertEquals(301, follow.getResponseCode());
        assertPartnersView(follow.getHeaderField("Location"));
    }

    @Test
    public void shareOffersTheLongLinkWhenShorteningFails() throws Exception {
        int closedPort;
        // The port is bound and closed at once, so nothing listens on it and shortening fails with
        // a refused connection, which makes the app fall back to the long link.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertPartnersView(share(openNote("http://127.0.0.1:" + closedPort + "/")));
    }
}
