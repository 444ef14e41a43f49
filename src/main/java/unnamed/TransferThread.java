/*
 * Runs one upload or download on its own thread and hands the result to
 * ObjectRegistry.handleResponse with its request.
 */
package unnamed;

final class TransferThread extends Thread {

   private final Protocol callback;
   private final TransactionBuffer request;
   private final Object[] args;


   TransferThread(Protocol callback, TransactionBuffer request, Object[] args) {
      this.callback = callback;
      this.request = request;
      this.args = args;
   }

   public final void run() {
      // The detail string picks the operation: "upload" posts the bytes in args[6] and reports the
      // boxed int result, "download" fetches using args[3]; any other detail does nothing.
      if(this.request.getDetail().equals("upload")) {
         ObjectRegistry.handleResponse(this.request, new Integer(ObjectRegistry.sendPost((byte[])this.args[6], this.request.getServer(), this.args)));
      } else if(this.request.getDetail().equals("download")) {
         ObjectRegistry.handleResponse(this.request, ObjectRegistry.fetchData(this.request.getServer(), ((Integer)this.args[3]).intValue(), 1000000));
      }

   }
}
