/*
 * Maps STDF record header codes (a type and a subtype) to the record classes and to compact
 * one-byte ids numbered 1 to 32, and maps those ids back again. A static block fills two tables
 * indexed by type and subtype, plus a class-to-id map, through addType before any lookup runs.
 * getTypeClass(byte) turns an id back into its type and subtype with two hand-written switches,
 * and those switches must match the addType calls. getFieldValue reads selected text fields from a
 * MIR or MRR record by a dotted key.
 */
package spry.reader.stdf;

import java.util.HashMap;
import java.util.Map;

import spry.model.util.ExceptionHandlerManager;
import spry.stdf.FTRResult;
import spry.stdf.MPRResult;
import spry.stdf.PTRResult;

public class StdfRecordTypes
{

    /**
     * Id returned for any type/subtype pair that has no registration; the static block writes it
     * into every table slot first.
     */
    public static final byte UNKNOWN_TYPE = -1;
    public static final byte ATR_TYPE = 1;
    public static final byte VUR_TYPE = 2;
    public static final byte MIR_TYPE = 3;
    public static final byte MRR_TYPE = 4;
    public static final byte PCR_TYPE = 5;
    public static final byte HBR_TYPE = 6;
    public static final byte SBR_TYPE = 7;
    public static final byte PMR_TYPE = 8;
    public static final byte PGR_TYPE = 9;
    public static final byte PLR_TYPE = 10;
    public static final byte RDR_TYPE = 11;
    public static final byte SDR_TYPE = 12;
    public static final byte PSR_TYPE = 13;
    public static final byte NMR_TYPE = 14;
    public static final byte CNR_TYPE = 15;
    public static final byte SSR_TYPE = 16;
    public static final byte CDR_TYPE = 17;
    public static final byte WIR_TYPE = 18;
    public static final byte WRR_TYPE = 19;
    public static final byte WCR_TYPE = 20;
    public static final byte PIR_TYPE = 21;
    public static final byte PRR_TYPE = 22;
    public static final byte TSR_TYPE = 23;
    public static final byte PTR_TYPE = 24;
    public static final byte MPR_TYPE = 25;
    public static final byte FTR_TYPE = 26;
    public static final byte STR_TYPE = 27;
    public static final byte BPS_TYPE = 28;
    public static final byte EPS_TYPE = 29;
    public static final byte GDR_TYPE = 30;
    public static final byte DTR_TYPE = 31;
    public static final byte FAR_TYPE = 32;

    /**
     * Both tables are indexed [type][subtype] and sized one past MAX_RECORD_TYPE and
     * MAX_RECORD_SUB_TYPE, so every in-range pair has a slot.
     */
    static Class<?>[][] types = new Class[51][95];
    static byte[][] ids = new byte[51][95];
    /**
     * More than one class can map to the same id, for example PTRResult and PTR both map to
     * PTR_TYPE.
     */
    static Map<Class<?>, Byte> idForClass = new HashMap<>();

    public final static int MAX_RECORD_TYPE = 50;
    public final static int MAX_RECORD_SUB_TYPE = 94;
    public final static int MAX_SIMPLE_TYPE = 32;

    static
    {
        // Java already zero-fills the ids table, and 0 is not UNKNOWN_TYPE, so this loop is what
        // makes unregistered slots read -1.
        for (int type = 0; type <= MAX_RECORD_TYPE; type++) {
            for (int subtype = 0; subtype <= MAX_RECORD_SUB_TYPE; subtype++) {
                types[type][subtype] = null;
                ids[type][subtype] = UNKNOWN_TYPE;
            }
        }

        addType(0, 10, FAR.class, FAR_TYPE);
        addType(0, 20, ATR.class, ATR_TYPE);
        addType(0, 30, VUR.class, VUR_TYPE);
        addType(1, 10, MIR.class, MIR_TYPE);
        addType(1, 20, MRR.class, MRR_TYPE);
        addType(1, 30, PCR.class, PCR_TYPE);
        addType(1, 40, HBR.class, HBR_TYPE);
        addType(1, 50, SBR.class, SBR_TYPE);
        addType(1, 60, PMR.class, PMR_TYPE);
        addType(1, 62, PGR.class, PGR_TYPE);
        addType(1, 63, PLR.class, PLR_TYPE);
        addType(1, 70, RDR.class, RDR_TYPE);
        addType(1, 80, SDR.class, SDR_TYPE);
        addType(1, 90, PSR.class, PSR_TYPE);
        addType(1, 91, null, NMR_TYPE);
        addType(1, 92, null, CNR_TYPE);
        addType(1, 93, null, SSR_TYPE);
        addType(1, 94, null, CDR_TYPE);
        addType(2, 10, WIR.class, WIR_TYPE);
        addType(2, 20, WRR.class, WRR_TYPE);
        addType(2, 30, WCR.class, WCR_TYPE);
        addType(5, 10, PIR.class, PIR_TYPE);
        addType(5, 20, PRR.class, PRR_TYPE);
        addType(15, 30, STR.class, STR_TYPE);
        addType(10, 30, TSR.class, TSR_TYPE);
        // Each of these result/record pairs shares one slot, so the later call leaves the record
        // class in types, while idForClass keeps both classes.
        addType(15, 10, PTRResult.class, PTR_TYPE);
        addType(15, 10, PTR.class, PTR_TYPE);
        addType(15, 15, MPRResult.class, MPR_TYPE);
        addType(15, 15, MPR.class, MPR_TYPE);
        addType(15, 20, FTRResult.class, FTR_TYPE);
        addType(15, 20, FTR.class, FTR_TYPE);
        addType(20, 10, BPS.class, BPS_TYPE);
        addType(20, 20, EPS.class, EPS_TYPE);
        addType(50, 10, GDR.class, GDR_TYPE);
        addType(50, 30, DTR.class, DTR_TYPE);
    }

