package unnamed;

/**
 * Runs one upload or download off the calling thread and passes the result to ObjectRegistry.
 */
final class TransferThread extends Thread {

   private final Protocol callback;
   private final TransactionBuffer account;
   private final Object[] args;


   TransferThread(Protocol callback, TransactionBuffer account, Object[] args) {
      this.callback = callback;
      this.account = account;
      this.args = args;
   }

   public final void run() {
      if(this.account.getDetail().equals("upload")) {
         // Uploads expect args[6] to be a byte array and pass the status as an Integer.
         ObjectRegistry.handleResponse(this.account, new Integer(ObjectRegistry.sendPost((byte[])this.args[6], this.account.getServer(), this.args)));
      } else if(this.account.getDetail().equals("download")) {
         // Downloads read args[3] as an Integer. Any other detail value does nothing.
         ObjectRegistry.handleResponse(this.account, ObjectRegistry.fetchData(this.account.getServer(), ((Integer)this.args[3]).intValue(), 1000000));
      }

   }
}
