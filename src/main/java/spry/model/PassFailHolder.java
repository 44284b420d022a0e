package spry.model;

/**
 * A PassFailHolder holds a Pass/Fail value.
 * 
 */
public interface PassFailHolder {
  public boolean isFailed();

  public boolean isFailedInvalid();
}
