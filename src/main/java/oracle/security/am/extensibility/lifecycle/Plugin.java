/*
 * Holds one plugin's descriptor and lifecycle status, and converts them to and from the nested map
 * form that toMap produces. The long constructor builds a newly uploaded plugin: each command's
 * state flag gets the same initiate date, the status is set to UPLOADED, and the flags, status and
 * initiator are stored in statusData. The map constructors read back the keys that toMap writes.
 * The forceCast variant and the single-argument variant skip rebuilding the state flags.
 * getLatestCommand picks the command whose flag has the newest initiate date, and getShortMap
 * gives a compact summary.
 */
package oracle.security.am.extensibility.lifecycle;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.security.am.extensibility.lifecycle.utils.CommonUtilities;

public class Plugin {

    private String name;
    private String author;
    private String email;
    private String creationDate;
    private String type;
    private int version;
    private String interfaceName;
    private String implementation;
    private String checksum;
    /**
     * Nested map with three entries: "initiator", the stateFlags map (command name to a map
     * holding initiateDate), and the status map (value and updateDate). getStatus and getShortMap
     * read the current status only from here.
     */
    private LinkedHashMap<String, Object> statusData;
    private ArrayList<LinkedHashMap<String, Object>> initParameters;
    private String description;
    private String source;
    private String jarFileName;

    /**
     * These mirror the stateFlags entries in statusData. They stay null after the single-argument
     * constructor or after forceCast=true, and latestCmd then stays null as well.
     */
    private StateFlag upload;
    private StateFlag distribute;
    private StateFlag activate;
    private StateFlag deactivate;
    private StateFlag remove;
    private String latestCmd;

    public Plugin(final String name, final String author, final String email,
        final String creationDate, final String type, final int version,
        final String interfaceName, final String implementation, final String source,
        final String jarFileName,
        final ArrayList<Map> initParameters, final String description,
        final Map<String, Object> pluginContext) {
        final Map<String,Object> stateFlags;
        final Map<String,Object> status;

        this.name = name;
        this.author = author;
        this.email = email;
        this.creationDate = creationDate;
        this.type = type;
        this.source = source;
        this.jarFileName = jarFileName;
        this.version = version;
        this.interfaceName = interfaceName;
        this.implementation = implementation;
        this.initParameters = CommonUtilities.typeSafeList(initParameters);
        this.description = description;

        // pluginContext must hold initiateDate as a Date, and initiator and checksum as Strings.
        // Any other type causes a ClassCastException, and a missing key yields null.
        final Date initiateDate = (Date)pluginContext.get("initiateDate");
        final String initiator = (String)pluginContext.get("initiator");
        this.checksum = (String)pluginContext.get("checksum");
        this.statusData = new LinkedHashMap<String, Object>();

        this.statusData.put("initiator", initiator);

        // All five flags share the upload date. None is after another, so getLatestCommand returns
        // "upload" for a new plugin.
        this.upload = new StateFlag(initiateDate);
        this.distribute = new StateFlag(initiateDate);
        this.activate = new StateFlag(initiateDate);
        this.deactivate = new StateFlag(initiateDate);
        this.remove = new StateFlag(initiateDate);

        stateFlags = new LinkedHashMap<String, Object>();
        // Each flag is stored as a map with the date already formatted as a string. That is the
        // shape fillSecondaryFields parses back with StateFlag(Map).
        stateFlags.put(Commands.UPLOAD.getName(), CommonUtilities.typeSafeMap(this.upload.toMap()));
        stateFlags.put(Commands.DISTRIBUTE.getName(), CommonUtilities.typeSafeMap(this.distribute.toMap()));
        stateFlags.put(Commands.ACTIVATE.getName(), CommonUtilities.typeSafeMap(this.activate.toMap()));
        stateFlags.put(Commands.DEACTIVATE.getName(), CommonUtilities.typeSafeMap(this.deactivate.toMap()));
        stateFlags.put(Commands.REMOVE.getName(), CommonUtilities.typeSafeMap(this.remove.toMap()));

        // FLAGS and STATEFLAGS hold the same string, so the entry written here is the one
        // fillSecondaryFields reads through STATEFLAGS.
        this.statusData.put(PluginConstants.FLAGS, stateFlags);

        status = new LinkedHashMap<String, Object>();
        status.put(PluginConstants.VALUE, States.UPLOADED.getName());
        status.put(PluginConstants.UPDATE_DATE, CommonUtilities.format(initiateDate));
        this.statusData.put(PluginConstants.STATUS, status);

        // latestCmd is computed only here and in fillSecondaryFields. Later changes to statusData
        // do not update it.
        this.latestCmd = this.getLatestCommand();
    }

