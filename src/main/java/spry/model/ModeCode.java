package spry.model;

import java.util.logging.Logger;

public enum ModeCode {
    A("AEL"),
    C("Checker"),
    D("Development/Debug"),
    E("Engineering"),
    M("Maintenance"),
    P("Production"),
    Q("Quality Control"),
    R("Production Retest");
    
    private String desc;
    
    private ModeCode(String desc){
        this.desc = desc;
    }
    /**
     * Returns the corresponding ModeCode enum for the given String value.
     * @param rawValue the mode code string.
     * @return a ModeCode of type P if null is passed in or if the ModeCode does not parse.
     */
    public static ModeCode parse(String rawValue) {
        if ( rawValue == null ){  
            return P;
        }
        ModeCode returnValue = P;
        try {
            returnValue = ModeCode.valueOf(rawValue);
        } catch(IllegalArgumentException iae){
            Logger logger = Logger.getLogger("spry.model");
            if(!rawValue.isEmpty() && !rawValue.equals(" ")){
                logger.fine("Could not parse ModeCode from " + rawValue + ", defaulting to P");
            }
            returnValue = P;
        }
        return returnValue;
    }

    public String getDescription(){
        return this.desc;
    }
}
