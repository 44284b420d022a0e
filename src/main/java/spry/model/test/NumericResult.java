package spry.model.test;

/** Results that report numeric details. */
public interface NumericResult {

    /** Report the total number of results. */
    int getResultCount();

    /** Get the Nth result. */
    float getResultN(int index);

    /** Get the label. */
    String getLabel();

}