    public Plugin(final Map<String, Object> plugin){
        fillPrimaryFields(plugin);
    }

    /**
     * With forceCast=false the state flags are also rebuilt from statusData. That throws
     * ParseException if a stored initiateDate cannot be parsed.
     */
    public Plugin(final Map<String, Object> plugin, final boolean forceCast)
    throws ParseException {
        fillPrimaryFields(plugin);
        if(!forceCast){
            fillSecondaryFields(plugin);
        }
    }

    private void fillPrimaryFields(Map<String, Object> plugin){
        Map<String,Object> statusDataMap;
        ArrayList<Map> paramList;
        this.name = (String)plugin.get(PluginConstants.NAME);
        this.author = (String)plugin.get(PluginConstants.AUTHOR);
        this.email = (String)plugin.get(PluginConstants.EMAIL);
        this.creationDate = (String)plugin.get(PluginConstants.CREATION_DATE);
        this.type = (String)plugin.get(PluginConstants.TYPE);
        this.source = (String) plugin.get(PluginConstants.SOURCE);
        this.jarFileName = (String) plugin.get(PluginConstants.JAR_FILE_NAME);
        // The version is cast to Integer and then unboxed. A missing version entry throws
        // NullPointerException, and a non-Integer value throws ClassCastException.
        this.version = (Integer)plugin.get(PluginConstants.VERSION);
        this.interfaceName = (String)plugin.get(PluginConstants.INTERFACE);
        this.implementation = (String)plugin.get(PluginConstants.IMPLEMENTATION);
        this.description = (String)plugin.get(PluginConstants.DESCRIPTION);
        this.checksum = (String)plugin.get(PluginConstants.CHECKSUM);
        statusDataMap = (Map)plugin.get(PluginConstants.STATUSDATA);
        this.statusData = CommonUtilities.typeSafeMap(statusDataMap);
        paramList = (ArrayList<Map>)plugin.get(PluginConstants.INIT_PARAMETERS);
        this.initParameters = CommonUtilities.typeSafeList(paramList);
    }

    private void fillSecondaryFields(Map<String, Object> plugin)
    throws ParseException {
        // Each flag is read along the path statusData → stateFlags → command name. This relies on
        // fillPrimaryFields having already set statusData, which is why the constructor calls the
        // two methods in that order.
        this.upload = new StateFlag((Map) ((Map) this.statusData.get(PluginConstants.STATEFLAGS)).get(Commands.UPLOAD.getName()));
        this.distribute = new StateFlag((Map) ((Map) this.statusData.get(PluginConstants.STATEFLAGS)).get(Commands.DISTRIBUTE.getName()));
        this.activate = new StateFlag((Map) ((Map) this.statusData.get(PluginConstants.STATEFLAGS)).get(Commands.ACTIVATE.getName()));
        this.deactivate = new StateFlag((Map) ((Map) this.statusData.get(PluginConstants.STATEFLAGS)).get(Commands.DEACTIVATE.getName()));
        this.remove = new StateFlag((Map) ((Map) this.statusData.get(PluginConstants.STATEFLAGS)).get(Commands.REMOVE.getName()));

        this.latestCmd = this.getLatestCommand();
    }

    public String getName(){
        return this.name;
    }

    public String getChecksum(){
        return this.checksum;
    }

    public String getLatestCmd(){
        return this.latestCmd;
    }