    public static Class<?> getTypeClass(int type, int subtype)
    {
        // Out-of-range input gives null instead of an exception; getTypeClass(byte) relies on this
        // when getSubtype returns -1.
        if (type < 0 || type > MAX_RECORD_TYPE || subtype < 0 || subtype > MAX_RECORD_SUB_TYPE) {
            return null;
        }
        return types[type][subtype];
    }

    public static byte getId(int type, int subtype)
    {
        // An index outside the tables throws ArrayIndexOutOfBoundsException, which is caught and
        // turned into UNKNOWN_TYPE. A negative type or subtype gives the same result.
        try {
            return ids[type][subtype];
        } catch (Exception e) {
            return UNKNOWN_TYPE;
        }
    }

    public static byte getIdForClass(Class<?> c)
    {

        try
        {
            // A class with no entry makes get return null, and unboxing that null throws the
            // NullPointerException caught below.
            return (byte) idForClass.get(c);
        } catch (NullPointerException n)
        {
            ExceptionHandlerManager.getInstance().handleException(n);
            // The fallback is 0, which is neither UNKNOWN_TYPE nor any registered id.
            return 0;
        }
    }

    public static Class<?> getTypeClass(byte record_id)
    {
        // Unknown ids come back as null because their subtype is -1. For example, id 33 gives type
        // 50 and subtype -1, and the range check then returns null.
        return getTypeClass(getType(record_id), getSubtype(record_id));
    }

    private static short getType(byte record_id)
    {
        // The ranges follow the order of the id constants. For example, id 25 (MPR) falls in
        // 24..27 and gives type 15, and getSubtype gives 15, matching addType(15, 15, ...). Ids 30
        // and 31 (GDR, DTR) fall through to type 50, and id 32 (FAR) is special-cased back to type
        // 0.
        if (record_id <= 2) {
            return 0;
        }
        else if (record_id <= 17) {
            return 1;
        }
        else if (record_id <= 20) {
            return 2;
        }
        else if (record_id <= 22) {
            return 5;
        }
        else if (record_id == 23) {
            return 10;
        }
        else if (record_id <= 27) {
            return 15;
        }
        else if (record_id <= 29) {
            return 20;
        }
        else if (record_id == 32) {
            return 0;
        }

        return MAX_RECORD_TYPE;
    }

    private static short getSubtype(byte record_id)
    {
        // Cases are grouped by shared subtype value, not by record family. For example, 1 (ATR), 4
        // (MRR) and 22 (PRR) all use subtype 20.
        switch (record_id)
        {
            case 1:
            case 4:
            case 19:
            case 22:
            case 26:
            case 29:
                return 20;

            case 2:
            case 5:
            case 20:
            case 23:
            case 27:
            case 31:
                return 30;

            case 3:
            case 18:
            case 21:
            case 24:
            case 28:
            case 30:
            case 32:
                return 10;

            case 6:
                return 40;

            case 7:
                return 50;

            case 8:
                return 60;

            case 9:
                return 62;

            case 10:
                return 63;

            case 11:
                return 70;

            case 12:
                return 80;

            case 13:
                return 90;

            case 14:
                return 91;

            case 15:
                return 92;

            case 16:
                return 93;

            case 17:
                return 94;

            case 25:
                return 15;

            default:
                break;
        }

        // -1 is always outside the subtype range, so getTypeClass rejects it.
        return -1;
    }

    private static void addType(int type, int subtype, Class<?> c, byte recordTypeId)
    {
        try {
            // A pair outside the table bounds is dropped without any message, so it never appears
            // in either table or in the map.
            if (type >= 0 &&
                type <= MAX_RECORD_TYPE &&
                subtype >= 0 &&
                subtype <= MAX_RECORD_SUB_TYPE) {
                types[type][subtype] = c;
                ids[type][subtype] = recordTypeId;
                idForClass.put(c, recordTypeId);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static String getFieldValue(String key, MIR mir, MRR mrr)
    {
        if (mir != null) {
            // If mir is non-null, key must not be null, because a switch on a null String throws
            // NullPointerException. A key that matches no MIR case goes on to the MRR check.
            switch (key) {

                case "MIR.SBLOT_ID":
                    return mir.getSblot_id();

                case "MIR.TEST_COD":
                    return mir.getTest_cod();

                case "MIR.FLOW_ID":
                    return mir.getFlow_id();

                case "MIR.MODE_COD":
                    return mir.getMode_cod();

                case "MIR.USER_TXT":
                    return mir.getUser_txt();

                case "MIR.RTST_COD":
                    return mir.getRtst_cod();

                case "MIR.PROC_ID":
                    return mir.getProc_id();

                case "MIR.TST_TEMP":
                    return mir.getTst_temp();
            }
        }

        if (mrr != null) {
            switch (key) {
                case "MRR.USR_DESC":
                    return mrr.getUsr_desc();
            }
        }

        // An empty string is returned when both records are null or when the key matches no case
        // for a non-null record.
        return "";
    }
}
