/*
 * Mirrors one XML file in a map of category to ordered name/value pairs. Reads and changes first
 * call reloadIfChanged, which reparses the whole file when its modification time differs from the
 * one last seen; each change then rewrites the whole file and records its new time, so the
 * object's own writes cause no reload.
 */
package com.calravio.webtop.server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Settings kept in categories in one XML file:
 * <pre>
 * &lt;properties&gt;
 *   &lt;category name="Login"&gt;
 *     &lt;property name="sso.type" value="IFS"/&gt;
 *   &lt;/category&gt;
 * &lt;/properties&gt;
 * </pre>
 * The file is read again when it changed on disk; changes made here are written at once.
 */
public class XMLReadWriteProperties
{
	private final File m_file;
	/**
	 * Starts at -1 so the first access loads the file; a missing file reports 0, is remembered as
	 * such and leaves the map empty.
	 */
	private long m_lastModified = -1;
	/**
	 * LinkedHashMaps keep the file's order, so write puts categories and properties back in the
	 * order they were read or added.
	 */
	private final Map<String, Map<String, String>> m_categories = new LinkedHashMap<String, Map<String, String>>();

	public XMLReadWriteProperties(File file)
	{
		m_file = file;
	}

	public File getFile()
	{
		return m_file;
	}

	public synchronized Collection<String> getPropertyNames(String category)
	{
		// A copy, so the caller's list is unaffected by later reloads or changes.
		return new ArrayList<String>(category(category).keySet());
	}

	/**
	 * @return the value, or null when the category or key does not exist
	 */
	public synchronized String getProperty(String category, String key)
	{
		return category(category).get(key);
	}

	public synchronized void changeProperty(String category, String key, String value)
	{
		// Reloading before the change means a newer file on disk is merged with this one key
		// rather than overwritten with stale values.
		reloadIfChanged();
		Map<String, String> properties = m_categories.get(category);
		if (properties == null)
		{
			properties = new LinkedHashMap<String, String>();
			m_categories.put(category, properties);
		}
		properties.put(key, value);
		write();
	}

	public synchronized void deleteProperty(String category, String key)
	{
		// An unknown category yields an empty map here, so nothing is written for it.
		if (category(category).containsKey(key))
		{
			m_categories.get(category).remove(key);
			write();
		}
	}

	private Map<String, String> category(String category)
	{
		reloadIfChanged();
		Map<String, String> properties = m_categories.get(category);
		// The empty map for an unknown category is not stored, so writing into it would be lost;
		// only changeProperty creates categories.
		return properties == null ? new LinkedHashMap<String, String>() : properties;
	}

	private void reloadIfChanged()
	{
		if (m_file.lastModified() == m_lastModified)
		{
			return;
		}
		m_categories.clear();
		m_lastModified = m_file.lastModified();
		if (!m_file.exists())
		{
			return;
		}
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(m_file);
			NodeList categories = doc.getElementsByTagName("category");
			for (int i = 0; i < categories.getLength(); i++)
			{
				Element category = (Element) categories.item(i);
				Map<String, String> properties = new LinkedHashMap<String, String>();
				NodeList items = category.getElementsByTagName("property");
				for (int j = 0; j < items.getLength(); j++)
				{
					Element item = (Element) items.item(j);
					// A missing attribute reads as an empty string, and a repeated name keeps its
					// last value.
					properties.put(item.getAttribute("name"), item.getAttribute("value"));
				}
				// A repeated category name replaces the earlier category's map.
				m_categories.put(category.getAttribute("name"), properties);
			}
		}
		catch (Exception e)
		{
			throw WebTopException.createGeneralException("Cannot read settings file",
					m_file.getAbsolutePath(), e, true);
		}
	}

	private void write()
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("properties");
			doc.appendChild(root);
			for (Map.Entry<String, Map<String, String>> category : m_categories.entrySet())
			{
				Element categoryElement = doc.createElement("category");
				categoryElement.setAttribute("name", category.getKey());
				root.appendChild(categoryElement);
				for (Map.Entry<String, String> property : category.getValue().entrySet())
				{
					Element propertyElement = doc.createElement("property");
					propertyElement.setAttribute("name", property.getKey());
					propertyElement.setAttribute("value", property.getValue());
					categoryElement.appendChild(propertyElement);
				}
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			m_file.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(m_file);
			try
			{
				transformer.transform(new DOMSource(doc), new StreamResult(os));
			}
			finally
			{
				// Closing in finally releases the file even when the transform fails.
				os.close();
			}
			// Taken after close so the recorded time is that of the finished write and the next
			// access does not reparse it.
			m_lastModified = m_file.lastModified();
		}
		catch (Exception e)
		{
			throw WebTopException.createGeneralException("Cannot write settings file",
					m_file.getAbsolutePath(), e, true);
		}
	}
}
