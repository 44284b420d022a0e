package spry.stdf.converter;

import java.io.File;
import java.util.Date;
import java.util.function.BiFunction;

import spry.input.DataFile;
import spry.input.RecordUser;
import spry.model.DataStore;
import spry.reader.stdf.ATR;
import spry.reader.stdf.FAR;
import spry.util.Pair;

public interface ConverterSource {
    BiFunction<File, File, Pair<DataFile, DataStore>> getConverter();

    public default void addStdfHeader(RecordUser recordUser) {
        FAR far = new FAR();
        far.setStdf_ver((short) 4);
        far.setCpu_type((short) 2);
        recordUser.processRecord(far, -1);

        ATR atr = new ATR();
        atr.setMod_tim(new Date().getTime() / 1000);
        atr.setCmd_line(this.getClass().toString());
        recordUser.processRecord(atr, -1);
    }
}
