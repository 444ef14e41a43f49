/*
 * Callback receiving a TransactionBuffer on success, on failure, or with an asynchronous response.
 */
package unnamed;

public interface ResourceListener {

    public void onSuccess(TransactionBuffer transaction);
    public void onFailure(TransactionBuffer transaction);
    public void onAsynchResponse(TransactionBuffer transaction);
    
}
