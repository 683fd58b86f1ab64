/*
 * Stand-in for the process initiation gateway servlet, the outside server that
 * CCPHTTPProcessInitiator posts to. It is not that server and starts no process: it reads the
 * Java-serialized String of a POST, parses it as the Body/Folder/Data request, prints the process
 * it would start and answers 200; any other body is answered 400.
 *
 * Start: java stubs/ProcessInitiateServlet.java [port]   (port 8080 when none is given)
 */

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ProcessInitiateServlet {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Horse/servlet/ProcessInitiateServlet", ProcessInitiateServlet::doPost);
        server.start();
        System.out.println("Process initiation gateway stand-in listening on http://127.0.0.1:"
                + server.getAddress().getPort() + "/Horse/servlet/ProcessInitiateServlet");
    }

    private static void doPost(HttpExchange exchange) throws java.io.IOException {
        int status;
        try (InputStream body = exchange.getRequestBody()) {
            printProcess(readRequest(body));
            status = 200;
        } catch (Exception ex) {
            System.out.println("Rejected request: " + ex);
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** Reads the serialized String and returns the Folder of its Body. */
    private static Element readRequest(InputStream body) throws Exception {
        Object received = new ObjectInputStream(body).readObject();
        if (!(received instanceof String)) {
            throw new IllegalArgumentException("body does not hold a serialized String: " + received);
        }
        // The declaration names UTF-16, but the text is already characters.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader((String) received))).getDocumentElement();
        NodeList folders = root.getElementsByTagName("Folder");
        if (!"Body".equals(root.getNodeName()) || folders.getLength() == 0) {
            throw new IllegalArgumentException("request is not a Body holding a Folder");
        }
        return (Element) folders.item(0);
    }

    private static void printProcess(Element folder) {
        System.out.println("Starting process ProcessName=\"" + folder.getAttribute("ProcessName")
                + "\" ProcessVersion=\"" + folder.getAttribute("ProcessVersion") + "\"");
        NodeList data = folder.getElementsByTagName("Data");
        for (int i = 0; i < data.getLength(); i++) {
            Element element = (Element) data.item(i);
            String type = element.getAttribute("type");
            Node value = element.getElementsByTagName("value").item(0);
            String text = value == null ? ""
                    : ((Element) value).getAttribute("Number".equals(type) ? "number" : "text");
            System.out.println("  " + element.getAttribute("name") + " (" + type + ") = " + text);
        }
    }
}
