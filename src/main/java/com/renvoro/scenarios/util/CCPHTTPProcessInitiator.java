package com.renvoro.scenarios.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Converts a ticket element into a process start request and posts it
 * to the process initiation gateway servlet.
 */
public class CCPHTTPProcessInitiator {

    ////////////////////////////////////////////////////////////////////////////////////
    // VARIABLES ///////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    public static final String LOCATION_KEY = "CCP.CFS.Ticket.Initiation.Gatway.URL";
    private final static String DEFAULT_URL = "http://gateway.example:8080/Horse/servlet/ProcessInitiateServlet";
    /**
     * The system property is read once, when the object is constructed. setLocation replaces the
     * URL for this instance only.
     */
    private String location = System.getProperty(LOCATION_KEY, DEFAULT_URL);

    ////////////////////////////////////////////////////////////////////////////////////
    // ACCESSORS ///////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    public void setLocation(String s) {
        location = s;
    }

    private String getLocation() {
        return location;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // METHODS /////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * initiateProcess
     * Sends the characteristics of the process that should be started to the gateway
     * servlet to get the process kicked off.
     * @param e the data that will be sent to the gateway servlet. This will get
     * converted using the convertXML(Element) method before being sent to the servlet.
     */
    public void initiateProcess(Element e) {
        try {
            // A malformed URL raises MalformedURLException, which is handled by the IOException
            // branch below.
            URL url = new URL(getLocation());

            // Send data
            URLConnection urlConn = url.openConnection();
            // Turn off caching
            urlConn.setUseCaches(false);
            // setDefaultUseCaches changes the default for URLConnections created later in this
            // JVM, not only for this one.
            urlConn.setDefaultUseCaches(false);
            // DoInput flag must be set to true
            urlConn.setDoInput (true);

            // DoOutput flag must be set to true to allow writing data
            urlConn.setDoOutput (true);

            // Convert before the output stream opens the connection, so a failing ticket leaves
            // no connection behind.
            String marshalledWorkXML = toString(convertXML(e));
            System.out.println("CCP - DEBUG - converted element:\n" + marshalledWorkXML);

            // ObjectOutputStream writes a Java serialization header and then the string as a
            // serialized object, not plain XML text, so the receiving servlet has to read the body
            // with an ObjectInputStream.
            ObjectOutputStream out = new ObjectOutputStream(
                    urlConn.getOutputStream());

            out.writeObject(marshalledWorkXML);
            out.flush();
            // Closing the stream ends the request body; the getInputStream call that follows
            // completes the exchange, and its response body is closed unread.
            out.close();

            // Get the response
            urlConn.getInputStream().close();
        } catch (UnknownHostException jex) {
            // UnknownHostException is a subclass of IOException, so this catch must stay ahead of
            // the IOException one or it can never be reached.
            System.err.println("Don't know about host: GET " + getLocation()
                                + " HTTP/1.0\n.");
            jex.printStackTrace();
        } catch (IOException ioe) {
            System.err.println("Couldn't get I/O for the connection to: GET " + getLocation()
                                + " HTTP/1.0\n.");
            ioe.printStackTrace();
        } catch (Exception ex){
            // This also catches runtime failures from convertXML, such as a non-numeric id, so
            // initiateProcess never throws.
            ex.printStackTrace();
        }
    }

    /**
     * <p> This method takes the supplied ticket element and extracts the
     * data required to start an instance of a process.
     * <p> The element must adhere to the following minimum structure for the method
     * to extract the data correctly:
     * <pre>
     *  <ticket>
     *    <org></org>
     *    <contact></contact>
     *    <cat></cat>
     *    <subCat1></subCat1>
     *    <subCat2></subCat2>
     *    <subCat3></subCat3>
     *    <severity></severity>
     *    <id></id>
     *  </ticket>
     * </pre>
     * @param ticketElement a ticket, as described above
     * @return a Body element holding a Folder of Data elements, ready for use to
     * kick off a new ticket process
     */
    protected Element convertXML(Element ticketElement) {
        // collect values
        String to = "alerts@mail.example";
        String from = "cfs-root@mail.example";
        // internal config
        String cc = "";
        String bcc = "";
        String subject = "New Ticket Alert";
        String messageToSend = "";
        // ticket info
        String org = "";
        String contact = "";
        String category = "";
        String subCat1 = "";
        String subCat2 = "";
        String subCat3 = "";
        String severity = "";
        // The id defaults to 0 when the tag is missing or empty.
        Long id = new Long(0);
        System.out.println("CCP DEBUG - converting this element:\n" + toString(ticketElement));
        // Only direct element children are read; text and whitespace nodes and unknown tag names
        // are skipped. A missing tag keeps its default, and a repeated tag keeps its last value.
        NodeList elements = ticketElement.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node currentChild = elements.item(i);
            if (currentChild.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) currentChild;
                String nodeName = element.getNodeName();
                if ("org".equals(nodeName)) {
                    // Only the first child node is read, so text split across several nodes, for
                    // example by CDATA or entity references, keeps just its first piece.
                    Node tmpOrg = element.getFirstChild();
                    if (tmpOrg == null) {
                        // create value with filler
                        org = "";
                    } else {
                        org = tmpOrg.getNodeValue();
                    }
                } else if ("contact".equals(nodeName)) {
                    Node tmpContact = element.getFirstChild();
                    if (tmpContact == null) {
                        // create value with filler
                        contact = "";
                    } else {
                        contact = tmpContact.getNodeValue();
                    }
                } else if ("cat".equals(nodeName)) {
                    Node tmpCategory = element.getFirstChild();
                    if (tmpCategory == null) {
                        category = "";
                    } else {
                        category = tmpCategory.getNodeValue();
                    }
                } else if ("subCat1".equals(nodeName)) {
                    Node tmpSubCat1 = element.getFirstChild();
                    if (tmpSubCat1 == null) {
                        subCat1 = "";
                    } else {
                        subCat1 = tmpSubCat1.getNodeValue();
                    }
                } else if ("subCat2".equals(nodeName)) {
                    Node tmpSubCat2 = element.getFirstChild();
                    if (tmpSubCat2 == null) {
                        subCat2 = "";
                    } else {
                        subCat2 = tmpSubCat2.getNodeValue();
                    }
                } else if ("subCat3".equals(nodeName)) {
                    Node tmpSubCat3 = element.getFirstChild();
                    if (tmpSubCat3 == null) {
                        subCat3 = "";
                    } else {
                        subCat3 = tmpSubCat3.getNodeValue();
                    }
                } else if ("severity".equals(nodeName)) {
                    Node tmpSeverity = element.getFirstChild();
                    if (tmpSeverity == null) {
                        severity = "";
                    } else {
                        severity = tmpSeverity.getNodeValue();
                    }
                } else if ("id".equals(nodeName)) {
                    Node tmpId = element.getFirstChild();
                    if (tmpId == null) {
                        id = new Long(0);
                    } else {
                        // The whole text must be a plain integer, so "4" gives 4 but " 4 " or
                        // "four" throws NumberFormatException. That exception is not among the
                        // ones main catches.
                        id = new Long(tmpId.getNodeValue());
                    }
                }
            }
        }

        // The new elements come from the ticket's own document but are never attached to it, so
        // the returned Body is detached and the ticket tree is unchanged.
        Document doc = ticketElement.getOwnerDocument();
        Element rootElement = doc.createElement("Body");
        Element element = doc.createElement("Folder");
        // The process name and version are fixed and do not depend on the ticket.
        element.setAttribute("ProcessName", "Dark Horse Ventures");
        element.setAttribute("ProcessVersion", "1");
        addDataElement(doc, element, "to", to);
        addDataElement(doc, element, "from", from);
        addDataElement(doc, element, "cc", cc);
        addDataElement(doc, element, "bcc", bcc);
        addDataElement(doc, element, "subject", subject);
        addDataElement(doc, element, "organisationName", org);
        addDataElement(doc, element, "callerName", contact);
        addDataElement(doc, element, "categoryName", category);
        addDataElement(doc, element, "firstSubLevel", subCat1);
        addDataElement(doc, element, "secondSubLevel", subCat2);
        addDataElement(doc, element, "thirdSubLevel", subCat3);
        // The message is always sent empty. Empty values still produce a Data element, so the
        // Folder always holds all 14 entries.
        addDataElement(doc, element, "message", messageToSend);
        addDataElement(doc, element, "severityLevel", severity);
        addDataElement(doc, element, "ticketNumber", id);
        rootElement.appendChild(element);

        return rootElement;
    }

    /**
     * Add a Data element to the supplied parent element
     * @param doc
     * @param elementToAddTo
     * @param name
     * @param value
     */
    private void addDataElement(Document doc, Element elementToAddTo, String name, Object value) {
        Element dataElement = doc.createElement("Data");
        dataElement.setAttribute("name", name);
        // The Java type of the value chooses the encoding: a String becomes Text with a "text"
        // attribute, and anything else becomes Number. For example, id 4 gives Data
        // name="ticketNumber" type="Number" with value number="4".
        dataElement.setAttribute("type", ((value instanceof String) ? "Text" : "Number"));
        Element val = doc.createElement("value");
        val.setAttribute(((value instanceof String) ? "text" : "number"), value.toString());
        dataElement.appendChild(val);
        elementToAddTo.appendChild(dataElement);
    }

    /**
     * enables quick testing at an executive console
     * @param args
     */
    public static void main(String[] args) throws java.io.IOException {
        try {
            // build an example incoming ticket
            String contents = "<ticket><org>some organization</org><contact>alex example</contact><cat>category</cat><subCat1>sub category 1</subCat1><subCat2>sub category 2</subCat2><subCat3>sub category 3</subCat3><severity>important</severity><id>4</id></ticket>";
            CCPHTTPProcessInitiator test = new CCPHTTPProcessInitiator();
            // because unmarshalling and marshalling of XML, etc, is a bit involved, here's just one way of doing it,
            // but it can obviously be done in other ways, too.
            Document sourceDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(contents.getBytes()));
            System.out.println("PRE_CONVERSION \n" + test.toString(sourceDoc.getDocumentElement()));
            Element body = test.convertXML(sourceDoc.getDocumentElement());
            System.out.println("CONVERTED \n" + test.toString(body));

            // any argument also sends the ticket to the gateway to start a process
            if (args.length > 0) {
                System.out.println("ATTEMPTING TO START PROCESS");
                // The raw ticket is passed because initiateProcess runs convertXML itself. Passing
                // the converted Body instead would convert it again, and since Body has no ticket
                // children every field would fall back to its default.
                test.initiateProcess(sourceDoc.getDocumentElement());
            }
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Utility method: converts a Node to String. The encoding is set to "UTF-16".
     * @param node Node to go to a string
     * @return string version of Node
     */
    protected String toString(Node node) {
        try {
            Transformer serializer = TransformerFactory.newInstance().newTransformer();
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The output goes to a StringWriter as characters, so this setting only affects the
            // encoding named in the XML declaration.
            serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
            DOMSource source = new DOMSource(node);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            serializer.transform(source, result);
            return writer.toString();
        } catch (TransformerFactoryConfigurationError tex) {
            tex.printStackTrace();
            // Every failure path returns null. Callers that concatenate the result print "null",
            // and initiateProcess sends a serialized null.
            return null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } catch (TransformerException e) {
            e.printStackTrace();
            return null;
        }
    }

}
