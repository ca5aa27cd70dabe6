package oracle.security.am.extensibility.lifecycle.api;

/**
 *  Defines an exception which is related to State of a plugin.
 *  Class PluginStateException extends  RuntimeException Class 
 */

public class PluginStateException extends RuntimeException {
   /**
    * Unchecked, so methods may throw it without declaring it.
    */
   public PluginStateException(String message,  Throwable cause) {
        super(message, cause);
   }
   public PluginStateException(String message) {
        super(message);
     }
}
