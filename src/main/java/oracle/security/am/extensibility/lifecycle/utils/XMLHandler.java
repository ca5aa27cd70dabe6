/*
 * Builds a Plugin description from a plugin jar by combining two sources. The jar manifest, read
 * by parseManifest, supplies the version and the implementation class. An XML deployment
 * descriptor named after the plugin, read by parse, supplies the type, description, author, email,
 * creation date and configuration parameters. extractPlugin drives both and turns each
 * AttributeValuePair into a PluginParam map, encrypting the values flagged sensitive, while
 * getNameAndVersion reads only the manifest. Failures are reported as exceptions carrying OAM
 * message codes.
 */
package oracle.security.am.extensibility.lifecycle.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.naming.InvalidNameException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.extensibility.lifecycle.Plugin;
import oracle.security.am.extensibility.lifecycle.PluginParam;
import oracle.security.am.extensibility.lifecycle.dependency.LifecycleDependencyFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLHandler {

    private final static String CLASS_NAME =
            XMLHandler.class.getName(); // NOI18N
    private static Logger LOGGER = OAMLogger.getLogger(Component.EPL);

    /**
     * The method parses the deployment descriptor and returns a Plugin
     * object.
     * 
     * @param pluginContext
     * @return Plugin
     * @throws SAXException
     * @throws InvalidNameException
     * @throws ParserConfigurationException
     * @throws FactoryConfigurationError
     */
    public static Plugin extractPlugin(JarFile jar, String pluginName,
                                       Map<String, Object> pluginContext) throws SAXException, InvalidNameException,
                                                                                 ParserConfigurationException,
                                                                                 FactoryConfigurationError,
                                                                                 Exception {
        final String METHOD_NAME = "extractPlugin"; // NOI18N

        /**
         * get the entry for the deployment descriptor which has to be same as
         * the plugin name
         */

        Document doc = parse(jar, pluginName);

        // This call and the parse call above run outside the try below, so their exceptions reach
        // the caller unwrapped, while any failure after this point is wrapped in a SAXException.
        Map<String, String> manifestMap = parseManifest(jar);

        Plugin pluginInit = null;

        try {
            Element root = doc.getDocumentElement();
            String type = root.getAttribute("type");
            // -1 only marks "not yet parsed"; each path below either assigns a version or throws.
            int version = -1;
            String manifestVersion = manifestMap.get("version");
            try {
                // Whole-number versions parse directly; for a dotted version only the part before
                // the first dot counts, so "2.1.0" fails here, is cut to "2" and gives version 2.
                // A non-numeric version without a dot, such as "beta", raises
                // IllegalArgumentException, and a missing Bundle-Version also fails; both end up
                // wrapped by the outer catch.
                version = Integer.parseInt(manifestVersion);
            } catch (NumberFormatException e) { // Version is not an integer
                int index = manifestVersion.indexOf(".");
                if (index != -1) { // May be dot separated
                    manifestVersion = manifestVersion.substring(0, index);
                    version = Integer.parseInt(manifestVersion);
                } else {
                    IllegalArgumentException ex =
                        new IllegalArgumentException("OAM-21915:");
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.throwing(CLASS_NAME, METHOD_NAME, ex);
                    }
                    throw ex;
                }
            }
            // Each of these elements must exist and have a text child, or a NullPointerException
            // results, which the outer catch turns into a SAXException. Only the first element
            // with each tag name in the whole descriptor is read.
            String description =
                root.getElementsByTagName("description").item(0).getChildNodes().item(0).getNodeValue();
            String implementation = manifestMap.get("implementation");
            // The descriptor supplies no interface name, so the Plugin is built with null here.
            String interfaceName = null;
            String author =
                root.getElementsByTagName("author").item(0).getChildNodes().item(0).getNodeValue();
            String email =
                root.getElementsByTagName("email").item(0).getChildNodes().item(0).getNodeValue();
            String creationDate =
                root.getElementsByTagName("creationDate").item(0).getChildNodes().item(0).getNodeValue();

            /* Parsing The AttributeValuePair */

            Element config =
                (Element)root.getElementsByTagName("configuration").item(0);

            ArrayList<Map> initParameters = new ArrayList<Map>();
            // config is the first configuration element; if there is none, this call throws and
            // the whole extraction is reported as a SAXException.
            NodeList attrValPairs =
                config.getElementsByTagName("AttributeValuePair");
            for (int i = 0; i < attrValPairs.getLength(); i++) {
                Element el = (Element)attrValPairs.item(i);
                Element attribute =
                    (Element)el.getElementsByTagName("Attribute").item(0);
                String paramName =
                    attribute.getChildNodes().item(0).getNodeValue();
                String paramType = attribute.getAttribute("type");
                // length is required: a missing attribute gives an empty string and parseInt
                // throws NumberFormatException.
                int length =
                    (Integer.parseInt(attribute.getAttribute("length")));
                // sensitive is the only optional flag and defaults to false; mandatory,
                // instanceOverride and globalUIOverride must be present. Boolean.parseBoolean
                // returns true only for "true" in any letter case, so any other text means false.
                boolean sensitive = false;
                Node sensitiveNode = el.getElementsByTagName("sensitive").item(0);
                if (sensitiveNode != null) {
                	sensitive = Boolean.parseBoolean(sensitiveNode.getChildNodes().item(0).getNodeValue());	
                }
                boolean mandatory =
                    Boolean.parseBoolean(el.getElementsByTagName("mandatory").item(0).getChildNodes().item(0).getNodeValue());
                boolean instanceOverride =
                    Boolean.parseBoolean(el.getElementsByTagName("instanceOverride").item(0).getChildNodes().item(0).getNodeValue());
                boolean globalUIOverride =
                    Boolean.parseBoolean(el.getElementsByTagName("globalUIOverride").item(0).getChildNodes().item(0).getNodeValue());

                NodeList valueNodeList =
                    el.getElementsByTagName("value").item(0).getChildNodes();

                String paramValue;
                // An empty value element has no child nodes and becomes the empty string instead
                // of failing.
                if (valueNodeList.getLength() == 0)
                    paramValue = "";
                else
                    paramValue = valueNodeList.item(0).getNodeValue();
                
              if (sensitive) {
                  // The UTF-8 bytes are encrypted by the dependency manager and the returned
                  // string replaces the plain value, so the parameter map for a sensitive entry
                  // holds the encrypted form rather than the descriptor's text.
                  paramValue = LifecycleDependencyFactory.getDependencyManager().encryptSensitiveData(paramValue.getBytes("UTF-8"));
              }

                PluginParam pp =
                    new PluginParam(paramName, paramType, length, mandatory,
                                    instanceOverride, globalUIOverride,
                                    sensitive, paramValue);
                // Each parameter is stored as a map, in descriptor order.
                initParameters.add(pp.toMap());
            }

            // Every plugin built here is marked Custom, and its jar file name comes from the
            // plugin name: "MyPlugin" gives "MyPlugin.jar".
            String source = "Custom";
            String jarFileName = pluginName + ".jar";
            pluginInit =
                    new Plugin(pluginName, author, email, creationDate, type,
                                version, interfaceName, implementation, source,
                                jarFileName, initParameters, description,
                                pluginContext);

        } catch (Exception e) {
            // The original exception is kept as the cause under message code OAM-21915.
            SAXException saxe = new SAXException("OAM-21915:", e);
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.throwing(CLASS_NAME, METHOD_NAME, saxe);
            }
            throw saxe;
        }
        return pluginInit;
    }

    public static String[] getNameAndVersion(JarFile jar,
                                             String pluginName) throws Exception {

        // Only the manifest is read; either entry is null if its header is absent.
        Map<String, String> manifestMap = parseManifest(jar);
        String[] nameAndVersion = new String[2];
        nameAndVersion[0] = manifestMap.get("name");
        nameAndVersion[1] = manifestMap.get("version");
        return nameAndVersion;
    }

    public static Map<String, String> parseManifest(JarFile jar) throws Exception {

        final String METHOD_NAME = "parseManifest"; // NOI18N
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.entering(CLASS_NAME, METHOD_NAME);
        }
        Map<String, String> returnMap = new HashMap<String, String>();
        String value = null;

        try {

            // JarFile.getManifest returns null for a jar without a manifest; the resulting
            // NullPointerException is logged at FINER and rethrown like any other failure.
            Manifest manifest = jar.getManifest();
            Attributes mattr = manifest.getMainAttributes();
            // Header names are matched case-insensitively and mapped to the keys that
            // extractPlugin and getNameAndVersion read: Bundle-Activator to implementation,
            // Bundle-Version to version, Bundle-SymbolicName to name. Other headers are ignored,
            // and a missing header leaves its key out of the map.
            for (Object attr : mattr.keySet()) {
                if (attr.toString().equalsIgnoreCase("Bundle-Activator")) {
                    value = mattr.getValue((Attributes.Name)attr);
                    returnMap.put("implementation", value);
                } else if (attr.toString().equalsIgnoreCase("Bundle-Version")) {
                    value = mattr.getValue((Attributes.Name)attr);
                    returnMap.put("version", value);
                } else if (attr.toString().equalsIgnoreCase("Bundle-SymbolicName")) {
                    value = mattr.getValue((Attributes.Name)attr);
                    returnMap.put("name", value);
                }

            }

        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.throwing(CLASS_NAME, METHOD_NAME, e);
            }
            throw e;
        }
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.exiting(CLASS_NAME, METHOD_NAME, returnMap);
        }
        return returnMap;
    }

    public static Document parse(JarFile jar,
                                 String pluginName) throws InvalidNameException,
                                                           SAXException,
                                                           ParserConfigurationException,
                                                           FactoryConfigurationError {
        final String METHOD_NAME = "parse"; // NOI18N
        // The descriptor must sit at the jar root as "<pluginName>.xml"; plugin "MyPlugin" needs
        // the entry "MyPlugin.xml", otherwise InvalidNameException with code OAM-21916 is thrown.
        String xmlLoc = pluginName + ".xml";
        ZipEntry ze = jar.getEntry(xmlLoc);
        if (ze == null) {
            InvalidNameException ine = new InvalidNameException("OAM-21916:");
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.throwing(CLASS_NAME, METHOD_NAME, ine);
            }
            throw ine;
        }
        DocumentBuilder db = null;
        Document doc = null;

        try {
            DocumentBuilderFactory dbfactory =
                DocumentBuilderFactory.newInstance();
            // Do not resolve external entities of the deployment descriptor
            dbfactory.setExpandEntityReferences(false);
            // A parser that rejects one of these features only logs it at FINE, and building the
            // parser still goes ahead.
            try {
                dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                LOGGER.log(Level.FINE, "XML parser features not supported: " + e.getLocalizedMessage(), e);
            }

            db = dbfactory.newDocumentBuilder();

        } // end of try block
        catch (FactoryConfigurationError e) {
            // Factory and builder failures are replaced by new exceptions carrying codes OAM-21924
            // and OAM-21925 respectively.
            FactoryConfigurationError fce =
                new FactoryConfigurationError("OAM-21924:");
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.throwing(CLASS_NAME, METHOD_NAME, fce);
            }
            throw fce;
        } // end of catch
        catch (ParserConfigurationException e) {
            ParserConfigurationException pce =
                new ParserConfigurationException("OAM-21925:");
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.throwing(CLASS_NAME, METHOD_NAME, pce);
            }
            throw pce;
        } // end of catch
        try {
            // A malformed document is reported as SAXException with OAM-21915, and a failure
            // reading the entry as InvalidNameException with OAM-21916, the same code as a missing
            // entry.
            doc = db.parse(jar.getInputStream(ze));
        } catch (SAXException e) {
            SAXException saxe = new SAXException("OAM-21915:");
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.throwing(CLASS_NAME, METHOD_NAME, saxe);
            }
            throw saxe;
        } catch (IOException e) {
            InvalidNameException ine = new InvalidNameException("OAM-21916:");
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.throwing(CLASS_NAME, METHOD_NAME, ine);
            }
            throw ine;
        } // end of catch
        return doc;
    }

}
