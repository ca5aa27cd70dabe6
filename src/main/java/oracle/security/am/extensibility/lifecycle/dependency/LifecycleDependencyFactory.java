package oracle.security.am.extensibility.lifecycle.dependency;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.admin.config.ConfigurationStore;
import oracle.security.am.admin.config.ConfigurationStoreFactory;
import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;

/**
 * The Dependency Factory for the EPL. It defines a Factory Class for getting a
 * dependency manager.
 *
 */
public class LifecycleDependencyFactory
{
   private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);
   private static final String CLASS_NAME = LifecycleDependencyFactory.class.getName();
   private static LifecycleDependencyManager dependencyManager;
   private static ConfigurationStore configStore = ConfigurationStoreFactory.getSingletonInstance();

   static
   {
      initializeDependencyManager();
   }

   /**
    * The method to initializing the implementation class name for the return by
    * the dependencyFactory's getDependencyManager() method.
    */
   static void initializeDependencyManager()
   {
      final String METHOD_NAME = "initializeDependencyManager";

      LOGGER.entering(CLASS_NAME, METHOD_NAME);
      Map<String, Object> map = configStore.getConfiguration(
            "/DeployedComponent/Server/NGAMServer/Profile/Extensibility");
      String FQClassName = (String) map.get("LifecycleDependencyManager");

      try
      {
         dependencyManager = (LifecycleDependencyManager) Class.forName(FQClassName).newInstance();
      }
      catch (InstantiationException e)
      {
         LOGGER.log(Level.FINE, "DependencyManager Instantiation failed: " + e.getLocalizedMessage(), e);
      }
      catch (IllegalAccessException e)
      {
         LOGGER.log(Level.FINE, "DependencyManager illegally accessed: " + e.getLocalizedMessage(), e);
      }
      catch (ClassNotFoundException e)
      {
         LOGGER.log(Level.FINE, "DependencyManager class not found: " + e.getLocalizedMessage(), e);
      }
      LOGGER.exiting(CLASS_NAME, METHOD_NAME);
   }

   /**
    * The factory method to return the implementation class object to access the
    * methods present in LifecycleDependencyManager. The implementation class is
    * can be environment dependent.
    * 
    * @return LifecycleDependencyManager implementation class object is returned
    */
   public static LifecycleDependencyManager getDependencyManager()
   {
      return dependencyManager;
   }

}
