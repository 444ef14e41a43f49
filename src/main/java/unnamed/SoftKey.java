package unnamed;

public final class SoftKey 
{
    /**
     * Built when the class loads, so Strings must be usable before SoftKey is first touched.
     */
    public final static SoftKey okKey = new SoftKey(Strings.get(Strings.okLabel), null);
    public final static SoftKey cancelKey = new SoftKey(Strings.get(
    				Strings.cancelLabel), null);
    
    private Task task;
    private String label;
    
    public SoftKey(String label, Task task) 
	{
        this.label = label;
        this.task = task;
    }
	
    public final String getLabel() 
	{
        return label;
    }
	
    public final Task getAction() 
	{
        return task;
    }
    
    public final boolean dispatchAction() 
	{
        // The task may be null, as for okKey and cancelKey; Task.dispatch receives it as is.
        return Task.dispatch(task);
    }
}
/* file end */
