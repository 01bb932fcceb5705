// Stand-in for the outside UPnP library (com.obmelio.jp.upnp), written small on java.net:
// a device description read over HTTP from the LOCATION an SSDP answer gives.
package com.obmelio.jp.upnp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class UpnpDeviceDescriptor {
    static final int TIMEOUT = 3000; // ms, for every HTTP exchange with a device

    private String _friendlyName, _modelNumber, _udn;
    private UpnpIcon[] _icons;
    private URL _avTransportControlUrl;

    private UpnpDeviceDescriptor() {
    }

    public String friendlyName() {
        return _friendlyName;
    }

    public String modelNumber() {
        return _modelNumber;
    }

    /** "uuid:..." */
    public String udn() {
        return _udn;
    }

    public UpnpIcon[] icons() {
        return _icons;
    }

    /** Control URL of the AVTransport service, or null when the device has none. */
    URL avTransportControlUrl() {
        return _avTransportControlUrl;
    }

    /** Fetches and parses the description; the first device in it (the root) gives the names. */
    static UpnpDeviceDescriptor read(URL location) throws IOException {
        HttpURLConnection con = (HttpURLConnection) location.openConnection();
        con.setConnectTimeout(TIMEOUT);
        con.setReadTimeout(TIMEOUT);
        try (InputStream in = con.getInputStream()) {
            Element root = parse(in).getDocumentElement();
            String base = text(root, "URLBase");
            URL baseUrl = base != null ? new URL(base) : location;
            UpnpDeviceDescriptor d = new UpnpDeviceDescriptor();
            d._friendlyName = text(root, "friendlyName");
            d._modelNumber = text(root, "modelNumber");
            d._udn = text(root, "UDN");
            NodeList icons = root.getElementsByTagName("icon");
            ArrayList<UpnpIcon> list = new ArrayList<>();
            for (int i = 0; i < icons.getLength(); i++) {
                Element icon = (Element) icons.item(i);
                String url = text(icon, "url");
                if (url != null) {
                    list.add(new UpnpIcon(new URL(baseUrl, url).toString(), text(icon, "mimetype")));
                }
            }
            d._icons = list.toArray(new UpnpIcon[0]);
            NodeList services = root.getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                String type = text(service, "serviceType");
                String control = text(service, "controlURL");
                if (type != null && type.startsWith("urn:schemas-upnp-org:service:AVTransport:") && control != null) {
                    d._avTransportControlUrl = new URL(baseUrl, control);
                    break;
                }
            }
            return d;
        } finally {
            con.disconnect();
        }
    }

    static Document parse(InputStream in) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /** Trimmed text of the first element of that name below e, or null. */
    static String text(Element e, String name) {
        NodeList list = e.getElementsByTagName(name);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : null;
    }
}
