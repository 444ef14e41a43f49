package unnamed;

/**
 * Each callback receives the TransactionBuffer that the event concerns.
 */
public interface ResourceListener {

    public void onAction(TransactionBuffer transaction);
    public void onCancel(TransactionBuffer transaction);
    public void onUpdate(TransactionBuffer transaction);
    
}
