/*
 * Records the moment a lifecycle command was initiated for a plugin. It converts between a Date
 * and the one-entry map kept under stateFlags, using CommonUtilities to format and parse the date
 * string.
 */
package oracle.security.am.extensibility.lifecycle;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.security.am.extensibility.lifecycle.utils.CommonUtilities;

public class StateFlag {

    private Date initiateDate;

    public StateFlag(Date initiateDate){
        this.initiateDate = initiateDate;
    }

    public StateFlag(Map<String, Object> stateflag)
    throws ParseException {
        // Throws ParseException if the stored initiateDate string cannot be parsed. A missing
        // entry passes null to parseDate.
        this.initiateDate = CommonUtilities.parseDate((String)stateflag.get(PluginConstants.INITIATE_DATE));
    }

    public Date getInitiateDate(){
        return this.initiateDate;
    }

    public Map<String,Object> toMap(){
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(PluginConstants.INITIATE_DATE, CommonUtilities.format(this.initiateDate));
        return map;
    }

    @Override
    public String toString(){
        return "State Flag Details:- " + PluginConstants.INITIATE_DATE +
            ": " + CommonUtilities.format(this.initiateDate);
    }

}
