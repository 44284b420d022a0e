package spry.reader.wat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.RecordUser;
import spry.model.DataStore;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.stdf.converter.ConverterSource;
import spry.util.FileUtils;
import spry.util.Pair;

/**
 * Reads a foundry WAT (wafer acceptance test) report into an STDF data store and saves it as STDF.
 * <p>
 * A WAT file is text, one item a line (lines trimmed; blank lines and lines starting with # are skipped; fields
 * are separated by commas and trimmed):
 * <ul>
 * <li>{@code KEY: value} header lines: LOT (MIR LOT_ID, default the file's base name), DEVICE or PRODUCT
 * (MIR PART_TYP), PROGRAM or PROCESS (MIR JOB_NAM); other keys are ignored.</li>
 * <li>{@code PARAM,name,...}: the parameter names; parameter n (from 1) is test number n.</li>
 * <li>{@code UNIT,unit,...}, {@code LSL,low,...} and {@code USL,high,...}: each parameter's units and low and
 * high spec limits, in the order of the names.</li>
 * <li>site lines {@code wafer,site,value,...}: wafer id, site number and one value per parameter.</li>
 * </ul>
 * A site line without one number per parameter, a limit that is not a number, or a missing line of names,
 * units or limits makes the conversion fail (the converter gives null).
 * <p>
 * Each run of site lines of one wafer id gives a WIR and WRR; each site a part on head 1 site 1 (PIR, a PTR per
 * parameter, PRR) with the site number as part id and X; it passes (bin 1) when every value lies within its
 * limits, else it fails (bin 2). The STDF holds FAR, ATR, MIR (start and setup time = the file's time), the
 * wafers, then the part count, bin (bin 1 passing), test and MRR summaries made from the parts. It is written to
 * {@code <base>.stdf} beside the WAT file, in the given directory, or to the given file.
 */
public class TsmcWatReader implements DataFileReader, ConverterSource {

  private RecordUser recordUser = null;

  @Override
  public BiFunction<File, File, Pair<DataFile, DataStore>> getConverter() {
    return (inp, stdf) -> ConverterSource.convertToStdf(inp, stdf, new TsmcWatReader());
  }

  @Override
  public void addRecordUser(RecordUser user) {
    this.recordUser = user;
  }

  @Override
  public void readFile(InputStream is, DataFile file) throws IOException {
    MIR mir = new MIR();
    mir.setLot_id(FileUtils.getBaseName(file.getSourceFile()));
    long fileTime = file.getSourceFile().lastModified() / 1000;
    mir.setSetup_t(fileTime);
    mir.setStart_t(fileTime);
    String[] names = null;
    String[] units = null;
    float[] lows = null;
    float[] highs = null;
    List<String[]> sites = new ArrayList<>();

    BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    int lineNumber = 0;
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      lineNumber++;
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      String[] fields = line.split(",", -1);
      for (int i = 0; i < fields.length; i++) {
        fields[i] = fields[i].trim();
      }
      String[] rest = Arrays.copyOfRange(fields, 1, fields.length);
      try {
        switch (fields[0].toUpperCase()) {
          case "PARAM": names = rest; continue;
          case "UNIT": units = rest; continue;
          case "LSL": lows = numbers(rest); continue;
          case "USL": highs = numbers(rest); continue;
          default: break;
        }
        int colon = line.indexOf(':');
        if (colon > 0) {
          String value = line.substring(colon + 1).trim();
          switch (line.substring(0, colon).trim().toUpperCase()) {
            case "LOT": mir.setLot_id(value); break;
            case "DEVICE": case "PRODUCT": mir.setPart_typ(value); break;
            case "PROGRAM": case "PROCESS": mir.setJob_nam(value); break;
            default: break;
          }
          continue;
        }
        if (names == null || units == null || lows == null || highs == null) {
          throw new NumberFormatException("no PARAM, UNIT, LSL and USL lines before the sites");
        }
        if (fields.length != names.length + 2 || units.length != names.length || lows.length != names.length
            || highs.length != names.length) {
          throw new NumberFormatException("not one unit, limit and value per parameter");
        }
        Short.parseShort(fields[1]);
        numbers(Arrays.copyOfRange(fields, 2, fields.length));
        sites.add(fields);
      } catch (NumberFormatException nfe) {
        throw new IOException("Bad line " + lineNumber + " \"" + line + "\": " + nfe.getMessage());
      }
    }

    addStdfHeader(recordUser);
    recordUser.processRecord(mir, -1L);
    WRR wrr = null;
    for (String[] site : sites) {
      if (wrr == null || !wrr.getWafer_id().equals(site[0])) {
        if (wrr != null) {
          recordUser.processRecord(wrr, -1L);
        }
        WIR wir = new WIR();
        wir.setHead_num((short) 1);
        wir.setSite_grp((short) 255);
        wir.setStart_t(fileTime);
        wir.setWafer_id(site[0]);
        recordUser.processRecord(wir, -1L);
        wrr = new WRR();
        wrr.setHead_num((short) 1);
        wrr.setSite_grp((short) 255);
        wrr.setFinish_t(fileTime);
        wrr.setWafer_id(site[0]);
      }
      PIR pir = new PIR();
      pir.setHead_num((short) 1);
      pir.setSite_num((short) 1);
      recordUser.processRecord(pir, -1L);
      boolean failed = false;
      for (int i = 0; i < names.length; i++) {
        float value = Float.parseFloat(site[i + 2]);
        PTR ptr = new PTR();
        ptr.setTest_num(i + 1);
        ptr.setTest_txt(names[i]);
        ptr.setHead_num((short) 1);
        ptr.setSite_num((short) 1);
        ptr.setResult(value);
        ptr.setUnits(units[i]);
        ptr.setLo_limit(lows[i]);
        ptr.setHi_limit(highs[i]);
        ptr.setTestFailed(value < lows[i] || value > highs[i]);
        failed |= ptr.isTestFailed();
        recordUser.processRecord(ptr, -1L);
      }
      PRR prr = new PRR();
      prr.setHead_num((short) 1);
      prr.setSite_num((short) 1);
      prr.setPart_id(site[1]);
      prr.setX_coord(Short.parseShort(site[1]));
      prr.setY_coord(Short.MIN_VALUE);
      prr.setNum_test(names.length);
      prr.setHard_bin(failed ? 2 : 1);
      prr.setSoft_bin(failed ? 2 : 1);
      prr.setPartFailed(failed);
      recordUser.processRecord(prr, -1L);
      wrr.setPart_cnt(wrr.getPart_cnt() + 1);
      wrr.setGood_cnt(wrr.getGood_cnt() + (failed ? 0 : 1));
    }
    if (wrr != null) {
      recordUser.processRecord(wrr, -1L);
    }
    recordUser.finish();
  }

  private static float[] numbers(String[] fields) {
    float[] numbers = new float[fields.length];
    for (int i = 0; i < fields.length; i++) {
      numbers[i] = Float.parseFloat(fields[i]);
    }
    return numbers;
  }

  @Override
  public void abortReading() {
  }
}
