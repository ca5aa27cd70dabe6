/*
 * Provides the server platform services that the extensibility lifecycle needs: whether this node
 * is the admin server, its node name, admin message listener registration, cluster node listing
 * with heartbeat probes, a timer manager, and encryption handed to the key store. Managed nodes
 * are read from the configuration store, deep-cloned, and stripped of the admin entry.
 * getDownNodes and updateDownNodeStatus then build one heartbeat URL per node from its host and
 * port and probe it through chkNodeActive. updateDownNodeStatus also records unreachable nodes as
 * DOWN for a plugin in the shared node status tracker. The timer manager is looked up once, in the
 * constructor, and only on the admin server.
 */
package oracle.security.am.extensibility.lifecycle.dependency;

import commonj.timers.TimerManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.jrf.ServerPlatformSupportFactory;
import oracle.security.am.admin.config.ConfigurationStore;
import oracle.security.am.admin.config.ConfigurationStoreFactory;
import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.crypto.OAMKeyStore;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.common.utilities.server.PlatformSupportHelper;
import oracle.security.am.extensibility.lifecycle.PluginConstants;
import oracle.security.am.extensibility.lifecycle.States;
import oracle.security.am.extensibility.lifecycle.messaging.AdminMessageListener;
import oracle.security.am.extensibility.lifecycle.messaging.ExtensibilityMessengerImpl;
import oracle.security.am.extensibility.lifecycle.pluginstate.NodePluginStatusTracker;
import oracle.security.am.extensibility.lifecycle.utils.AdminUtil;
import oracle.security.am.extensibility.lifecycle.utils.CommonUtilities;

/**
 * The Dependency Implementation for the EPL. It implements the methods required
 * from the Platform/IDM layer for completing the EPL functionality.
 * 
 */
