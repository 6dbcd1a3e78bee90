/*
 * Loads RocketMQ client parameters from a bundled XML resource once, when the class is first
 * initialized, into a static map from each client element's type attribute to its child element
 * names and text values. The static block builds a parser instance, parses the resource with
 * external entity and DTD loading turned off, then walks the client elements; any failure to read
 * or parse stops class initialization with an IllegalStateException.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq5.api;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.util.ResourceUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * RocketMQ客户端参数解析类，读取rocketmqConfig.xml中按client类型划分的参数
 */
public class RqClientParamParser {

    private static final Logger LOG = LoggerFactory.getLogger(RqClientParamParser.class);
    /**
     * Filled only by the static block, with plain HashMaps inside; for example <client
     * type="a"><x>1</x></client> yields a -> {x=1}.
     */
    public static final Map<String, HashMap<String, String>> allParamMap;

    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

    static {
        RqClientParamParser parser = new RqClientParamParser();
        Document document = null;
        try (InputStream is = ResourceUtil.parseToInputstream("com/ai/aif/msgframe/common/util/rocketmqConfig.xml")) {
            document = parser.parse(is);
        } catch (Exception e) {
            LOG.error("处理异常-xml解析dom对象初始化异常", e);
            // Thrown from a static initializer, this makes the class fail to initialize, so later
            // use of the class also fails.
            throw new IllegalStateException("处理异常-xml解析dom对象初始化异常", e);
        }
        Element rootElement = document.getDocumentElement();
        // Matches client elements at any depth below the root, in document order.
        NodeList nodeList = rootElement.getElementsByTagName("client");
        NodeList childNodes = null;
        Map<String, HashMap<String, String>> paramMap = new HashMap<String, HashMap<String, String>>();
        if (nodeList != null) {
            String type = null;
            for (int i = 0; i < nodeList.getLength(); i++) {
                HashMap<String, String> attrMap = new HashMap<String, String>();
                Element element = (Element) nodeList.item(i);
                type = element.getAttribute("type");
                childNodes = element.getChildNodes();
                for (int j = 0; j < childNodes.getLength(); j++) {
                    // Only element children count, so whitespace text and comment nodes between
                    // parameters are skipped. getTextContent flattens any nested elements into one
                    // string.
                    if (childNodes.item(j).getNodeType() == Node.ELEMENT_NODE)
                        attrMap.put(childNodes.item(j).getNodeName(), childNodes.item(j).getTextContent());
                }
                // A later client with the same type replaces the earlier one's map, and within one
                // client a repeated parameter name keeps the last value.
                paramMap.put(type, attrMap);
            }
        }
        allParamMap = paramMap;
    }

    public Document parse(InputStream is) throws MsgFrameClientException {
        try {
            // 禁止加载外部实体和外部DTD
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature name belongs to the Xerces parser; if the factory does not support one
            // of these features, setFeature throws and the call ends in MsgFrameClientException.
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            return builder.parse(is);
        } catch (Exception e) {
            LOG.error("初始化xml解析类异常", e);
            throw new MsgFrameClientException("xml解析类异常：", e);
        }
    }
}
