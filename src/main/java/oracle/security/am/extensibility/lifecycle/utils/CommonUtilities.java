/*
 * Static helpers for the plugin lifecycle: UTC timestamp formatting and parsing, deep copies of
 * configuration maps through Java serialization, copying and reading jar files, converting raw
 * maps into typed LinkedHashMaps, and resolving extensibility directories from the configuration
 * store. Checksums come from a chain: getFileChecksum reads the whole file through getJarFile,
 * getDataFromStream and doConnector, then getHashCode turns the bytes into a Base64 SHA-1 digest.
 * The one shared mutable object is the sdf formatter, which parseDate and format lock before each
 * use.
 */
package oracle.security.am.extensibility.lifecycle.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.admin.config.ConfigurationStore;
import oracle.security.am.admin.config.ConfigurationStoreFactory;
import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.crypto.CryptoUtil;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.extensibility.lifecycle.PluginConstants;
import oracle.security.am.extensibility.lifecycle.resource.LoggingResourceBundle;

public class CommonUtilities {
	

    private static final String extensibility_basexpath = "/DeployedComponent/Server/NGAMServer/Profile/Extensibility"; //NOI18N
    /**
     * Single formatter shared by parseDate and format; SimpleDateFormat keeps internal state while
     * it works, so every use locks on this instance.
     */
    private static SimpleDateFormat sdf =
        new SimpleDateFormat("HH:mm:ss yyyy-MM-dd");
    
    private final static Logger LOGGER =
            OAMLogger.getLogger(Component.EPL); // NOI18N

    static {
    	// Runs once at class load, before any call can reach sdf, so stored times are read and
    	// written as UTC rather than in the server's local zone.
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static Date parseDate(String str) throws ParseException {
        synchronized (sdf) {
            return sdf.parse(str);
        }
    }

    public static String format(Date date) {
        synchronized (sdf) {
            return sdf.format(date);
        }
    }
    
    public static String formatRemovedPluginDate(Date date) {
    	// A fresh formatter per call needs no locking; the pattern gives a two-digit year, month
    	// and day, an underscore, then hour and minute, all in UTC.
    	final SimpleDateFormat df = new SimpleDateFormat("yyMMdd_HHmm");
    	df.setLenient(false);
    	df.setTimeZone(TimeZone.getTimeZone("UTC"));
    	return df.format(date);    	
    }
    

    /*
     * Make a deep copy of the map.
     */
    public static Map<String, Object> deepClone(Map<String, Object> configuration) {
        // The map is written to a byte array and read back, so every key and value must be
        // Serializable; otherwise writeObject throws NotSerializableException, the trace is
        // printed and null is returned. Callers must handle null from any failure.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(configuration);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        ByteArrayInputStream bais =
            new ByteArrayInputStream(baos.toByteArray());
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(bais);
            return (Map<String, Object>) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void copyJar(String srcFileName, String dstFileName,
                               String srcPath,
                               String dstPath)
            throws IOException, FileNotFoundException {

        try {
            // makeQualifiedName inserts FILE_SEPARATOR only when the directory does not already
            // end with one.
            String srcName = makeQualifiedName(srcPath, srcFileName);
            String dstName = makeQualifiedName(dstPath, dstFileName);
            File src = new File(srcName);
            File dst = new File(dstName);

            //Read data bytes from a source file
            //  Open the destination file for writing bytes
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dst)) {
                //  Transfer bytes from the source file to the destination file
                // (in chunks of 2048 bytes)
                byte[] buf = new byte[PluginConstants.FILE_COPY_BYTE_CHUNK_SIZE];
                int len;
                // FileOutputStream truncates an existing destination, and the try-with-resources
                // closes both streams even when a read or write fails; the loop ends once read
                // reports no more bytes.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (IOException e) {
            throw e;
        }
         
    }

    public static String makeQualifiedName(String dirName, String fileName) {
        // Example: dirName "plugins" and fileName "a.jar" give "plugins" + FILE_SEPARATOR +
        // "a.jar"; a dirName already ending in FILE_SEPARATOR is joined directly, so the separator
        // is not doubled.
        if (dirName.endsWith(PluginConstants.FILE_SEPARATOR)) {
            return dirName.concat(fileName);
        } else {
            return dirName.concat(PluginConstants.FILE_SEPARATOR).concat(fileName);
        }
    }

    public static byte[] getJarFile(String file) throws IOException {
        // Loads the whole file into memory; the stream is closed here after a successful read.
        FileInputStream fis = new FileInputStream(file);
        byte[] fileData = getDataFromStream(fis);
        fis.close();
        return fileData;
    }

    static byte[] getDataFromStream(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        doConnector(is, baos);
        return baos.toByteArray();
    }

    static void doConnector(InputStream is,
                            OutputStream baos) throws IOException {

        // Reads chunks of FILE_COPY_BYTE_CHUNK_SIZE until read returns -1, then flushes the
        // output; neither stream is closed, so the caller owns both.
        BufferedInputStream bis = new BufferedInputStream(is);
        int bytes_read = 0;
        byte[] buf = new byte[PluginConstants.FILE_COPY_BYTE_CHUNK_SIZE];

        while ((bytes_read = bis.read(buf)) != -1) {
            baos.write(buf, 0, bytes_read);
        }
        baos.flush();
    }

    public static LinkedHashMap<String, Object> typeSafeMap(Map map) {
        LinkedHashMap<String, Object> typedMap = new LinkedHashMap<String, Object>();
        // Each key is cast to String, so a map with a non-String key fails with
        // ClassCastException. Values are put by reference, not copied, and the LinkedHashMap keeps
        // the source map's iteration order.
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            typedMap.put(key, map.get(key));
        }
        
        return typedMap;
    }
    
