/*
 * Describes one plugin init parameter and checks its value against its declared type when it is
 * built. The constructor stores the attributes and then passes the value through setValue.
 * setValue accepts the types boolean, int/Integer, decimal and string (type names matched ignoring
 * case), gives a default for an empty value of the first three, and throws for a bad value or an
 * unknown type. toMap writes the parameter out under PluginConstants keys, and toString masks
 * sensitive values.
 */
package oracle.security.am.extensibility.lifecycle;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class PluginParam {
    private String name;
    private String type;
    private int length;
    private boolean mandatory;
    private boolean sensitive;
    private boolean instanceOverride;
    private boolean globalUIOverride;
    private String value;

    public PluginParam(final String name, final String type,
                       final int length, final boolean mandatory,
                       final boolean instanceOverride,
                       final boolean globalUIOverride, final boolean sensitive,
                       final String value) throws Exception{
        this.name = name;
        this.type = type;
        this.length = length;
        this.mandatory = mandatory;
        this.sensitive = sensitive;
        this.instanceOverride = instanceOverride;
        this.globalUIOverride = globalUIOverride;
        // The stored value can differ from the argument. For example, an empty int value is stored
        // as "0".
        this.value = setValue(type,value);
    }


    /**
     * type and value must be non-null, because both are dereferenced at once. Boolean values are
     * matched case-sensitively, so "TRUE" is rejected even though the type name "BOOLEAN" is
     * accepted. Examples: ("int", "") gives "0"; ("int", "12.5") throws; ("decimal", "1e3") passes
     * the BigDecimal check and is returned as "1e3".
     */
    private String setValue(final String type, final String value)
    throws Exception{
        if(type.equalsIgnoreCase("boolean")){
            if(value.length() != 0 && ( value.equals("true") || value.equals("false"))){
                return value;
            }
            else if(value.length() == 0) {
                return "false";
            }
            throw new Exception("Value is not of the given type");
        }
        else if(type.equalsIgnoreCase("int") || type.equalsIgnoreCase("Integer")){
            if(value.length() == 0){
                return "0";
            }
            try{
                // The parse only validates the value; the original string is returned. "007" stays
                // "007", and "3000000000" is rejected because it is outside the int range.
                Integer.parseInt(value);
            }
            catch (NumberFormatException e){
                throw new Exception("Value is not of the given type", e);
            }
            return value;
        }
        else if(type.equalsIgnoreCase("decimal")){
            if(value.length() == 0)
                return "0.0";
            try{
                new BigDecimal(value);
            }
            catch (NumberFormatException e){
                throw new Exception("Value is not of the given type",e);
            }
            return value;
        }
        else if(type.equalsIgnoreCase("string")){
            // String values are returned without being checked against the length field.
            return value;
        }
        else {
            throw new Exception("Invalid Type.");
        }
    }


    public String getName(){
        return this.name;
    }

    /**
     * Unlike toString, this writes the stored value whatever sensitive is, so callers of toMap
     * receive the actual value.
     */
    public Map<String, Object> toMap(){
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(PluginConstants.NAME, this.name);
        map.put(PluginConstants.TYPE, this.type);
        map.put(PluginConstants.LENGTH, this.length);
        map.put(PluginConstants.MANDATORY, this.mandatory);
        map.put(PluginConstants.SENSITIVE, this.sensitive);
        map.put(PluginConstants.INSTANCE_OVERRIDE, this.instanceOverride);
        map.put(PluginConstants.GLOBALUI_OVERRIDE, this.globalUIOverride);
        map.put(PluginConstants.VALUE, this.value);
        return map;
    }

    @Override
    public String toString(){
        String str = "PluginDetails:- ";
        str = str.concat("Name: "+this.name+", ");
        str = str.concat("Type: "+this.type+", ");
        str = str.concat("Length: "+this.length+", ");
        str = str.concat("Mandatory: "+this.mandatory+", ");
        str = str.concat("Sensitive: "+this.sensitive+", ");
        str = str.concat("Instance Override: "+this.instanceOverride+", ");
        str = str.concat("Global UI Override: "+this.globalUIOverride+", ");
        // sensitive values are masked so they never end up in logs
        str = str.concat("Value: "+(this.sensitive ? "****" : this.value));
        return str;
    }
}