public class LifecycleDependencyManagerImpl implements LifecycleDependencyManager
{
   private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);
   private static final String CLASS_NAME = LifecycleDependencyManagerImpl.class.getName();
   /**
    * Assigned only by the constructor; stays null on managed servers and whenever the admin check
    * or the JNDI lookup fails.
    */
   private TimerManager tm = null;

   public LifecycleDependencyManagerImpl()
   {
      try
      {
         // The admin check may throw; the outer catch logs the error, so construction never fails
         // and the instance simply has no timer manager.
         if (ServerPlatformSupportFactory.getInstance().isAdminServer())
         {
            InitialContext ic = null;
            try
            {
               ic = new InitialContext();
               // On a NamingException the failure is logged at WARNING and tm stays null, so
               // getTimerManager later returns null.
               tm = (TimerManager) ic.lookup("java:comp/env/tm/TimerManager");
            }
            catch (NamingException e)
            {
               LOGGER.log(Level.WARNING, e.getLocalizedMessage());
               LOGGER.log(Level.FINE,
                     "NamingException: Failed to obtain a Timer Manager instance." + e.getLocalizedMessage(), e);
            }
         }
      }
      catch (Exception e)
      {
         LOGGER.log(Level.WARNING, e.getLocalizedMessage());
         LOGGER.log(Level.FINE, "Exception: Failed in the isAdmin check." + e.getLocalizedMessage(), e);
      }

   }

   @Override
   public boolean isAdminServer() throws Exception
   {
      return ServerPlatformSupportFactory.getInstance().isAdminServer();
   }

   @Override
   public boolean actOnConfigChange() throws Exception
   {
      // Config changes are acted on only by the admin server, so this gives the same answer, and
      // throws the same exceptions, as isAdminServer.
      return isAdminServer();
   }

   @Override
   public String getNodeName() throws Exception
   {
      return PlatformSupportHelper.getServerName();
   }

   @Override
   public void addAdminMessageListener(ExtensibilityMessengerImpl messenger)
   {
      // The same topic name identifies both the topic being listened to and the listener created
      // for it.
      messenger.addMessageListener("oracle.security.am.extensibility.lifecycle.messenger.admin",
         new AdminMessageListener("oracle.security.am.extensibility.lifecycle.messenger.admin"));
   }

   @Override
   public Map<String, Object> getManagedServerNodes()
   {
      final String METHOD_NAME = "getManagedServerNodes";
      LOGGER.entering(CLASS_NAME, METHOD_NAME);
      ConfigurationStore configStore = ConfigurationStoreFactory.getSingletonInstance();
      Map<String, Object> serverMap = configStore
         .getConfiguration("DeployedComponent/Server/NGAMServer/Instance");
      // The admin entry is removed from this clone, not from the map the configuration store
      // returned.
      Map<String, Object> deepCloneMap = CommonUtilities.deepClone(serverMap);

      // Finds the first entry whose OAMServer flag is false and removes only that one. For
      // example, {AdminServer: false, oam1: true, oam2: true} returns oam1 and oam2. Each value
      // must be a map holding a Boolean OAMServer flag.
      Iterator iter = deepCloneMap.keySet().iterator();
      String admin = null;
      while (iter.hasNext())
      {
         String name = (String) iter.next();
         Map map = (Map) deepCloneMap.get(name);
         Boolean bool = (Boolean) map.get("OAMServer");
         if (!bool)
         {
            admin = name;
            break;
         }
      }
      if (admin != null)
      {
         deepCloneMap.remove(admin);
      }
      LOGGER.exiting(CLASS_NAME, METHOD_NAME);
      return deepCloneMap;
   }

   @Override
   public boolean chkNodeActive(String beaturl)
   {
      final String METHOD_NAME = "chkNodeActive";
      LOGGER.entering(CLASS_NAME, METHOD_NAME);
      try
      {
         // A malformed heartbeat URL is caught below and the node counts as down.
         URL url = new URL(beaturl);

         // Starts at 404, so unless a real response code is read, the result is false.
         int res = HttpURLConnection.HTTP_NOT_FOUND;
         // Over https the node's certificate is checked against the trust store of this JVM.
         HttpURLConnection con = (HttpURLConnection) url.openConnection();
         try
         {
            // A node that does not answer within one timeout interval counts as down.
            con.setConnectTimeout(PluginConstants.TIMEOUT_INTERVAL);
            con.setReadTimeout(PluginConstants.TIMEOUT_INTERVAL);
            res = con.getResponseCode();
         }
         finally
         {
            // Disconnecting in finally releases the connection even when getResponseCode throws on
            // a timeout.
            con.disconnect();
         }
         LOGGER.log(Level.FINE, "HeartBeatRespose :" + res);
         // Only an exact 200 counts as alive; redirects, errors and any other code fall through to
         // false.
         if (res == HttpURLConnection.HTTP_OK)
         {
            LOGGER.exiting(CLASS_NAME, METHOD_NAME);
            return true;
         }
      }
      catch (MalformedURLException e)
      {
         LOGGER.log(Level.WARNING, e.getLocalizedMessage());
         LOGGER.log(Level.FINE,
               "Malformed URL Exception while checking the node heartbeat." + e.getLocalizedMessage(), e);
      }
      catch (IOException e)
      {
         LOGGER.log(Level.WARNING, e.getLocalizedMessage());
         LOGGER.log(Level.FINE, "IOException while checking the node heartbeat." + e.getLocalizedMessage(), e);
      }

      LOGGER.log(Level.FINE, "the node is down: " + beaturl);
      return false;
   }

   @Override
   public List<String> getDownNodes()
   {
      final String METHOD_NAME = "getDownNodes";
      LOGGER.entering(CLASS_NAME, METHOD_NAME);
      List<String> downList = new ArrayList<String>();
      // The admin server is already excluded here, so only managed nodes are probed.
      Map<String, Object> map = getManagedServerNodes();
      Set<String> set = map.keySet();
      Iterator<String> iter = set.iterator();
      while (iter.hasNext())
      {
         String node = iter.next();
         Map<String, Object> valMap = (Map<String, Object>) map.get(node);

         String host = (String) valMap.get("host");
         String port = (String) valMap.get("port");
         String heartBeatUrl = PluginConstants.PROTOCOL + "://" + host + ":" + port
            + "/oam/server/HeartBeat?lbr-oam=" + AdminUtil.getHashCode(host);
         // Probes run one node after another, and each can wait up to the connect timeout plus the
         // read timeout, so a call with several unreachable nodes can take that long per node.
         if (!chkNodeActive(heartBeatUrl))
         {
            downList.add(node);
         }
      }

      LOGGER.exiting(CLASS_NAME, METHOD_NAME);
      return downList;
   }

   @Override
   public List<String> updateDownNodeStatus(String plugin)
   {
      final String METHOD_NAME = "updateDownNodeStatus";
      LOGGER.entering(CLASS_NAME, METHOD_NAME);
      // Only reachable nodes are returned; unreachable ones are not listed but are recorded in the
      // tracker instead.
      List<String> activeList = new ArrayList<String>();
      Map<String, Object> map = getManagedServerNodes();
      NodePluginStatusTracker status = NodePluginStatusTracker.getSingletonInstance();
      Set<String> set = map.keySet();
      Iterator<String> iter = set.iterator();
      while (iter.hasNext())
      {
         String node = iter.next();
         Map<String, Object> valMap = (Map<String, Object>) map.get(node);

         String host = (String) valMap.get("host");
         String port = (String) valMap.get("port");
         String heartBeatUrl = PluginConstants.PROTOCOL + "://" + host + ":" + port
            + "/oam/server/HeartBeat?lbr-oam=" + AdminUtil.getHashCode(host);
         if (chkNodeActive(heartBeatUrl))
         {
            activeList.add(node);
         }
         else
         {
            // Marks this plugin DOWN for the node in the singleton tracker; the status of
            // reachable nodes is left unchanged.
            status.changePluginStatus(node, plugin, States.DOWN.getName());
         }
      }
      LOGGER.exiting(CLASS_NAME, METHOD_NAME);
      return activeList;
   }

   @Override
   public TimerManager getTimerManager() throws NamingException
   {
      // Returns the instance found at construction, or null on a managed server. No JNDI lookup
      // happens here, so the declared NamingException is not thrown by this body.
      return this.tm;
   }

   /**
    * Method to encrypt the sensitive data from the plugins.
    * 
    * @param plainTextRaw the sensitive data to be encrypted.
    * 
    * @return String the encrypted data string.
    */
   @Override
   public String encryptSensitiveData(final byte[] plainTextRaw) throws Exception
   {
      // Delegates to the key store singleton; any exception it raises reaches the caller
      // unchanged.
      return OAMKeyStore.getInstance().encryptSensitiveData(plainTextRaw);
   }

   /**
    * Method to decrypt the sensitive data for the plugins.
    * 
    * @param cipherTextRaw the sensitive data to be decrypted.
    * 
    * @return String the decrypted data string.
    */
   @Override
   public String decryptSensitiveData(String cipherTextRaw) throws Exception
   {
      // Uses the same key store singleton as encryptSensitiveData, so the two methods are meant to
      // be used as a pair.
      return OAMKeyStore.getInstance().decryptSensitiveData(cipherTextRaw);
   }

}