    public static ArrayList<LinkedHashMap<String,Object>> typeSafeList(ArrayList<Map> paramList) {
        ArrayList<LinkedHashMap<String,Object>> newParamList = new ArrayList<LinkedHashMap <String, Object>>();
        // Converts each element with typeSafeMap and keeps the list order.
        for (int count = 0; count < paramList.size(); count++) {
            LinkedHashMap<String,Object> newParam = typeSafeMap(paramList.get(count));
            newParamList.add(newParam);
        }
        return newParamList;
    }
    
    public static String getDirPath(String key) throws IllegalArgumentException {
        ConfigurationStore configStore =  ConfigurationStoreFactory.getSingletonInstance();
        // Reads the Extensibility node of the configuration store; a missing key is logged at
        // SEVERE with its message and at FINE with the stack, then thrown.
        Map<String, Object> configuration =
            configStore.getConfiguration(extensibility_basexpath);
        Object obj = configuration.get(key);
        if(obj == null) {
            IllegalArgumentException e = new IllegalArgumentException(LoggingResourceBundle.get("OAMSSA-84002"));
            LOGGER.log(Level.SEVERE, e.getLocalizedMessage());
            LOGGER.log(Level.FINE, e.getLocalizedMessage(), e);
            throw e;
        }
        // The stored value must be a String; any %DOMAIN_HOME% in it is expanded before it is
        // returned.
        return replaceDomainHomeParam((String)obj);
    }

    /**
     * Replace the parameter name %DOMAIN_HOME% with the real path in local volume
     * @param param
     * @return
     */
    public static String replaceDomainHomeParam(String param){
        String result = param;
        String domainHome = "%DOMAIN_HOME%";

        // Only the first occurrence is handled, and everything before the token is dropped: if
        // domainHomePath were "/u01/dom", "%DOMAIN_HOME%/plugins" would become "/u01/dom/plugins".
        // A string without the token comes back unchanged.
        int start = param.indexOf(domainHome);
        int end = -1;
        if (start != -1){
            end = start + domainHome.length();
            result =  PluginConstants.domainHomePath + param.substring(end);
        }
        return result;
    }
    
    public static String getFileChecksum(String file) throws Exception {
    
    	// The whole file is read and then hashed, so the result depends only on its bytes, not on
    	// its path or timestamps.
    	byte[] arr = getJarFile(file);
    	
    	return  getHashCode(arr);  	
    
    } // end of getFileChecksum
    
    
    
    /**
     * computes hashcode from a byte array
     */
    public static String getHashCode(byte[] arr)throws Exception {
    	 // Returns the Base64 text of the SHA-1 digest; LifecycleUtil compares this against the
    	 // checksum stored for the plugin.
    	 return CryptoUtil.sha1DigestB64(arr);
    }
}
