package com.branerix.pim.synchronizer.erpln.config;

import com.branerix.erpln.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Transforms XML with XSLT license configuration from ERPLN into XML with physical PIM license configuration.
 */
public class XsltService {
  /**
   * Filename of the XSLT resource bundled with the library
   */

  static final String ERPLN_CONFIG_XSL_FILENAME = "erplnconf_to_conf.xslt";

  /**
   * Get from the file the stream of XSLT that should be passed to {@link XsltService#transformErplnConfigXML}
   * <p>
   * WARNING!!!     Streams are NOT thread-safe. Make a separate file input stream for each thread to transform using {@link #transformErplnConfigXML} .
   * <p>
   * @param inputXslFile
   * @return - the stream to be used for transform with {@link #transformErplnConfigXML}
   * @throws FileNotFoundException if provided filename is not a file
   */

  public static FileInputStream inputXslStream(File inputXslFile) throws FileNotFoundException {
    // Opening fails with FileNotFoundException if the file is missing, is a directory or cannot be
    // read. The caller owns the returned stream, and it is closed only by a transformation that
    // succeeds.
    return new FileInputStream(inputXslFile);
  }

  /**
   * Get the default XSLT for ERPLN license configuration conversion, which is bundled as resource erplnconf_to_conf.xslt in the library
   * <p>
   * @return - the input stream with the ERPLN license configuration transformation XSLT, or null if the resource is not found
   */

  public static InputStream defaultErplnXslConfigurationStream() {
    // The name is resolved from the classpath root because the class loader is used. A null result
    // must be checked before transforming.
    return XsltService.class.getClassLoader().getResourceAsStream(ERPLN_CONFIG_XSL_FILENAME);
  }

  /**
   * Transform the input XML with ERPLN license configuration into XML with physical configuration readable by PIM licence configuration settings.
   * All given streams are closed after a successful transformation.
   * <p>
   * @param inputXmlStream - the input stream with the ERPLN license configuration
   * @param inputXslStream - the input stream with the ERPLN license configuration transformation stylesheet
   * @param outputStream - the output stream where to write PIM license configuration
   * @throws TransformerConfigurationException if the transformer cannot be created from the stylesheet
   * @throws TransformerException if an unrecoverable error occurs during the course of the transformation
   * @throws IOException if closing one of the streams fails
   */

  public static void transformErplnConfigXML(InputStream inputXmlStream, InputStream inputXslStream, OutputStream outputStream)
      throws TransformerConfigurationException, TransformerException, IOException {
    TransformerFactory transformerFactory = XmlUtil.newTransformerFactory();
    // This may throw TransformerConfigurationException if the factory does not support the
    // feature.
    transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    // The stylesheet is compiled here, so XSLT errors surface before any input XML is read.
    Transformer transformer = transformerFactory.newTransformer(new StreamSource(inputXslStream));
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    // Sets two spaces per nesting level. The key is processor-specific, and the JAXP contract lets
    // other processors ignore it.
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    transformer.transform(new StreamSource(inputXmlStream), new StreamResult(outputStream));

    // Closing happens only after success. If the transformation throws, all three streams stay
    // open for the caller to close. If one close throws, the later ones are skipped.
    inputXslStream.close();
    inputXmlStream.close();
    outputStream.close();
  }
}