    /**
     * Uses the same keys that fillPrimaryFields reads, so the result can be passed back into a
     * constructor. INTERFACE is left out when it is null, and reading such a map back gives a null
     * interfaceName. statusData and initParameters are put in as the field objects themselves, so
     * later changes to them appear in this map.
     */
    public LinkedHashMap<String,Object> toMap(){
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(PluginConstants.NAME, this.name);
        map.put(PluginConstants.AUTHOR, this.author);
        map.put(PluginConstants.EMAIL, this.email);
        map.put(PluginConstants.CREATION_DATE, this.creationDate);
        map.put(PluginConstants.VERSION, this.version);
        map.put(PluginConstants.TYPE, this.type);
        map.put(PluginConstants.SOURCE, this.source);
        map.put(PluginConstants.JAR_FILE_NAME, this.jarFileName);
        map.put(PluginConstants.DESCRIPTION, this.description);
        if(this.interfaceName != null){
            map.put(PluginConstants.INTERFACE, this.interfaceName);
        }
        map.put(PluginConstants.IMPLEMENTATION, this.implementation);
        map.put(PluginConstants.CHECKSUM, this.checksum);
        map.put(PluginConstants.STATUSDATA, this.statusData);
        map.put(PluginConstants.INIT_PARAMETERS, this.initParameters);
        return map;
    }
    public Map<String,Object> getShortMap()
    throws ParseException {
        Map<String,Object> shortMap = new LinkedHashMap<String,Object>();
        shortMap.put(PluginConstants.NAME, this.name);
        shortMap.put(PluginConstants.TYPE, this.type);
        shortMap.put(PluginConstants.SOURCE, this.source);
        shortMap.put(PluginConstants.JAR_FILE_NAME, this.jarFileName);
        shortMap.put(PluginConstants.VERSION,this.version);
        shortMap.put(PluginConstants.INITIATOR, this.statusData.get(PluginConstants.INITIATOR));
        shortMap.put(PluginConstants.STATUS, ((Map)this.statusData.get(PluginConstants.STATUS)).get(PluginConstants.VALUE));
        // updateDate is stored as a formatted string and parsed back into a Date here. This is why
        // getShortMap can throw ParseException.
        shortMap.put(PluginConstants.UPDATE_DATE,CommonUtilities.parseDate((String)((Map)this.statusData.get(PluginConstants.STATUS)).get(PluginConstants.UPDATE_DATE)));
        return shortMap;
    }

    public String getStatus(){
        return (String)((Map)this.statusData.get(PluginConstants.STATUS)).get(PluginConstants.VALUE);
    }

    /**
     * Walks the commands in order upload, distribute, activate, deactivate, remove. A command wins
     * only if its date is strictly after the current maximum, so on a tie the earlier command is
     * kept. Example: upload T, distribute T+5, activate T+5 gives "distribute". All five flags
     * must be non-null.
     */
    private String getLatestCommand(){
        Date uploadDate = upload.getInitiateDate();
        Date distributeDate = distribute.getInitiateDate();
        Date activateDate = activate.getInitiateDate();
        Date deactivateDate = deactivate.getInitiateDate();
        Date removeDate = remove.getInitiateDate();

        String cmd = Commands.UPLOAD.getName();
        Date maxDate = uploadDate;
        if(distributeDate.after(maxDate)){
            cmd = Commands.DISTRIBUTE.getName();
            maxDate = distributeDate;
        }
        if(activateDate.after(maxDate)){
            cmd = Commands.ACTIVATE.getName();
            maxDate = activateDate;
        }
        if(deactivateDate.after(maxDate)){
            cmd = Commands.DEACTIVATE.getName();
            maxDate = deactivateDate;
        }
        if(removeDate.after(maxDate)){
            cmd = Commands.REMOVE.getName();
            maxDate = removeDate;
        }
        return cmd;
    }

    public ArrayList<LinkedHashMap<String,Object>> getParameters(){
        return this.initParameters;
    }

    public void setParameters(final ArrayList<Map> params){
        this.initParameters = CommonUtilities.typeSafeList(params);
    }
}
