// Stand-in for webMethods Integration Server: reads and writes documents as IData XML files.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class IDataXMLCoder {
  public IData readFromFile(File file) throws IOException {
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
      List<Element> records = children(root);
      if (!root.getTagName().equals("IDataXMLCoder") || records.size() != 1 || !records.get(0).getTagName().equals("record")) {
        throw new IOException("Not an IData XML file: " + file);
      }
      return (IData) decode(records.get(0));
    } catch (ParserConfigurationException | SAXException e) {
      throw new IOException("Not an IData XML file: " + file, e);
    }
  }

  public void encode(OutputStream out, IData data) throws IOException {
    try {
      Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = xml.createElement("IDataXMLCoder");
      root.setAttribute("version", "1.0");
      root.appendChild(encode(xml, null, data));
      xml.appendChild(root);
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(new DOMSource(xml), new StreamResult(out));
    } catch (ParserConfigurationException | TransformerException e) {
      throw new IOException(e);
    }
  }

  private static List<Element> children(Element element) {
    List<Element> children = new ArrayList<>();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        children.add((Element) node);
      }
    }
    return children;
  }

  private static Object decode(Element element) throws IOException {
    switch (element.getTagName()) {
      case "value":
        return element.getTextContent();
      case "null":
        return null;
      case "record":
        IData record = IDataFactory.create();
        IDataCursor cursor = record.getCursor();
        for (Element child : children(element)) {
          cursor.insertAfter(child.getAttribute("name"), decode(child));
        }
        return record;
      case "array":
        List<Element> items = children(element);
        Object[] array = element.getAttribute("type").equals("record") ? new IData[items.size()] : new String[items.size()];
        for (int i = 0; i < array.length; i++) {
          array[i] = decode(items.get(i));
        }
        return array;
      default:
        throw new IOException("Not an IData XML element: " + element.getTagName());
    }
  }

  private static Element encode(Document xml, String name, Object value) {
    Element element;
    if (value == null) {
      element = xml.createElement("null");
    } else if (value instanceof IData) {
      element = xml.createElement("record");
      element.setAttribute("javaclass", "com.wm.data.ISMemDataImpl");
      for (IDataCursor cursor = ((IData) value).getCursor(); cursor.next(); ) {
        element.appendChild(encode(xml, cursor.getKey(), cursor.getValue()));
      }
    } else if (value instanceof Object[]) {
      element = xml.createElement("array");
      element.setAttribute("type", value instanceof IData[] ? "record" : "value");
      element.setAttribute("depth", "1");
      for (Object item : (Object[]) value) {
        element.appendChild(encode(xml, null, item));
      }
    } else {
      element = xml.createElement("value");
      element.setTextContent(value.toString());
    }
    if (name != null) {
      element.setAttribute("name", name);
    }
    return element;
  }
}
