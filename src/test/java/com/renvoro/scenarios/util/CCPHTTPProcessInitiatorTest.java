/*
 * Checks CCPHTTPProcessInitiator against an HTTP server run inside the test on a free loopback
 * port, which records each request as its method plus the Java-deserialized body string.
 * startGateway gives each test a fresh server. stopGateway shuts it down and clears the location
 * system property, so a location set by one test cannot reach the next. parse turns XML text,
 * whether input or printed output, into a root element, and data flattens a converted Body into an
 * ordered name map so tests can check each field's name, order, type and value.
 */
package com.renvoro.scenarios.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

public class CCPHTTPProcessInitiatorTest {

    private final CCPHTTPProcessInitiator initiator = new CCPHTTPProcessInitiator();
    private final List<String> received = new ArrayList<>();
    private HttpServer gateway;

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, which gatewayUrl reads back, so runs never
        // depend on a fixed port being free.
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/Horse/servlet/ProcessInitiateServlet", exchange -> {
            try {
                // Each entry looks like "POST <Body>...", matching the expected string built in
                // initiateProcessPostsSerializedRequestToTheConfiguredGateway.
                String body = (String) new ObjectInputStream(exchange.getRequestBody()).readObject();
                received.add(exchange.getRequestMethod() + " " + body);
            } catch (ClassNotFoundException e) {
                // A deserialization failure is recorded as text, so it still makes received differ
                // from the expected list instead of vanishing.
                received.add(e.toString());
            }
            // Length -1 sends headers with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        gateway.start();
    }

    @After
    public void stopGateway() {
        gateway.stop(0);
        // Undoes the property set by the posting test.
        System.clearProperty(CCPHTTPProcessInitiator.LOCATION_KEY);
    }

    private String gatewayUrl() {
        return "http://127.0.0.1:" + gateway.getAddress().getPort() + "/Horse/servlet/ProcessInitiateServlet";
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** The Folder's Data elements, in order, as name -> "type:value". */
    private static Map<String, String> data(Element body) {
        Element folder = (Element) body.getElementsByTagName("Folder").item(0);
        Map<String, String> data = new LinkedHashMap<>();
        NodeList list = folder.getElementsByTagName("Data");
        for (int i = 0; i < list.getLength(); i++) {
            Element d = (Element) list.item(i);
            Element value = (Element) d.getElementsByTagName("value").item(0);
            String type = d.getAttribute("type");
            // Text values come from the "text" attribute and all others from "number", so Number
            // with number="4" gives "Number:4". LinkedHashMap keeps document order for the
            // key-list assertion, and a repeated name would overwrite its earlier entry.
            data.put(d.getAttribute("name"), type + ":" + value.getAttribute("Text".equals(type) ? "text" : "number"));
        }
        return data;
    }

    @Test
    public void mainWithoutArgumentPrintsTicketAndConvertedRequest() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, even if main throws.
        System.setOut(new PrintStream(captured, true));
        try {
            CCPHTTPProcessInitiator.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String output = captured.toString();
        assertTrue(output.contains("PRE_CONVERSION"));
        // No ATTEMPTING line shows that main without arguments does not post.
        assertFalse(output.contains("ATTEMPTING"));
        // The marker "CONVERTED \n" is 11 characters long, so the substring starts at the
        // converted XML.
        Element body = parse(output.substring(output.indexOf("CONVERTED \n") + 11).trim());

        assertEquals("Body", body.getNodeName());
        Element folder = (Element) body.getElementsByTagName("Folder").item(0);
        assertEquals("Dark Horse Ventures", folder.getAttribute("ProcessName"));
        assertEquals("1", folder.getAttribute("ProcessVersion"));
        Map<String, String> data = data(body);
        assertEquals(Arrays.asList("to", "from", "cc", "bcc", "subject", "organisationName", "callerName",
                "categoryName", "firstSubLevel", "secondSubLevel", "thirdSubLevel", "message",
                "severityLevel", "ticketNumber"), new ArrayList<>(data.keySet()));
        assertEquals("Text:some organization", data.get("organisationName"));
        assertEquals("Text:important", data.get("severityLevel"));
        assertEquals("Number:4", data.get("ticketNumber"));
    }

    @Test
    public void convertXMLReadsDirectChildrenAndLeavesTheTicketAlone() throws Exception {
        // The input covers these cases: the empty contact gives "Text:". The repeated cat gives
        // its last value, "second". subCat1 sits under note, not directly under ticket, so
        // firstSubLevel stays empty. With no id, ticketNumber becomes "Number:0".
        Element ticket = parse("<ticket>\n  <org>Acme</org>\n  <contact></contact>\n  <cat>first</cat>"
                + "<cat>second</cat>\n  <note><subCat1>nested</subCat1></note><subCat2/>"
                + "<subCat3>deep</subCat3><severity>low</severity></ticket>");
        String before = initiator.toString(ticket);

        Element body = initiator.convertXML(ticket);
        Map<String, String> data = data(body);

        assertEquals("Text:Acme", data.get("organisationName"));
        assertEquals("Text:", data.get("callerName"));
        assertEquals("Text:second", data.get("categoryName"));
        assertEquals("Text:", data.get("firstSubLevel"));
        assertEquals("Text:", data.get("secondSubLevel"));
        assertEquals("Text:deep", data.get("thirdSubLevel"));
        assertEquals("Text:low", data.get("severityLevel"));
        assertEquals("Number:0", data.get("ticketNumber"));

        // The converted Body has no parent, and the ticket's text is unchanged, so conversion
        // builds a new tree and leaves its input untouched.
        assertNull(body.getParentNode());
        assertEquals(before, initiator.toString(ticket));
    }

    @Test
    public void initiateProcessPostsSerializedRequestToTheConfiguredGateway() throws Exception {
        Element ticket = parse("<ticket><org>Acme</org><id>17</id></ticket>");
        // The expected line is built once, because both calls below must send the same serialized
        // body.
        String expected = "POST " + initiator.toString(initiator.convertXML(ticket));

        initiator.setLocation(gatewayUrl());
        initiator.initiateProcess(ticket);

        System.setProperty(CCPHTTPProcessInitiator.LOCATION_KEY, gatewayUrl());
        // A fresh initiator that was never given setLocation still reaches the gateway, since it
        // takes the URL from the system property.
        new CCPHTTPProcessInitiator().initiateProcess(ticket);

        assertEquals(Arrays.asList(expected, expected), received);
    }

    @Test
    public void initiateProcessPrintsFailuresInsteadOfThrowing() throws Exception {
        int closedPort;
        // Closing the socket frees the port, so a connection to it is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        initiator.setLocation("http://127.0.0.1:" + closedPort + "/Horse/servlet/ProcessInitiateServlet");
        initiator.initiateProcess(parse("<ticket><id>4</id></ticket>"));

        initiator.setLocation(gatewayUrl());
        // A non-numeric id on a live gateway still leaves received empty, so this failure happens
        // before anything is sent.
        initiator.initiateProcess(parse("<ticket><id>four</id></ticket>"));

        // The test passes only if neither failing call threw.
        assertTrue(received.isEmpty());
    }
}
