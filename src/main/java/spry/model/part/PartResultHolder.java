package spry.model.part;

import java.io.Serializable;
import java.util.stream.Stream;

import spry.model.BasicSummaryList;
import spry.model.Wafer;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.TestResult;

public interface PartResultHolder
    extends Serializable 
{
    public Iterable <PartInsertion > getParts();
    public Stream<PartInsertion> getPartsForWafer(Wafer wafer);

    /**
     * This method is used to return a count of the number of 
     * part results (i.e., unique) PartInsertions that are stored
     * in the PartResultHolder instance.
     * 
     * @return
     * 		int
     */
    public int getPartResultCount();

    /**
     * This method is used to access indexed elements in the holder. 
     * 
     *     
     * @param i
     * 	      int
     * @return
     * 	      PartInsertion
     */
    public PartInsertion getResult(int i);
    
    public BasicSummaryList<TesterHeadSite> getBasicSummaryList();
    
    public void clear();
    
    public void addResult(TestResult result, TesterHeadSite tester_site); 
    
    public void addPartInsertion(PartInsertion part); 
    
}
