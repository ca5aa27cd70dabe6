/*
 * Enumerates the eleven plugin lifecycle states and, through getCList, which commands may be
 * issued from each one. Each constant carries a numeric id, a lowercase name, a type of "success"
 * or "failure", and antiId, the id of its paired state. Ids 0 to 9 pair success with failure
 * (UPLOADED 0 with UPLOAD_FAILED 1, and so on), while DOWN points to itself. Two static maps are
 * built once when the class initializes and resolve a state from its id or its name. getAntiState
 * chains these lookups to move from a state to its counterpart.
 */
package oracle.security.am.extensibility.lifecycle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 *  Lifecycle states of a plugin. Each state has an id, a name, a type
 *  (success or failure) and the id of its counterpart state.
 */
public enum States {
   /**
    * Each failure state's antiId is its success state's id and the reverse, so applying
    * getAntiState twice returns the starting state; ids also equal the ordinals 0 to 10.
    */
   UPLOADED(0, "uploaded", "success", 1), UPLOAD_FAILED(1, "upload_failed",
                                                        "failure", 0), DISTRIBUTED(2,
                                                                                   "distributed",
                                                                                   "success",
                                                                                   3), DISTRIBUTE_FAILED(3,
                                                                                                         "distribute_failed",
                                                                                                         "failure",
                                                                                                         2), ACTIVATED(4,
                                                                                                                       "activated",
                                                                                                                       "success",
                                                                                                                       5), ACTIVATE_FAILED(5,
                                                                                                                                           "activate_failed",
                                                                                                                                           "failure",
                                                                                                                                           4), DEACTIVATED(6,
                                                                                                                                                           "deactivated",
                                                                                                                                                           "success",
                                                                                                                                                           7), DEACTIVATE_FAILED(7,
                                                                                                                                                                                 "deactivate_failed",
                                                                                                                                                                                 "failure",
                                                                                                                                                                                 6),
   /**
    * DOWN has type "success" and antiId 10, its own id, so it has no failure counterpart and
    * getAntiState returns DOWN itself.
    */
   REMOVED(8, "removed", "success", 9), REMOVE_FAILED(9, "remove_failed",
                                                                                                 "failure",
                                                                                                 8), DOWN(10,
                                                                                                          "down",
                                                                                                          "success",
                                                                                                          10);

    /**
     * This method returns current list of command for the given state.
     * @param state
     * @return ArrayList<Commands>
     */
   public static ArrayList<Commands> getCList(States state) {
      // A new list is built on every call, so a caller may modify the result without affecting
      // later calls.
      ArrayList<Commands> aCList = new ArrayList<Commands>();
           // Switching on a null state throws NullPointerException before any command is added.
           switch (state) {
           case UPLOADED:
             case DISTRIBUTE_FAILED: {
             aCList.add(Commands.DISTRIBUTE);
             aCList.add(Commands.REMOVE);
             break;
            }
            case DISTRIBUTED:
                 case ACTIVATE_FAILED:
             case DEACTIVATED: {
             aCList.add(Commands.ACTIVATE);
             aCList.add(Commands.REMOVE);
             break;
            }
            // With no break here, ACTIVATED yields [ACTIVATE, DEACTIVATE], while DEACTIVATE_FAILED
            // yields only [DEACTIVATE].
            case ACTIVATED: {
              aCList.add(Commands.ACTIVATE);
              }
            // falls through: an activated plugin may also be deactivated
            case DEACTIVATE_FAILED: {
             aCList.add(Commands.DEACTIVATE);
             break;
            }
            case REMOVE_FAILED: {
                aCList.add(Commands.REMOVE);
                break;
            }
            // UPLOAD_FAILED, REMOVED and DOWN land here and get an empty list, so no command is
            // offered from them.
            default:
                break;
            }
      return aCList;
    }

   /**
    * Set only by the constructor. antiId is resolved through getState(int), so it has to match
    * some constant's id, or getAntiState returns null.
    */
   int id;
   String name;  
   String type;
   int antiId;

    /**
     * Sets the id, name, type and counterpart state id of the constant.
     **/

   States(int aId, String aName, String atype, int aAntiId) {
      id = aId;
      name = aName;
      type = atype;
      antiId = aAntiId;
    }

   /**
    * Filled by the static block below, which runs after every constant exists because enum
    * constants are initialized before the other static fields.
    */
   private static final Map<Integer,States> lookup =
       new HashMap<Integer,States>();
   /**
    * Keyed by the exact name string, so lookup is case-sensitive: "Activated" finds nothing.
    */
   private static final Map<String,States> revLookup =
       new HashMap<String,States>();

   static {
      for (States s : EnumSet.allOf(States.class)) {
         lookup.put(s.getId(), s);
         revLookup.put(s.getName(), s);
      }
   }

   public int getId() {
      return id;
      }

   public String getName() {
      return name;
      }

   public int getAntiId() {
      return antiId;
   }

   public String getType() {
      return type;
      }

   /**
    * Returns null for any id outside 0 to 10; the int is boxed to Integer for the map lookup.
    */
   public static States getState(int id) {
      return lookup.get(id);
      }

   /**
    * Returns null for an unknown or null name.
    */
   public static States getState(String name) {
      return revLookup.get(name);
    }

   /**
    * Example: "activated" resolves to ACTIVATED with antiId 5, giving ACTIVATE_FAILED. An unknown
    * name leaves curr null, so reading curr.antiId throws NullPointerException.
    */
   public static States getAntiState(String name) {
      States curr = getState(name);
      return getState(curr.antiId);
    }

   /**
    * Same chain by id: getAntiState(3) finds DISTRIBUTE_FAILED with antiId 2 and so returns
    * DISTRIBUTED, while getAntiState(10) returns DOWN.
    */
   public static States getAntiState(int id) {
      States curr = getState(id);
      return getState(curr.antiId);
      }
}
