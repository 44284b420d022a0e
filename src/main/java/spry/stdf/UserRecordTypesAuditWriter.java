package spry.stdf;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import spry.input.DataRecord;
import spry.reader.stdf.ATR;

/**
 * A simple implementation of AuditWriter interface.
 * 
 * Creates an audit record showing the time (as a formatted string) the records 
 * were modified, the user name, and the list of changed record types
 */
public class UserRecordTypesAuditWriter implements AuditWriter {
    @Override
    public ATR createAuditRecord(List<DataRecord> changedRecords) {
        if (changedRecords == null || changedRecords.isEmpty()) {
            return null;
        } else {
            ATR atr = new ATR();
            Date now = new Date();
            atr.setMod_tim(now.getTime());
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            atr.setCmd_line(String.format("%s User=%s; Modified by Acme Tools QuickEdit; Record Types=%s",
                df.format(now), System.getProperty("user.name"), changedRecords.stream()
                    .map(record -> record.getRecordType()).distinct().sorted().collect(Collectors.joining(","))));
            return atr;
        }
    }
}
