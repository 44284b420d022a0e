package spry.model;

/**
 * A pin comes from PMR records, which should be included in the input file.
 * 
 */
public interface Pin {
  public int getPmr_indx();

  public String getLog_nam();

  public String getChan_nam();

  public String getPhy_nam();

}
