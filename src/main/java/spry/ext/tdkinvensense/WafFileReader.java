package spry.ext.tdkinvensense;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.RecordUser;
import spry.model.DataStore;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.stdf.converter.ConverterSource;
import spry.util.FileUtils;
import spry.util.Pair;

/**
 * Reads a WAF wafer file into an STDF data store and saves it as STDF.
 * <p>
 * A WAF file is text, one item a line (lines trimmed; blank lines and lines starting with # are skipped):
 * <ul>
 * <li>{@code KEY=value} header lines: LOT (MIR LOT_ID, default the file's base name), WAFER (WIR/WRR WAFER_ID,
 * default 1), DEVICE (MIR PART_TYP), PROGRAM (MIR JOB_NAM); other keys are ignored.</li>
 * <li>{@code X,Y,BIN} die lines, three integers: one part each, on head 1 site 1, numbered 1, 2, ... in file
 * order, with hard and soft bin BIN; bin 1 passes, any other bin fails.</li>
 * <li>any other line starting with a letter, such as the heading {@code X,Y,BIN}, is skipped.</li>
 * </ul>
 * A die line that is not three integers makes the conversion fail (the converter gives null).
 * <p>
 * The STDF holds FAR, ATR, MIR (start and setup time = the file's time), WIR, PIR/PRR per die, WRR, then the
 * part count, bin (bin 1 passing) and MRR summaries made from the parts. It is written to {@code <base>.stdf}
 * beside the WAF file, in the given directory, or to the given file.
 */
public class WafFileReader implements DataFileReader, ConverterSource {

  private RecordUser recordUser = null;

  @Override
  public BiFunction<File, File, Pair<DataFile, DataStore>> getConverter() {
    return (inp, stdf) -> ConverterSource.convertToStdf(inp, stdf, new WafFileReader());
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
    WIR wir = new WIR();
    wir.setHead_num((short) 1);
    wir.setSite_grp((short) 255);
    wir.setStart_t(fileTime);
    wir.setWafer_id("1");
    List<int[]> dies = new ArrayList<>();

    BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    int lineNumber = 0;
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      lineNumber++;
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      int eq = line.indexOf('=');
      if (eq > 0) {
        String value = line.substring(eq + 1).trim();
        switch (line.substring(0, eq).trim().toUpperCase()) {
          case "LOT": mir.setLot_id(value); break;
          case "WAFER": wir.setWafer_id(value); break;
          case "DEVICE": mir.setPart_typ(value); break;
          case "PROGRAM": mir.setJob_nam(value); break;
          default: break;
        }
        continue;
      }
      if (Character.isLetter(line.charAt(0))) {
        continue;   // a heading
      }
      String[] fields = line.split(",");
      try {
        if (fields.length != 3) {
          throw new NumberFormatException("not X,Y,BIN");
        }
        dies.add(new int[] { Short.parseShort(fields[0].trim()), Short.parseShort(fields[1].trim()),
            Integer.parseInt(fields[2].trim()) });
      } catch (NumberFormatException nfe) {
        throw new IOException("Bad die line " + lineNumber + " \"" + line + "\": " + nfe.getMessage());
      }
    }

    addStdfHeader(recordUser);
    recordUser.processRecord(mir, -1L);
    recordUser.processRecord(wir, -1L);
    int partId = 1;
    Map<Integer, Integer> binCounts = new TreeMap<>();
    for (int[] die : dies) {
      PIR pir = new PIR();
      pir.setHead_num((short) 1);
      pir.setSite_num((short) 1);
      recordUser.processRecord(pir, -1L);
      PRR prr = new PRR();
      prr.setHead_num((short) 1);
      prr.setSite_num((short) 1);
      prr.setPart_id(Integer.toString(partId++));
      prr.setX_coord((short) die[0]);
      prr.setY_coord((short) die[1]);
      prr.setHard_bin(die[2]);
      prr.setSoft_bin(die[2]);
      prr.setPartFailed(die[2] != 1);
      recordUser.processRecord(prr, -1L);
      binCounts.merge(die[2], 1, Integer::sum);
    }
    WRR wrr = new WRR();
    wrr.setHead_num((short) 1);
    wrr.setSite_grp((short) 255);
    wrr.setFinish_t(fileTime);
    wrr.setWafer_id(wir.getWafer_id());
    wrr.setPart_cnt(dies.size());
    wrr.setGood_cnt(binCounts.getOrDefault(1, 0));
    recordUser.processRecord(wrr, -1L);
    // the bin summaries tell which bins pass
    for (Map.Entry<Integer, Integer> bin : binCounts.entrySet()) {
      String pf = bin.getKey() == 1 ? "P" : "F";
      HBR hbr = new HBR();
      hbr.setHead_num((short) 255);
      hbr.setHbin_num(bin.getKey());
      hbr.setHbin_cnt(bin.getValue());
      hbr.setHbin_pf(pf);
      recordUser.processRecord(hbr, -1L);
      SBR sbr = new SBR();
      sbr.setHead_num((short) 255);
      sbr.setSbin_num(bin.getKey());
      sbr.setSbin_cnt(bin.getValue());
      sbr.setSbin_pf(pf);
      recordUser.processRecord(sbr, -1L);
    }
    recordUser.finish();
  }

  @Override
  public void abortReading() {
  }
}
