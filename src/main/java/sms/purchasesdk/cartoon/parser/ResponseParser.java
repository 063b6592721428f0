/*
 * Parses the file with a DOM builder and walks every Paycode element under the root. Only Items
 * under a Paycode whose code attribute equals the paycode exactly are kept, each as a new row in
 * the returned response's params.
 */
package sms.purchasesdk.cartoon.parser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sms.purchasesdk.cartoon.ui.ParsedResponse;

/**
 * Reads the price file: &lt;Paycode code="..."&gt;&lt;Item title="支付金额:" value="2.00元"/&gt;...
 * The result's params hold one ParsedResponse per Item of the given paycode, keyed by title.
 */
public class ResponseParser {

    public static ParsedResponse parseResponse(String paycode, String priceXml) {
        ParsedResponse response = new ParsedResponse();
        try {
            // The text is turned into UTF-8 bytes so the Chinese titles survive; a null priceXml
            // fails here and is caught below.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(priceXml.getBytes("UTF-8"))).getDocumentElement();
            NodeList codes = root.getElementsByTagName("Paycode");
            for (int i = 0; i < codes.getLength(); i++) {
                Element code = (Element) codes.item(i);
                // Several Paycode elements with the same code all add their Items.
                if (!code.getAttribute("code").equals(paycode))
                    continue;
                // getElementsByTagName searches all descendants, so Items nested deeper also
                // count.
                NodeList items = code.getElementsByTagName("Item");
                for (int j = 0; j < items.getLength(); j++) {
                    Element item = (Element) items.item(j);
                    ParsedResponse row = new ParsedResponse();
                    row.title = item.getAttribute("title");
                    row.mValue = item.getAttribute("value");
                    // Keyed by title: an Item whose title repeats overwrites the earlier row.
                    response.getParams().put(row.title, row);
                }
            }
        } catch (Exception e) {
            // Any parse or setup error becomes one unchecked IllegalArgumentException that keeps
            // the cause.
            throw new IllegalArgumentException("bad price file", e);
        }
        // When nothing matches, the response comes back with no rows added.
        return response;
    }
}
