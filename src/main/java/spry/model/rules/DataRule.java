package spry.model.rules;

public interface DataRule
{
    /**
     * Whether user should be notified that this rule changed something
     * @return boolean
     */
    public boolean isSilent();
    
    public void setSilent(boolean v);
}
