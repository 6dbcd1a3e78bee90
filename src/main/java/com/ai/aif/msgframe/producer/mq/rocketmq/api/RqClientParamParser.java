/*
 * Loads RocketMQ client parameters once, when the class is initialized, from an XML resource on
 * the classpath into allParamMap. Each client element becomes an entry keyed by its type
 * attribute, and its value maps each child element's name to that element's text. A read or parse
 * failure fails class initialization with IllegalStateException, so the class cannot be used at
 * all.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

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

public class RqClientParamParser {
	
	private static final Logger LOG = LoggerFactory.getLogger(RqClientParamParser.class);
	
	/**
	 * The outer key is the client type; a later client element with the same type replaces an
	 * earlier one.
	 */
	public final static Map<String, HashMap<String,String>> allParamMap;
	
	static{
		// A separate instance is needed because parse uses the instance's own factory.
		RqClientParamParser parser = new RqClientParamParser();
		String filePath = "com/ai/aif/msgframe/common/util/rocketmqConfig.xml";
		Document document = null;
		try (InputStream is = ResourceUtil.parseToInputstream(filePath)) {
			document = parser.parse(is);
		} catch (Exception e) {
			LOG.error("处理异常-xml解析dom对象初始化异常", e);
			throw new IllegalStateException("处理异常-xml解析dom对象初始化异常:" + filePath, e);
		}
		Element rootElement = document.getDocumentElement();
        NodeList nodeList = rootElement.getElementsByTagName("client");
        NodeList childNodes = null;
        Map<String, HashMap<String,String>> paramMap = new HashMap<String, HashMap<String,String>>();
        if(nodeList != null){
			String type = null;
        	for(int i = 0 ; i< nodeList.getLength() ; i++){
        		HashMap<String,String> attrMap = new HashMap<String, String>();
        		Element element = (Element) nodeList.item(i);
        		type = element.getAttribute("type");
        		childNodes = element.getChildNodes();
        		for(int j = 0 ; j < childNodes.getLength() ; j++){
        			// Only element children count, so whitespace text and comments are skipped. If a
        			// child name repeats, the last one's text is kept.
        			if(childNodes.item(j).getNodeType() == Node.ELEMENT_NODE){
        				attrMap.put(childNodes.item(j).getNodeName(),childNodes.item(j).getTextContent());
        			}
        		}
        		paramMap.put(type,attrMap);
        	}
        }
        allParamMap = paramMap;
        
	}
	
	/**
	 * Each parser has its own factory, and parse sets the entity features on it before every
	 * build.
	 */
	DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	
	/**
	 * Any failure, including a feature the factory does not support, is logged and wrapped in
	 * MsgFrameClientException.
	 */
	public Document parse(InputStream is) throws MsgFrameClientException {
		try {
			// 不解析外部实体
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			return builder.parse(is);
		} catch (Exception e) {
			LOG.error("初始化xml解析类异常", e);
			throw new MsgFrameClientException("xml解析类异常：", e);
		}
	}
	
}
