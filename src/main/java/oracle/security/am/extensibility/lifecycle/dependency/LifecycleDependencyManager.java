package oracle.security.am.extensibility.lifecycle.dependency;

import commonj.timers.TimerManager;

import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import oracle.security.am.extensibility.lifecycle.messaging.ExtensibilityMessengerImpl;

/**
 * The Dependency Interface for the EPL. It defines the methods required from
 * the Platform/IDM layer for completing the EPL functionality.
 * 
 */
public interface LifecycleDependencyManager
{

   /**
    * To obtain whether this node is the admin server, i.e. whether configuration
    * on this node is allowed to be modified or not.
    * 
    * @return boolean value indicating whether this node is the admin server
    * @throws Exception in case of an error where the status can't be determined
    */
   public boolean isAdminServer() throws Exception;

   /**
    * To obtain whether configuration on this node is allowed to be modified or
    * not.
    * 
    * @return boolean value indicating whether this node can act on config
    *         change
    * @throws Exception in case of an error where the status can't be determined
    */
   public boolean actOnConfigChange() throws Exception;

   /**
    * To obtain the node name of the current Server Node.
    * 
    * @return node name of this node
    * @throws Exception in case the information is not available or can't be
    *            determined
    */
   public String getNodeName() throws Exception;

   /**
    * Method to add listeners to a message topic.
    * 
    * @param msg Instance of the ExtensibilityMessengerImpl to which the messages
    *           must be registered.
    */
   public void addAdminMessageListener(ExtensibilityMessengerImpl msg);

   /**
    * Method to get all the managed server details from the Config store.
    * 
    * @return the list of nodes available
    */
   public Map<String, Object> getManagedServerNodes();

   /**
    * Method to check if the node is active.
    * 
    * @param beaturl heartBeat URL of the node.
    */
   public boolean chkNodeActive(String beaturl);

   /**
    * Method to get all the down nodes.
    * 
    * @return the List of down nodes.
    */
   public List<String> getDownNodes();

   /**
    * Method to update the plugin status of the down nodes.
    * 
    * @param plugin name of the plugin for which status is to updated.
    */
   public List<String> updateDownNodeStatus(String plugin);

   /**
    * Returns the instance of timermanager from the JNDI.
    * 
    * @return TimerManager
    */
   public TimerManager getTimerManager() throws NamingException;

   /**
    * Method to encrypt the sensitive data from the plugins.
    * 
    * @param plainTextRaw the sensitive data to be encrypted.
    */
   public String encryptSensitiveData(final byte[] plainTextRaw) throws Exception;

   /**
    * Method to decrypt the sensitive data for the plugins.
    * 
    * @param cipherTextRaw the sensitive data to be decrypted.
    */
   public String decryptSensitiveData(String cipherTextRaw) throws Exception;

}
