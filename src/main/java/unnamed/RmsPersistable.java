/*
 * RmsStorage persists an object through this contract: getStoreName names the record store,
 * readState and writeState move its bytes, and reset restores defaults.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface RmsPersistable 
{
    public abstract void readState(DataInputStream dIn) 
                                   throws IOException;
    
    public abstract void writeState(DataOutputStream dOut) 
                                    throws IOException;

    public abstract String getStoreName();
    
    public abstract void reset();
}
/* file end */
